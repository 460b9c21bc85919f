package agi.foundation.compatibility;

/**
 * An enumeration whose constants carry a stable integer value.
 */
public interface Enumeration
{
    int getValue();
}
