package agi.foundation;

/**
 * Thrown when data cannot be obtained, for example from a server.
 */
public class DataUnavailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DataUnavailableException(String message)
    {
        super(message);
    }

    public DataUnavailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
