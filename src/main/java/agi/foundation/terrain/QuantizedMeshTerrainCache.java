/*
 * Caches quantized-mesh terrain tiles fetched from a provider, storing each region under the most
 * detailed available tile ID in a persistent dictionary. Writers replace that dictionary under a
 * lock, while readers use the volatile reference without one. getMesh checks a single last-used
 * region first, then the dictionary; on a miss it fetches the mesh directly, returns it, and asks
 * the cache group to load the region. preloadExtent turns a cartographic extent into a locked
 * extent region, requests its load and blocks until loadRegion signals it. unloadExtent removes
 * the tiles of an extent.
 */
package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.GeneratorIterator;
import agi.foundation.compatibility.ManualResetEvent;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.threading.PersistentDictionary;

import javax.annotation.Nonnull;

/** Caches quantized-mesh terrain requests.
 */
public class QuantizedMeshTerrainCache extends TerrainCache
{
    /** Instantiates an instance of the {@link QuantizedMeshTerrainCache}.
     @param provider The <see cref="QuantizedMeshTerrainProvider" />.
     */
    public QuantizedMeshTerrainCache(@Nonnull QuantizedMeshTerrainProvider provider)
    {
        // The null check runs before the license check, so a null provider fails without touching
        // the license.
        if (provider == null)
        {
            throw new ArgumentNullException("provider");
        }

        // The license is validated before any field is assigned; if it throws, no cache is built.
        ComponentLibrary.getTerrainReaders().validateLicense();
        // The cache starts empty; every later change replaces this reference rather than mutating
        // it.
        m_regions = PersistentDictionary.Empty;
        m_provider = provider;
    }

    @Deprecated
    @Internal
    public void removeRegion(TerrainRegion region)
    {
        if (region == null)
        {
            throw new ArgumentNullException("region");
        }

        // An extent region is expanded into its tiles; any other region must be a
        // QuantizedMeshTerrainRegion, or the cast in the else branch throws ClassCastException.
        ExtentTerrainRegion extentRegion = region instanceof ExtentTerrainRegion ? (ExtentTerrainRegion)region : null;
        if (extentRegion != null)
        {
            for (QuantizedMeshTerrainRegion tile : extentRegion.getTiles())
            {
                removeTileRegion(tile);
            }
        }
        else
        {
            removeTileRegion((QuantizedMeshTerrainRegion)region);
        }
    }

    private void removeTileRegion(@Nonnull QuantizedMeshTerrainRegion region)
    {
        // The key is resolved the same way loadTileRegion resolves it, so removal finds the entry
        // stored for these coordinates.
        QuantizedMeshTileID id = m_provider.findMostDetailedAvailableTile(region.getLevel(), region.getX(), region.getY());

        synchronized (m_regionsLockObject)
        {
            // PersistentDictionary returns a new dictionary; the lock keeps concurrent add and
            // remove from losing each other's updates, and readers see either the old or the new
            // volatile reference.
            m_regions = m_regions.remove(id);
        }
    }

    @Deprecated
    @Internal
    public void loadRegion(TerrainRegion region)
    {
        if (region == null)
        {
            throw new ArgumentNullException("region");
        }

        ExtentTerrainRegion extentRegion = region instanceof ExtentTerrainRegion ? (ExtentTerrainRegion)region : null;
        if (extentRegion != null)
        {
            for (QuantizedMeshTerrainRegion tile : extentRegion.getTiles())
            {
                loadTileRegion(tile);
            }

            // The extent is marked loaded only after every tile has gone through loadTileRegion;
            // setting the event releases a thread waiting in preloadExtent.
            extentRegion.setStatus(TerrainRegionStatus.LOADED);
            extentRegion.setLoadedEvent();
        }
        else
        {
            loadTileRegion((QuantizedMeshTerrainRegion)region);
        }
    }

