package agi.foundation.compatibility;

/**
 * A test applied to one item.
 * @param <T> The type of the item.
 */
public interface Predicate<T>
{
    boolean invoke(T item);
}
