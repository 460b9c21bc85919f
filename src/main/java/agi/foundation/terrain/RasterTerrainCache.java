package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.IEquatable;
import agi.foundation.compatibility.ImmutableValueType;
import agi.foundation.compatibility.ManualResetEvent;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.threading.PersistentDictionary;

import javax.annotation.Nonnull;

/**
 * This class maintains in-memory data from a {@link RasterTerrainProvider}. Using
 * this class can significantly improve performance by caching higher resolution terrain
 * data, in blocks, instead of continually reading from a file.
 */
public class RasterTerrainCache extends TerrainCache
{
    /**
     * Initializes a new instance of the {@link RasterTerrainCache} class.
     * @param provider The {@link RasterTerrainProvider} for this cache.
     */
    public RasterTerrainCache(@Nonnull RasterTerrainProvider provider)
    {
        if (provider == null)
        {
            throw new ArgumentNullException("provider");
        }

        ComponentLibrary.getTerrainReaders().validateLicense();

        // Writers replace m_regions with a new dictionary while holding m_regionsLockObject.
        // Readers read the volatile field without locking and see either the old or the new
        // dictionary.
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

        RasterTerrainRegion rasterTerrainRegion = (RasterTerrainRegion)region;
        // The cache key is only the region's west and south post indices, so this removes whatever
        // cached region starts at that corner.
        CacheID id = new CacheID(rasterTerrainRegion.getExtent().getWest(), rasterTerrainRegion.getExtent().getSouth());
        synchronized (m_regionsLockObject)
        {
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

        RasterTerrainRegion rasterTerrainRegion = (RasterTerrainRegion)region;
        RasterTerrainIndexExtent extent = rasterTerrainRegion.getExtent();
        // A cache tile of size N spans N + 1 posts, because both edges are included. With size
        // 250, an extent from post 0 to post 250 has 251 posts and is loaded whole. Larger extents
        // are split into tiles.
        if (extent.getLongitudePosts() <= m_cacheTileSize + 1 && extent.getLatitudePosts() <= m_cacheTileSize + 1)
        {
            loadSmallRegion(rasterTerrainRegion);
        }
        else
        {
            // Neighbouring sub-tiles share their edge post, such as [0, 250] and [250, 500], and
            // the last one is clipped to the extent. Their keys are the sub-tile corners counted
            // from the extent's own west and south, so they match getCacheRegionContainingPoint
            // keys only when those corners are multiples of the tile size.
            for (int westPostIndex = extent.getWest(); westPostIndex < extent.getEast(); westPostIndex += m_cacheTileSize)
            {
                for (int southPostIndex = extent.getSouth(); southPostIndex < extent.getNorth(); southPostIndex += m_cacheTileSize)
                {
                    RasterTerrainIndexExtent smallExtent = new RasterTerrainIndexExtent(
                                                                                                 westPostIndex,
                                                                                                 southPostIndex,
                                                                                                 Math.min(westPostIndex + m_cacheTileSize, extent.getEast()),
                                                                                                 Math.min(southPostIndex + m_cacheTileSize, extent.getNorth()));
                    // Sub-regions inherit the lock flag of the requested region.
                    loadSmallRegion(new RasterTerrainRegion(this, smallExtent, region.getIsLockedInMemory()));
                }
            }

            // The parent region holds no posts itself. Only its sub-regions are cached, and it is
            // marked loaded after all of them.
            rasterTerrainRegion.setStatus(TerrainRegionStatus.LOADED);
        }

        // The event is signalled in both branches, so a caller waiting on it, such as
        // preloadExtent, is released.
        rasterTerrainRegion.setLoadedEvent();
    }

    private void loadSmallRegion(@Nonnull RasterTerrainRegion region)
    {
        CacheID id = new CacheID(region);
        RasterTerrainRegion[] currentRegion = {null};
        // If the key is already cached, the cached region is kept and the new region's data is not
        // loaded.
        if (m_regions.tryGetValue(id, currentRegion))
        {
            // The lock flag can only be raised here, never cleared, so a locked request keeps the
            // cached copy locked.
            currentRegion[0].setIsLockedInMemory(currentRegion[0].getIsLockedInMemory() || region.getIsLockedInMemory());
        }
        else
        {
            // Posts are read and the status is set before the region is published, so readers of
            // m_regions never get a region without posts.
            region.setPosts(m_provider.getPosts(region.getExtent()));
            region.setStatus(TerrainRegionStatus.LOADED);
            synchronized (m_regionsLockObject)
            {
                m_regions = m_regions.add(id, region);
            }
        }
    }

    /**
     * Gets or sets the size, in posts, of a single cache square.
     */
    public final int getCacheTileSize()
    {
        return m_cacheTileSize;
    }

    public final void setCacheTileSize(int value)
    {
        // Cache keys and extents already computed depend on the tile size, so it is fixed once the
        // cache has been used.
        if (!m_canChangeTileSize)
        {
            throw new IllegalStateException(Localization.getCannotChangeTileSizeAfterUsingCache());
        }

        m_cacheTileSize = value;
    }

    public long getSize()
    {
        long returnValue = 0;
        // This sums the dictionary held in m_regions when iteration starts. Concurrent adds and
        // removes are not reflected.
        for (RasterTerrainRegion terrainRegion : (Iterable<RasterTerrainRegion>)m_regions.getValues())
        {
            returnValue += terrainRegion.getSize();
        }

        return returnValue;
    }

    public TerrainRegion getLeastRecentlyUsedRegion()
    {
        TerrainRegion returnValue = null;
        for (RasterTerrainRegion terrainRegion : (Iterable<RasterTerrainRegion>)m_regions.getValues())
        {
            // Locked regions are never chosen. The result is null when the cache is empty or every
            // region is locked.
            if (!terrainRegion.getIsLockedInMemory() && (returnValue == null || TerrainCacheTimeStamp.lessThan(terrainRegion.getLastAccess(), returnValue.getLastAccess())))
            {
                returnValue = terrainRegion;
            }
        }

        return returnValue;
    }

    public final TerrainPosts getPosts(double longitude, double latitude)
    {
        // Fast path: reuse the last region served, if it covers the point, without looking it up
        // in the dictionary.
        RasterTerrainRegion region = m_lastUsedRegion;
        if (region != null)
        {
            TerrainPosts regionPosts = region.getPosts();
            if (regionPosts != null && regionPosts.getBoundingExtent().isInsideExtent(longitude, latitude))
            {
                region.updateLastAccess();
                return regionPosts;
            }
        }

        region = getCachedRegion(longitude, latitude);
        if (region == null)
        {
            // On a miss, a load of the whole cache tile is requested. This call reads just the
            // posts around the point directly from the provider.
            region = new RasterTerrainRegion(this, getCacheRegionContainingPoint(longitude, latitude));
            getGroup().requestRegionLoad(region);
            RasterTerrainIndexExtent indexExtent = m_provider.cartographicExtentToIndexExtent(longitude, latitude, longitude, latitude);
            return m_provider.getPosts(indexExtent);
        }
        else
        {
            // Only cache hits become the fast-path region.
            m_lastUsedRegion = region;
            return region.getPosts();
        }
    }

    private RasterTerrainRegion getCachedRegion(double longitude, double latitude)
    {
        RasterTerrainIndexExtent regionExtent = getCacheRegionContainingPoint(longitude, latitude);
        return getCachedRegion(new CacheID(regionExtent.getWest(), regionExtent.getSouth()));
    }

    private RasterTerrainRegion getCachedRegion(@Nonnull CacheID id)
    {
        // Assume that if a region is being constantly requested, it should not be deleted, so update its last access time.
        RasterTerrainRegion[] returnValue = {null};
        if (m_regions.tryGetValue(id, returnValue))
        {
            returnValue[0].updateLastAccess();
        }

        return returnValue[0];
    }

    /**
     * Gets the extent representing the cached region containing the specified longitude and latitude.
     * @param longitude The longitude, in cartographic units, to test.
     * @param latitude The latitude, in cartographic units, to test.
     * @return A region of extent that contains the cached region containing the specified location.
     * This location might not line up with the requested location when the region extent is
     * converted to bounding cartographic coordinates, but it will always contain the cached tile
     * containing the specified position.
     * Clients may use this method to determine the extent to later pass in to {@link #unloadExtent}
     * when they are done using the region containing the location that was requested.
     */
    @Nonnull
    public final RasterTerrainIndexExtent getCacheRegionContainingPoint(double longitude, double latitude)
    {
        // Every returned extent depends on the tile size, so any call fixes it.
        m_canChangeTileSize = false;

        // The first post to the west and south of the point (inclusive).
        RasterTerrainIndexExtent indexExtent = m_provider.cartographicExtentToIndexExtent(longitude, latitude, longitude, latitude);
        int startX = indexExtent.getWest();
        int startY = indexExtent.getSouth();

        // Get start and end in "cached tile spaces"
        int westTile = startX / m_cacheTileSize;
        int southTile = startY / m_cacheTileSize;

        // Get start and end posts for the tile
        int westPost = westTile * m_cacheTileSize;
        // East and north are clamped to the provider's last post, so edge tiles can be smaller.
        // With 600 longitude posts, tile 2 ends at min(599, 750) = 599.
        int eastPost = Math.min(m_provider.getLongitudePosts() - 1, westPost + m_cacheTileSize);
        int southPost = southTile * m_cacheTileSize;
        int northPost = Math.min(m_provider.getLatitudePosts() - 1, southPost + m_cacheTileSize);

        // Make sure we drop down to the tile containing the requested position when we are on a tile boundary. We don't want start and end being the same point.
        if (westPost == eastPost && westPost > 0)
        {
            westPost--;
        }

        if (southPost == northPost && southPost > 0)
        {
            southPost--;
        }

        return new RasterTerrainIndexExtent(westPost, southPost, eastPost, northPost);
    }

    /**
     * Loads all cache regions required to cover the specified region.
     * This method blocks until all relevant regions are loaded.
     * Unloading these regions afterward with the unloadExtent method is optional.
     * @param extent The region of the globe to load into the cache.
     */
    public final void preloadExtent(@Nonnull CartographicExtent extent)
    {
        if (extent == null)
        {
            throw new ArgumentNullException("extent");
        }

        // The tile size can no longer be changed once the cache is in use.
        m_canChangeTileSize = false;
        RasterTerrainIndexExtent indexExtent = getCacheIndexExtent(extent);
        // An all-zero extent from getCacheIndexExtent means the request lies outside the provider,
        // so there is nothing to load.
        if (indexExtent.getWest() != indexExtent.getEast() && indexExtent.getSouth() != indexExtent.getNorth())
        {
            // The region is locked in memory, so getLeastRecentlyUsedRegion never picks its tiles.
            RasterTerrainRegion region = new RasterTerrainRegion(this, indexExtent, true);
            ManualResetEvent doneEvent = new ManualResetEvent(false);
            try
            {
                region.setLoadedEvent(doneEvent);
                getGroup().requestRegionLoad(region);
                // This blocks until the region's loaded event is signalled.
                doneEvent.waitOne();
            }
            finally
            {
                // Only the event is disposed here, not the region.
                DisposeHelper.dispose(doneEvent);
            }
        }
    }

    /**
     * Removes every cached tile key covering the extent, locked or not, stepping the same way
     * loadRegion splits an extent.
     */
    public final void unloadExtent(@Nonnull CartographicExtent extent)
    {
        if (extent == null)
        {
            throw new ArgumentNullException("extent");
        }

        RasterTerrainIndexExtent indexExtent = getCacheIndexExtent(extent);
        if (indexExtent.getWest() != indexExtent.getEast() && indexExtent.getSouth() != indexExtent.getNorth())
        {
            for (int west = indexExtent.getWest(); west < indexExtent.getEast(); west += m_cacheTileSize)
            {
                for (int south = indexExtent.getSouth(); south < indexExtent.getNorth(); south += m_cacheTileSize)
                {
                    CacheID id = new CacheID(west, south);
                    synchronized (m_regionsLockObject)
                    {
                        m_regions = m_regions.remove(id);
                    }
                }
            }
        }
    }

    @Nonnull
    private RasterTerrainIndexExtent getCacheIndexExtent(@Nonnull CartographicExtent extent)
    {
        // Clamping happens only when a corner of the request lies outside the provider bounds.
        if (!m_provider.getBoundingExtentNativeUnits().isInsideExtent(extent.getWestLongitude(), extent.getSouthLatitude()) || !m_provider.getBoundingExtentNativeUnits().isInsideExtent(extent.getEastLongitude(), extent.getNorthLatitude()))
        {
            // the requested region was outside the bounds of the provider, so clamp to the provider
            double minLongitude = extent.getWestLongitude();
            double minLatitude = extent.getSouthLatitude();
            double maxLongitude = extent.getEastLongitude();
            double maxLatitude = extent.getNorthLatitude();
            double lower = m_provider.getBoundingExtentNativeUnits().getWestLongitude();
            double bottom = m_provider.getBoundingExtentNativeUnits().getSouthLatitude();
            double upper = m_provider.getBoundingExtentNativeUnits().getEastLongitude();
            double top = m_provider.getBoundingExtentNativeUnits().getNorthLatitude();

            // Clamp request region to the provider's bounds
            minLongitude = Math.min(Math.max(minLongitude, lower), upper);
            minLatitude = Math.min(Math.max(minLatitude, bottom), top);
            maxLongitude = Math.min(Math.max(maxLongitude, lower), upper);
            maxLatitude = Math.min(Math.max(maxLatitude, bottom), top);

            // If outside the region, no work to do and no use in crashing.
            if (minLongitude == maxLongitude || minLatitude == maxLatitude)
            {
                return new RasterTerrainIndexExtent();
            }

            extent = new CartographicExtent(minLongitude, minLatitude, maxLongitude, maxLatitude);
        }

        // Each corner maps to its cache tile. The result runs from the first tile's southwest
        // corner to the last tile's northeast corner.
        RasterTerrainIndexExtent westSouthIndex = getCacheRegionContainingPoint(extent.getWestLongitude(), extent.getSouthLatitude());
        RasterTerrainIndexExtent eastNorthIndex = getCacheRegionContainingPoint(extent.getEastLongitude(), extent.getNorthLatitude());
        return new RasterTerrainIndexExtent(
                                                    westSouthIndex.getWest(),
                                                    westSouthIndex.getSouth(),
                                                    eastNorthIndex.getEast(),
                                                    eastNorthIndex.getNorth());
    }

    /**
     * Key of a cached region, made of its southwest corner post only. Its size is implied by
     * m_cacheTileSize.
     */
    private static final class CacheID implements IEquatable<CacheID>, ImmutableValueType
    {
        public CacheID(int westPostIndex, int southPostIndex)
        {
            m_westPostIndex = westPostIndex;
            m_southPostIndex = southPostIndex;
        }

        public CacheID(@Nonnull RasterTerrainRegion region)
        {
            m_westPostIndex = region.getExtent().getWest();
            m_southPostIndex = region.getExtent().getSouth();
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof CacheID && equalsType((CacheID)other);
        }

        @Override
        public final boolean equalsType(@Nonnull CacheID other)
        {
            return m_southPostIndex == other.m_southPostIndex && m_westPostIndex == other.m_westPostIndex;
        }

        @Override
        public int hashCode()
        {
            return HashCode.combine(Integer.hashCode(m_westPostIndex), Integer.hashCode(m_southPostIndex));
        }

        /**
         * Indicates whether two values are considered equal.
         * @param left The value on the left of the equals operator.
         * @param right The value on the right of the equals operator.
         * @return true if left equals right; otherwise, false.
         */
        public static boolean equals(@Nonnull CacheID left, @Nonnull CacheID right)
        {
            return left.equalsType(right);
        }

        /**
         * Indicates whether two values are not considered equal.
         * @param left The value on the left of the not equal operator.
         * @param right The value on the right of the not equal operator.
         * @return true if left does not equals right; otherwise, false.
         */
        public static boolean notEquals(@Nonnull CacheID left, @Nonnull CacheID right)
        {
            return !left.equalsType(right);
        }

        private final int m_westPostIndex;
        private final int m_southPostIndex;
    }

    @Nonnull
    private final RasterTerrainProvider m_provider;
    @Nonnull
    private final Object m_regionsLockObject = new Object();
    private volatile PersistentDictionary<CacheID, RasterTerrainRegion> m_regions;
    /**
     * With the default of 250, a full tile spans 251 posts on each axis.
     */
    private int m_cacheTileSize = 250; // Size, in posts, of a single cache square
    private boolean m_canChangeTileSize = true;
    private RasterTerrainRegion m_lastUsedRegion;

}
