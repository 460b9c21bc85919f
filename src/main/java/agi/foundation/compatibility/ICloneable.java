package agi.foundation.compatibility;

/**
 * A type that can copy itself.
 */
public interface ICloneable extends Cloneable
{
    Object clone();
}
