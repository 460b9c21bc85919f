package agi.foundation.terrain;

/**
 * What the heights of a terrain provider are measured from.
 */
public enum HeightReference
{
    /**
     * Heights are above the provider's shape.
     */
    SHAPE,

    /**
     * Heights are above the provider's reference surface, whose own height must be added to reach
     * the shape.
     */
    REFERENCE_SURFACE
}
