package agi.foundation.celestial;

import agi.foundation.terrain.EarthGravityModel96MeanSeaLevel;
import agi.foundation.terrain.TerrainProvider;

/**
 * The Earth, with the WGS 84 shape and its mean sea level.
 */
public final class EarthCentralBody extends CentralBody
{
    EarthCentralBody()
    {
        super(WorldGeodeticSystem1984.getShape());
    }

    /**
     * Gets the mean sea level of the Earth, which readers of heights above mean sea level measure
     * from; null until it is set.
     */
    public TerrainProvider getMeanSeaLevel()
    {
        return m_meanSeaLevel;
    }

    /**
     * Sets the mean sea level of the Earth.
     * @param value The EGM96 mean sea level, or null for none.
     */
    public void setMeanSeaLevel(EarthGravityModel96MeanSeaLevel value)
    {
        m_meanSeaLevel = value;
    }

    private volatile EarthGravityModel96MeanSeaLevel m_meanSeaLevel;
}
