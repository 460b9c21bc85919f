package agi.foundation.terrain;

import agi.foundation.compatibility.IEquatable;
import agi.foundation.compatibility.ImmutableValueType;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * Identifies a location in a quantized mesh terrain tileset.
 */
public final class QuantizedMeshTileID implements IEquatable<QuantizedMeshTileID>, ImmutableValueType
{
    private final int m_level;
    private final int m_x;
    private final int m_y;

    /**
     * Initializes a new instance. The {@code x} and {@code y} parameters must be within the range of legal tile numbers for the given level.
     * @param level The tile level. At level {@code L}, the terrain is subdivided into <em>2<sup>L+1</sup> × 2<sup>L</sup></em> tiles.
     * @param x The easterly tile number with 0 being 180° W.
     * @param y The northerly tile number with 0 being 90° S.
     */
    public QuantizedMeshTileID(int level, int x, int y)
    {
        // Validation runs before any field is set, so an instance never holds out-of-range tile
        // numbers. The legal range for each level is decided by QuantizedMeshTerrainProvider.
        QuantizedMeshTerrainProvider.validateTileCoordinates(level, x, y);
        m_level = level;
        m_x = x;
        m_y = y;
    }

    /**
     * Gets the tile level.
     */
    public final int getLevel()
    {
        return m_level;
    }

    /**
     * Gets the easterly tile number.
     */
    public final int getX()
    {
        return m_x;
    }

    /**
     * Gets the northerly tile number.
     */
    public final int getY()
    {
        return m_y;
    }

    @Override
    public boolean equals(Object other)
    {
        // The instanceof test makes null and other types return false. equalsType itself
        // dereferences its argument, so it must not be null.
        return other instanceof QuantizedMeshTileID && equalsType((QuantizedMeshTileID)other);
    }

    @Override
    public final boolean equalsType(@Nonnull QuantizedMeshTileID other)
    {
        return m_level == other.m_level && m_x == other.m_x && m_y == other.m_y;
    }

    @Override
    public int hashCode()
    {
        // All three fields are hashed, the same ones equalsType compares, so equal IDs always hash
        // alike.
        return HashCode.combine(Integer.hashCode(m_level), Integer.hashCode(m_x), Integer.hashCode(m_y));
    }

    /**
     * Indicates whether two values are considered equal.
     * @param left The value on the left of the equals operator.
     * @param right The value on the right of the equals operator.
     * @return true if left equals right; otherwise, false.
     */
    public static boolean equals(@Nonnull QuantizedMeshTileID left, @Nonnull QuantizedMeshTileID right)
    {
        // A null left or right throws NullPointerException rather than returning false.
        return left.equalsType(right);
    }

    /**
     * Indicates whether two values are not considered equal.
     * @param left The value on the left of the not equal operator.
     * @param right The value on the right of the not equal operator.
     * @return true if left does not equals right; otherwise, false.
     */
    public static boolean notEquals(@Nonnull QuantizedMeshTileID left, @Nonnull QuantizedMeshTileID right)
    {
        return !left.equalsType(right);
    }
}
