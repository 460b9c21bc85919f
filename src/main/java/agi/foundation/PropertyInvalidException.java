package agi.foundation;

/**
 * Thrown when a property holds a value that is not valid.
 */
public class PropertyInvalidException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private PropertyInvalidException(String message)
    {
        super(message);
    }

    /**
     * Throws when the value of the property is negative.
     */
    public static void validateNonNegative(int value, String propertyName)
    {
        if (value < 0)
        {
            throw new PropertyInvalidException("The property " + propertyName + " must not be negative.");
        }
    }
}
