package agi.foundation.compatibility;

import agi.foundation.TypeLiteral;

/**
 * Default values of types.
 */
public final class TypeHelper
{
    private TypeHelper()
    {
    }

    /**
     * Gets the default value of a type: zero, false or the null character for the boxed
     * primitive types, null for every other type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T defaultValue(TypeLiteral<T> type)
    {
        Class<?> c = type.getRawType();
        Object value = null;
        if (c == Integer.class)
        {
            value = 0;
        }
        else if (c == Long.class)
        {
            value = 0L;
        }
        else if (c == Short.class)
        {
            value = (short) 0;
        }
        else if (c == Byte.class)
        {
            value = (byte) 0;
        }
        else if (c == Double.class)
        {
            value = 0.0;
        }
        else if (c == Float.class)
        {
            value = 0.0f;
        }
        else if (c == Boolean.class)
        {
            value = false;
        }
        else if (c == Character.class)
        {
            value = '\0';
        }
        return (T) value;
    }
}
