package agi.foundation.terrain;

import agi.foundation.compatibility.IEquatable;

/**
 * One entry of a {@link TerrainCache}.
 */
public abstract class TerrainRegion implements IEquatable<TerrainRegion>
{
    protected TerrainRegion(TerrainCache cache)
    {
        m_cache = cache;
    }

    public final TerrainCache getCache()
    {
        return m_cache;
    }

    /**
     * Gets whether the region is kept in memory whatever the memory budget of its group.
     */
    public final boolean getIsLockedInMemory()
    {
        return m_isLockedInMemory;
    }

    public final void setIsLockedInMemory(boolean value)
    {
        m_isLockedInMemory = value;
    }

    public final TerrainCacheTimeStamp getLastAccess()
    {
        return m_lastAccess;
    }

    /**
     * Records that the region was used now.
     */
    public final void updateLastAccess()
    {
        m_lastAccess = TerrainCacheTimeStamp.now();
    }

    public final void setStatus(TerrainRegionStatus value)
    {
        m_status = value;
    }

    /**
     * Gets the number of bytes the region holds.
     */
    public abstract long getSize();

    private final TerrainCache m_cache;
    private volatile boolean m_isLockedInMemory;
    private volatile TerrainCacheTimeStamp m_lastAccess = TerrainCacheTimeStamp.now();
    private volatile TerrainRegionStatus m_status = TerrainRegionStatus.NOT_LOADED;
}
