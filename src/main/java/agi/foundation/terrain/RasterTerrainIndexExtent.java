package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.IEquatable;
import agi.foundation.compatibility.ImmutableValueType;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Represents an extent of a raster terrain file, using indices instead of longitude and latitude values.
 */
public final class RasterTerrainIndexExtent implements IEquatable<RasterTerrainIndexExtent>, ImmutableValueType
{
    /**
     * Initializes a new instance of the RasterTerrainIndexExtent structure.
     */
    public RasterTerrainIndexExtent()
    {
    }

    /**
     * Initializes a new instance of the RasterTerrainIndexExtent class.
     * @param west The left (west) index. This must be a value less than the east parameter.
     * @param south The bottom (south) index. This must be a value less than the north parameter.
     * @param east The right (east) index. This must be a value greater than the west parameter.
     * @param north The top (north) index. This must be a value greater than the south parameter.
     */
    public RasterTerrainIndexExtent(int west, int south, int east, int north)
    {
        // Strict comparisons reject zero-width extents, so an extent built here always has at
        // least two posts on each axis. Only the no-argument constructor yields west equal to
        // east, all zeros, which callers use as an empty marker.
        if (west >= east)
        {
            throw new ArgumentException(Localization.getWestLongitudeMustBeLessThanEastLongitude(), "east");
        }

        if (south >= north)
        {
            throw new ArgumentException(Localization.getSouthLatitudeMustBeLessThanNorthLatitude(), "north");
        }

        m_west = west;
        m_south = south;
        m_east = east;
        m_north = north;
    }

    /**
     * Gets the left (west) index value.
     */
    public final int getWest()
    {
        return m_west;
    }

    /**
     * Gets the bottom (south) index value.
     */
    public final int getSouth()
    {
        return m_south;
    }

    /**
     * Gets the right (east) index value.
     */
    public final int getEast()
    {
        return m_east;
    }

    /**
     * Gets the top (north) index value.
     */
    public final int getNorth()
    {
        return m_north;
    }

    /**
     * Gets the number of longitude posts within the extent.
     */
    public final int getLongitudePosts()
    {
        // Both edges are counted. For example, west 0 and east 250 give 251 posts.
        return m_east - m_west + 1;
    }

    /**
     * Gets the number of latitude posts within the extent.
     */
    public final int getLatitudePosts()
    {
        return m_north - m_south + 1;
    }

    @Override
    public final boolean equalsType(@Nonnull RasterTerrainIndexExtent other)
    {
        // All four edges must match. Extents with the same corner but a different size are not
        // equal.
        return m_west == other.m_west && m_east == other.m_east && m_south == other.m_south && m_north == other.m_north;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof RasterTerrainIndexExtent) && equalsType((RasterTerrainIndexExtent)other);
    }

    @Override
    public int hashCode()
    {
        // The same four fields as equalsType are hashed, so equal extents always hash alike.
        return HashCode.combine(Integer.hashCode(m_west), Integer.hashCode(m_east), Integer.hashCode(m_south), Integer.hashCode(m_north));
    }

    /**
     * Indicates whether two values are considered equal.
     * @param left The value on the left of the equals operator.
     * @param right The value on the right of the equals operator.
     * @return true if left equals right; otherwise, false.
     */
    public static boolean equals(@Nonnull RasterTerrainIndexExtent left, @Nonnull RasterTerrainIndexExtent right)
    {
        return left.equalsType(right);
    }

    /**
     * Indicates whether two values are not considered equal.
     * @param left The value on the left of the not equal operator.
     * @param right The value on the right of the not equal operator.
     * @return true if left does not equals right; otherwise, false.
     */
    public static boolean notEquals(@Nonnull RasterTerrainIndexExtent left, @Nonnull RasterTerrainIndexExtent right)
    {
        return !left.equalsType(right);
    }

    /// Initialized to invalid values
    private int m_west;
    private int m_south;
    private int m_east;
    private int m_north;

}
