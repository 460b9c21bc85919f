package agi.foundation.terrain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Caches that share one memory budget and one loader thread. Requested regions are loaded in the
 * background; after each load, the least recently used unlocked regions of the group's caches are
 * removed until the caches fit the budget.
 */
public class TerrainCacheGroup
{
    /**
     * Creates a group with a budget of 128 MiB.
     */
    public TerrainCacheGroup()
    {
    }

    /**
     * Gets the group shared by providers that are given no group.
     */
    public static TerrainCacheGroup getDefault()
    {
        return s_default;
    }

    /**
     * Adds a cache to the group.
     */
    public void addCache(TerrainCache cache)
    {
        cache.setGroup(this);
        m_caches.add(cache);
    }

    /**
     * Queues a region to be loaded by its cache on the group's loader thread.
     */
    void requestRegionLoad(final TerrainRegion region)
    {
        m_loader.execute(new Runnable()
        {
            @Override
            public void run()
            {
                region.getCache().loadRegion(region);
                trim();
            }
        });
    }

    private void trim()
    {
        long size = 0;
        for (TerrainCache cache : m_caches)
        {
            size += cache.getSize();
        }
        while (size > m_memoryBudget)
        {
            TerrainRegion oldest = null;
            for (TerrainCache cache : m_caches)
            {
                TerrainRegion region = cache.getLeastRecentlyUsedRegion();
                if (region != null && (oldest == null || TerrainCacheTimeStamp.lessThan(region.getLastAccess(), oldest.getLastAccess())))
                {
                    oldest = region;
                }
            }
            if (oldest == null)
            {
                return;
            }
            size -= oldest.getSize();
            oldest.getCache().removeRegion(oldest);
        }
    }

    private final List<TerrainCache> m_caches = new CopyOnWriteArrayList<TerrainCache>();
    private final long m_memoryBudget = 128L * 1024 * 1024;
    private final ExecutorService m_loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TerrainCacheGroup loader");
        thread.setDaemon(true);
        return thread;
    });

    private static final TerrainCacheGroup s_default = new TerrainCacheGroup();
}