    private void loadTileRegion(@Nonnull QuantizedMeshTerrainRegion region)
    {
        QuantizedMeshTileID id = m_provider.findMostDetailedAvailableTile(region.getLevel(), region.getX(), region.getY());

        // A one-element array serves as the out parameter for tryGetValue.
        QuantizedMeshTerrainRegion[] existing = { null };
        boolean hasExisting = m_regions.tryGetValue(id, existing);
        if (hasExisting)
        {
            // An existing entry keeps its data; the lock flag is OR-ed, so a locked request pins
            // the entry and an unlocked request never unpins it. This path returns without
            // changing the incoming region's status or event.
            existing[0].setIsLockedInMemory(existing[0].getIsLockedInMemory() || region.getIsLockedInMemory());
            return;
        }

        // Regions from getMesh arrive with data attached; tiles generated from an extent arrive
        // empty and are fetched here using the resolved ID.
        if (null == region.getData())
        {
            region.setData(m_provider.getMesh(id.getLevel(), id.getX(), id.getY()));
        }

        synchronized (m_regionsLockObject)
        {
            m_regions = m_regions.add(id, region);
        }

        // Status and event are set only after the region has been published in the dictionary.
        region.setStatus(TerrainRegionStatus.LOADED);
        region.setLoadedEvent();
    }

    /** Gets the size of the loaded quantized-mesh.
     */
    public long getSize()
    {
        // An empty cache reports 0; each region's size comes from its tile data.
        long size = 0L;
        for (QuantizedMeshTerrainRegion region : m_regions.getValues())
        {
            size += region.getSize();
        }

        return size;
    }

    /** Gets the least-recently-used region.
     */
    public TerrainRegion getLeastRecentlyUsedRegion()
    {
        TerrainRegion region = null;

        for (QuantizedMeshTerrainRegion candidate : m_regions.getValues())
        {
            if (candidate.getIsLockedInMemory())
            {
                continue; // Skip locked regions
            }

            // A strict less-than keeps the first of equally old regions; the result is null when
            // the cache is empty or every region is locked.
            if (region == null || TerrainCacheTimeStamp.lessThan(candidate.getLastAccess(), region.getLastAccess()))
            {
                region = candidate;
            }
        }

        return region;
    }

    private QuantizedMeshTerrainRegion getCachedRegion(@Nonnull QuantizedMeshTileID id)
    {
        // The region is null on a miss; a hit also refreshes its last-access stamp.
        QuantizedMeshTerrainRegion[] regionHolder = { null };
        boolean hasRegion = m_regions.tryGetValue(id, regionHolder);
        QuantizedMeshTerrainRegion region = regionHolder[0];
        if (hasRegion)
        {
            region.updateLastAccess();
        }

        return region;
    }

    /** Gets the quantized-mesh terrain tile at the specified coordinates.
     @param level The level-of-detail.
     @param x The X coordinate of the quantized-mesh tile.
     @param y The Y coordinate of the quantized-mesh tile.
     @return The quantized-mesh terrain tile at the specified coordinate.
     */
    public final QuantizedMeshTerrainTile getMesh(int level, int x, int y)
    {
        QuantizedMeshTerrainProvider.validateTileCoordinates(level, x, y);
        // The field is read once into a local, so the check and the return use the same region
        // even if another thread replaces it.
        QuantizedMeshTerrainRegion lastUsed = m_lastUsedRegion;
        if (lastUsed != null)
        {
            QuantizedMeshTerrainTile mesh = lastUsed.getData();
            // The match is against the region's own coordinates, and a region without data never
            // counts as a hit.
            if (mesh != null && lastUsed.getLevel() == level && lastUsed.getX() == x && lastUsed.getY() == y)
            {
                lastUsed.updateLastAccess();
                return mesh;
            }
        }

        // The lookup uses the requested coordinates directly as the key.
        QuantizedMeshTerrainRegion region = getCachedRegion(new QuantizedMeshTileID(level, x, y));
        if (region == null)
        {
            // On a miss, the mesh is fetched synchronously and returned at once; the region goes
            // to the group for loading instead of being added here, and the last-used region is
            // not changed.
            region = new QuantizedMeshTerrainRegion(this, level, x, y);
            QuantizedMeshTerrainTile mesh = m_provider.getMesh(level, x, y);
            region.setData(mesh);
            getGroup().requestRegionLoad(region);
            return mesh;
        }

        // Only dictionary hits become the last-used region.
        m_lastUsedRegion = region;
        return region.getData();
    }

