package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.IEquatable;
import agi.foundation.compatibility.ImmutableValueType;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Describes a quantized-mesh tile extent by the level and location within the level.
 */
public final class QuantizedMeshTileCoordinateExtent implements IEquatable<QuantizedMeshTileCoordinateExtent>, ImmutableValueType
{
    /**
     * Initializes a new instance of the <see cref="QuantizedMeshTileCoordinateExtent"/> class.
     * The tile coordinates (<see cref="getWest()"/>, <see cref="getEast()"/>, <see cref="getSouth()"/>, <see cref="getNorth()"/>) must be valid as defined by <see cref="QuantizedMeshTerrainProvider.validateTileCoordinates"/>.
     * 
     * @param level The level of the tile.
     * @param west The tile coordinate of the west edge within the level.
     * @param south The tile coordinate of the south edge within the level.
     * @param east The tile coordinate of the east edge within the level.
     * @param north The tile coordinate of the north edge within the level.
     */
    public QuantizedMeshTileCoordinateExtent(int level, int west, int south, int east, int north) {
        // Both corners are checked, so every edge lies inside the tiling scheme for the level.
        QuantizedMeshTerrainProvider.validateTileCoordinates(level, west, south);
        QuantizedMeshTerrainProvider.validateTileCoordinates(level, east, north);

        // Equal edges are allowed, so a single tile has west == east and south == north.
        if (west > east)
            throw new ArgumentException(Localization.getWestLongitudeMustBeLessThanOrEqualToEastLongitude(), "east");

        if (south > north)
            throw new ArgumentException(Localization.getSouthLatitudeMustBeLessThanOrEqualToNorthLatitude(), "north");

        m_level = level;
        m_west = west;
        m_south = south;
        m_east = east;
        m_north = north;
    }

    /**
     * Skips validation. Used only for the outside extent, where every field, the level included,
     * is -1.
     */
    private QuantizedMeshTileCoordinateExtent(int constant) {
        m_north = m_east = m_south = m_west = m_level = constant;
    }

    /**
     * Gets the tiling level.
     */
    public final int getLevel() { return m_level; }

    /**
     * Gets the west end coordinate of the extent.
     */
    public final int getWest() { return m_west; }

    /**
     * Gets the south end coordinate of the extent.
     */
    public final int getSouth() { return m_south; }

    /**
     * Gets the east end coordinate of the extent.
     */
    public final int getEast() { return m_east; }

    /**
     * Gets the north end coordinate of the extent.
     */
    public final int getNorth() { return m_north; }

    /**
     * Gets the outside extent (an invalid extent that starts outside the tiling scheme for all levels).
     */
    @Nonnull public static QuantizedMeshTileCoordinateExtent getOutsideExtent() { return s_outside; }

    @Override
    public final boolean equalsType(@Nonnull QuantizedMeshTileCoordinateExtent other) {
        return m_level == other.m_level &&
               m_west == other.m_west &&
               m_east == other.m_east &&
               m_south == other.m_south &&
               m_north == other.m_north;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof QuantizedMeshTileCoordinateExtent &&
               equalsType((QuantizedMeshTileCoordinateExtent)obj);
    }

    /**
     * Uses the same fields as equalsType. They must change together so that equal extents keep
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        return HashCode.combine(Integer.hashCode(m_level),
                                Integer.hashCode(m_west),
                                Integer.hashCode(m_east),
                                Integer.hashCode(m_south),
                                Integer.hashCode(m_north));
    }

    /**
     * Static forms of equality. Both arguments must be non-null.
     */
    public static boolean equals(@Nonnull QuantizedMeshTileCoordinateExtent a,
                                 @Nonnull QuantizedMeshTileCoordinateExtent b) {
        return a.equalsType(b);
    }

    public static boolean notEquals(@Nonnull QuantizedMeshTileCoordinateExtent a,
                                    @Nonnull QuantizedMeshTileCoordinateExtent b) {
        return !(a.equalsType(b));
    }

    @Override
    public String toString() {
        // The order here is west, south, east, north, and the level is not printed.
        return StringHelper.format("{0}, {1}, {2}, {3}", m_west, m_south, m_east, m_north);
    }

    @Nonnull private static final QuantizedMeshTileCoordinateExtent s_outside = new QuantizedMeshTileCoordinateExtent(-1);

    private final int m_level;
    private final int m_west;
    private final int m_south;
    private final int m_east;
    private final int m_north;
}
