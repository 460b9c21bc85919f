package agi.foundation.compatibility;

/**
 * Thrown when an argument lies outside its allowed range.
 */
public class ArgumentOutOfRangeException extends ArgumentException
{
    private static final long serialVersionUID = 1L;

    public ArgumentOutOfRangeException(String paramName, String message)
    {
        super(message, paramName);
    }
}
