package agi.foundation.compatibility;

/**
 * Marks a type that is copied by value.
 */
public interface ValueType
{
}
