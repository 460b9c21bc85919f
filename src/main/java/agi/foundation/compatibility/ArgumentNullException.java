package agi.foundation.compatibility;

/**
 * Thrown when a null argument is passed where a value is required.
 */
public class ArgumentNullException extends ArgumentException
{
    private static final long serialVersionUID = 1L;

    public ArgumentNullException(String paramName)
    {
        super("Value cannot be null.", paramName);
    }
}
