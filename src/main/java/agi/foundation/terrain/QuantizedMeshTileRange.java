package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentException;

/**
 * Represents a contiguous range of available tiles.
 */
public final class QuantizedMeshTileRange
{
    private final int m_startX;
    private final int m_startY;
    private final int m_endX;
    private final int m_endY;

    /**
     * Initializes a new instance.
     * @param startX The easterly tile number of the start of the range.
     * @param startY The northerly tile number of the start of the range.
     * @param endX The easterly tile number of the end of the range.
     * @param endY The northerly tile number of the end of the range.
     */
    public QuantizedMeshTileRange(int startX, int startY, int endX, int endY)
    {
        // Both ends are inclusive, so start equal to end is a valid one-tile range, such as (3, 5,
        // 3, 5). Only a reversed range is rejected.
        if(startX > endX)
        {
            throw new ArgumentException(Localization.startValueMustBeLessThanOrEqualToEndValue("X"), "startX");
        }
        if(startY > endY)
        {
            throw new ArgumentException(Localization.startValueMustBeLessThanOrEqualToEndValue("Y"), "startY");
        }
        m_startX = startX;
        m_startY = startY;
        m_endX = endX;
        m_endY = endY;
    }

    /**
     * Gets the easterly tile number at which the range starts.
     */
    public final int getStartX()
    {
        return m_startX;
    }

    /**
     * Gets the northerly tile number at which the range starts.
     */
    public final int getStartY()
    {
        return m_startY;
    }

    /**
     * Gets the easterly tile number at which the range ends.
     */
    public final int getEndX()
    {
        return m_endX;
    }

    /**
     * Gets the northerly tile number at which the range ends.
     */
    public final int getEndY()
    {
        return m_endY;
    }

    /**
     * Returns true if the specified tile is included in this tile range
     * @param x Easterly tile number.
     * @param y Northerly tile number.
     * @return Returns true if the specified tile is included in this tile range; otherwise, false.
     */
    public final boolean contains(int x, int y)
    {
        // Both ends are inclusive. For example, the range (2, 0, 4, 1) contains x 2 to 4 and y 0
        // to 1, which is six tiles.
        return m_startX <= x && x <= m_endX && m_startY <= y && y <= m_endY;
    }
}
