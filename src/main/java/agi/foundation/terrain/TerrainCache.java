package agi.foundation.terrain;

/**
 * A cache of terrain regions that belongs to a {@link TerrainCacheGroup}, which loads its regions
 * and keeps it within the group's memory budget.
 */
public abstract class TerrainCache
{
    /**
     * Gets the group the cache was added to.
     */
    public final TerrainCacheGroup getGroup()
    {
        return m_group;
    }

    final void setGroup(TerrainCacheGroup group)
    {
        m_group = group;
    }

    /**
     * Loads a region's data and stores the region; called on the group's loader thread.
     */
    public abstract void loadRegion(TerrainRegion region);

    public abstract void removeRegion(TerrainRegion region);

    /**
     * Gets the number of bytes the cache holds.
     */
    public abstract long getSize();

    /**
     * Gets the unlocked region used longest ago, or null when there is none.
     */
    public abstract TerrainRegion getLeastRecentlyUsedRegion();

    private volatile TerrainCacheGroup m_group;
}
