package agi.foundation.celestial;

/**
 * The shape of a central body. Shapes are compared by identity: each body hands out one instance.
 */
public final class Ellipsoid
{
    Ellipsoid()
    {
    }
}
