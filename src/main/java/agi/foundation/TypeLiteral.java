package agi.foundation;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a type argument at run time: create it as an anonymous subclass, for example
 * {@code new TypeLiteral<Integer>() {}}.
 * @param <T> The captured type.
 */
public abstract class TypeLiteral<T>
{
    protected TypeLiteral()
    {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        m_rawType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    }

    /**
     * Gets the class of the captured type.
     */
    public final Class<?> getRawType()
    {
        return m_rawType;
    }

    private final Class<?> m_rawType;
}
