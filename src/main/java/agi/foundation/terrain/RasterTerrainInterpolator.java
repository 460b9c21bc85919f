package agi.foundation.terrain;

/**
 * Base class for raster terrain interpolations.
 */
public abstract class RasterTerrainInterpolator extends TerrainInterpolator<TerrainPosts>
{

}