    /** Preloads a quantized-mesh tile extent.
     @param extent The cartographic extent.
     */
    public final void preloadExtent(@Nonnull CartographicExtent extent)
    {
        if (extent == null)
        {
            throw new ArgumentNullException("extent");
        }

        // The extent is converted to tile coordinates at the provider's zoom level.
        QuantizedMeshTileCoordinateExtent coordinateExtent = m_provider.extentToCoordinateExtent(m_provider.getZoomLevel(), extent);
        // An extent outside the tiling has nothing to load, so the method returns without waiting.
        if (coordinateExtent.equalsType(QuantizedMeshTileCoordinateExtent.getOutsideExtent()))
        {
            return;
        }

        // Passing true locks the extent, and each tile it generates inherits that lock, so
        // getLeastRecentlyUsedRegion skips those tiles.
        ExtentTerrainRegion extentRegion = new ExtentTerrainRegion(this, coordinateExtent, true);
        // The event starts unsignaled; waitOne blocks with no timeout until loadRegion sets it.
        ManualResetEvent loadEvent = new ManualResetEvent(false);
        try
        {
            extentRegion.setLoadedEvent(loadEvent);
            getGroup().requestRegionLoad(extentRegion);
            loadEvent.waitOne();
        }
        finally
        {
            // The event is disposed even if the load request throws.
            DisposeHelper.dispose(loadEvent);
        }
    }

    /** Unloads a quantized-mesh tile extent.
     @param extent The cartographic extent.
     */
    public final void unloadExtent(@Nonnull CartographicExtent extent)
    {
        if (extent == null)
        {
            throw new ArgumentNullException("extent");
        }
        QuantizedMeshTileCoordinateExtent coordinateExtent = m_provider.extentToCoordinateExtent(
            m_provider.getZoomLevel(),
            extent);

        if (coordinateExtent.equalsType(QuantizedMeshTileCoordinateExtent.getOutsideExtent()))
        {
            return;
        }

        // This unlocked extent region only supplies the list of tiles to remove.
        removeRegion(new ExtentTerrainRegion(this, coordinateExtent));
    }

    /**
     * Represents a rectangular block of tiles at one level; it holds no data itself and is
     * expanded into tile regions for loading and removal.
     */
    private static final class ExtentTerrainRegion extends TerrainRegion
    {
        public ExtentTerrainRegion(@Nonnull QuantizedMeshTerrainCache cache, @Nonnull QuantizedMeshTileCoordinateExtent extent)
        {
            super(cache);
            m_cache = cache;
            m_extent = extent;
        }

        public ExtentTerrainRegion(@Nonnull QuantizedMeshTerrainCache cache, @Nonnull QuantizedMeshTileCoordinateExtent extent, boolean isLockedInMemory)
        {
            this(cache, extent);
            setIsLockedInMemory(isLockedInMemory);
        }

        /**
         * Each call returns a new generator, so the tiles can be iterated more than once; they are
         * created lazily.
         */
        public final Iterable<QuantizedMeshTerrainRegion> getTiles()
        {
            return new TileGenerator();
        }

        public long getSize()
        {
            throw new UnsupportedOperationException();
        }

        public final ManualResetEvent getLoadedEvent()
        {
            return m_loadedEvent;
        }

        public final void setLoadedEvent(ManualResetEvent value)
        {
            m_loadedEvent = value;
        }

        @Deprecated
        @Internal
        public final void setLoadedEvent()
        {
            if (m_loadedEvent != null)
            {
                m_loadedEvent.set();
            }
        }

        @Override
        public boolean equalsType(TerrainRegion region)
        {
            ExtentTerrainRegion extentRegion = region instanceof ExtentTerrainRegion ? (ExtentTerrainRegion)region : null;
            // Two extent regions are equal only when they share the same cache instance and have
            // equal coordinate extents.
            return extentRegion != null && ObjectHelper.referenceEquals(getCache(), extentRegion.getCache()) && QuantizedMeshTileCoordinateExtent.equals(
                m_extent,
                extentRegion.m_extent);
        }

        @Override
        public boolean equals(Object obj)
        {
            return equalsType(obj instanceof ExtentTerrainRegion ? (ExtentTerrainRegion)obj : null);
        }

        @Override
        public int hashCode()
        {
            // The hash combines the same two parts that equalsType compares, which keeps it
            // consistent with equals.
            return HashCode.combine((getCache()).hashCode(), m_extent.hashCode());
        }

