package agi.foundation;

/**
 * Thrown when a case that the code does not handle is reached.
 */
public class UnsupportedCaseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedCaseException()
    {
        super("The case is not supported.");
    }
}
