package agi.foundation.compatibility;

/**
 * Marks a value type whose instances never change.
 */
public interface ImmutableValueType
{
}
