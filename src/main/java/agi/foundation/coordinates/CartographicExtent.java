package agi.foundation.coordinates;

/**
 * A rectangle of longitude and latitude, in whatever angular units its creator uses (radians,
 * degrees or arc-seconds). The edges are stored as given.
 */
public final class CartographicExtent
{
    public CartographicExtent(double west, double south, double east, double north)
    {
        m_west = west;
        m_south = south;
        m_east = east;
        m_north = north;
    }

    /**
     * Creates an extent whose units are given by {@code maxLongitude}, the value of 180 degrees in them.
     */
    public CartographicExtent(double west, double south, double east, double north, double maxLongitude)
    {
        this(west, south, east, north);
    }

    public double getWestLongitude()
    {
        return m_west;
    }

    public double getSouthLatitude()
    {
        return m_south;
    }

    public double getEastLongitude()
    {
        return m_east;
    }

    public double getNorthLatitude()
    {
        return m_north;
    }

    /**
     * Gets the span of longitude, east less west.
     */
    public double getWidth()
    {
        return m_east - m_west;
    }

    /**
     * Gets the span of latitude, north less south.
     */
    public double getLength()
    {
        return m_north - m_south;
    }

    /**
     * Tells whether a point lies inside the extent or on one of its edges.
     */
    public boolean isInsideExtent(double longitude, double latitude)
    {
        return longitude >= m_west && longitude <= m_east && latitude >= m_south && latitude <= m_north;
    }

    /**
     * Gets the smallest extent that holds both this one and another.
     */
    public CartographicExtent union(CartographicExtent other)
    {
        return new CartographicExtent(Math.min(m_west, other.m_west), Math.min(m_south, other.m_south),
            Math.max(m_east, other.m_east), Math.max(m_north, other.m_north));
    }

    private final double m_west;
    private final double m_south;
    private final double m_east;
    private final double m_north;
}