        @Nonnull
        private final QuantizedMeshTerrainCache m_cache;
        @Nonnull
        private final QuantizedMeshTileCoordinateExtent m_extent;
        private ManualResetEvent m_loadedEvent;

        private class TileGenerator extends GeneratorIterator<QuantizedMeshTerrainRegion>
        {
            protected void generate()
            {
                // Both bounds are inclusive, with y in the inner loop; for example, west 3, east
                // 4, south 7 and north 7 yield (3,7) and then (4,7).
                for (int x = m_extent.getWest(); x <= m_extent.getEast(); ++x)
                {
                    for (int y = m_extent.getSouth(); y <= m_extent.getNorth(); ++y)
                    {
                        this.yield(new QuantizedMeshTerrainRegion(
                            m_cache,
                            m_extent.getLevel(),
                            x,
                            y,
                            getIsLockedInMemory()));
                    }
                }
            }
        }

    }

    /**
     * Represents a single tile at a level and x/y position, together with the mesh data and load
     * event attached to it.
     */
    private static final class QuantizedMeshTerrainRegion extends TerrainRegion
    {
        public QuantizedMeshTerrainRegion(@Nonnull QuantizedMeshTerrainCache cache, int level, int x, int y)
        {
            super(cache);

            // The coordinates are validated before any field is set, so invalid input throws
            // without producing a region.
            QuantizedMeshTerrainProvider.validateTileCoordinates(level, x, y);
            m_level = level;
            m_x = x;
            m_y = y;
        }

        public QuantizedMeshTerrainRegion(
            QuantizedMeshTerrainCache cache,
            int level,
            int x,
            int y,
            boolean isLockedInMemory)
        {
            this(cache, level, x, y);
            setIsLockedInMemory(isLockedInMemory);
        }

        public final int getLevel()
        {
            return m_level;
        }

        public final int getX()
        {
            return m_x;
        }

        public final int getY()
        {
            return m_y;
        }

        public final QuantizedMeshTerrainTile getData()
        {
            return m_data;
        }

        public final void setData(QuantizedMeshTerrainTile value)
        {
            m_data = value;
        }

        public long getSize()
        {
            // This throws NullPointerException when no data has been set.
            return getData().getSize();
        }

        public final ManualResetEvent getLoadedEvent()
        {
            return m_loadedEvent;
        }

        public final void setLoadedEvent(ManualResetEvent value)
        {
            m_loadedEvent = value;
        }

        @Deprecated
        @Internal
        public final void setLoadedEvent()
        {
            if (m_loadedEvent != null)
            {
                m_loadedEvent.set();
            }
        }

        @Override
        public boolean equalsType(TerrainRegion region)
        {
            QuantizedMeshTerrainRegion tileRegion = region instanceof QuantizedMeshTerrainRegion ? (QuantizedMeshTerrainRegion)region : null;
            if (tileRegion == null)
            {
                return false;
            }

            // Equality depends on the cache instance and the coordinates; the data, lock flag and
            // event are not compared.
            return ObjectHelper.referenceEquals(getCache(), tileRegion.getCache()) && m_level == tileRegion.m_level && m_x == tileRegion.m_x && m_y == tileRegion.m_y;
        }

        @Override
        public boolean equals(Object obj)
        {
            return equalsType(obj instanceof QuantizedMeshTerrainRegion ? (QuantizedMeshTerrainRegion)obj : null);
        }

        @Override
        public int hashCode()
        {
            // The hash is built from the cache, level, x and y, matching the fields compared in
            // equalsType.
            return HashCode.combine((getCache()).hashCode(), Integer.hashCode(m_level), Integer.hashCode(m_x), Integer.hashCode(m_y));
        }

        private int m_level;
        private int m_x;
        private int m_y;
        private QuantizedMeshTerrainTile m_data;
        private ManualResetEvent m_loadedEvent;
    }

    @Nonnull
    private final QuantizedMeshTerrainProvider m_provider;
    @Nonnull
    private final Object m_regionsLockObject = new Object();
    @Nonnull
    private volatile PersistentDictionary<QuantizedMeshTileID, QuantizedMeshTerrainRegion> m_regions;
    /**
     * This field is neither volatile nor lock-guarded; getMesh reads it into a local and writes it
     * on dictionary hits.
     */
    private QuantizedMeshTerrainRegion m_lastUsedRegion;
}
