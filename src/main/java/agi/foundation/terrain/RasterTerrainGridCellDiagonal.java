package agi.foundation.terrain;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * The identifies which corners of the well-known triangle comprise the triangle divide for the cell, essentially denoting a unique orientation of the triangle division.
 */
public enum RasterTerrainGridCellDiagonal implements Enumeration
{
    /**
     *  The corner of the well-known triangle divide runs from the Northwest to the Southeast corner of the bounding cell for the {@link RasterTerrainIndexExtent}.
     */
    NORTHWEST_TO_SOUTHEAST_CORNER(0),

    /**
     * The corner of the well-known triangle divide runs from the Southwest to the Northeast corner of the bounding cell for the {@link RasterTerrainIndexExtent}.
     */
    SOUTHWEST_TO_NORTHEAST_CORNER(1);


    /**
     * The integer code is stable, and getFromValue maps it back to the constant.
     */
    private RasterTerrainGridCellDiagonal(int value)
    {
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    @Nonnull
    public static RasterTerrainGridCellDiagonal getFromValue(int value)
    {
        // Only 0 and 1 are defined. Any other code throws instead of falling back to the default.
        switch(value)
        {
        case 0:
            return NORTHWEST_TO_SOUTHEAST_CORNER;
        case 1:
            return SOUTHWEST_TO_NORTHEAST_CORNER;
        default: 
            throw new IllegalArgumentException("Undefined enum value.");
        }
    }
    
    /**
     * Gets the default enum value.
     * @return NORTHWEST_TO_SOUTHEAST_CORNER
     */
    @Nonnull
    public static RasterTerrainGridCellDiagonal getDefault()
    {
        // This is the constant whose code is 0.
        return NORTHWEST_TO_SOUTHEAST_CORNER;
    }
        
    private final int value;
    
}
