package agi.foundation.celestial;

/**
 * The World Geodetic System 1984 (semi-major axis 6378137 m, inverse flattening 298.257223563).
 */
public final class WorldGeodeticSystem1984
{
    private WorldGeodeticSystem1984()
    {
    }

    /**
     * Gets the WGS 84 ellipsoid; every call returns the same instance.
     */
    public static Ellipsoid getShape()
    {
        return s_shape;
    }

    private static final Ellipsoid s_shape = new Ellipsoid();
}
