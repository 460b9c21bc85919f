package agi.foundation.terrain;

/**
 * The load state of a {@link TerrainRegion}.
 */
public enum TerrainRegionStatus
{
    NOT_LOADED,
    LOADED
}
