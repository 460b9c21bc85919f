package agi.foundation.compatibility;

/**
 * A type that compares itself with another instance of the same type.
 * @param <T> The type compared with.
 */
public interface IEquatable<T>
{
    boolean equalsType(T other);
}
