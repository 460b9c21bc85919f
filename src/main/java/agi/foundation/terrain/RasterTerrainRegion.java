/*
 * Represents one rectangle of raster post indices within a raster terrain cache, holding the posts
 * once they are loaded and an optional event to signal that load. Two regions are equal when they
 * use the same cache object and equal index extents, so a region can serve as a lookup key for the
 * cache.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ManualResetEvent;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Internal
public class RasterTerrainRegion extends TerrainRegion {

    @Deprecated
    @Internal
    public RasterTerrainRegion(@Nonnull RasterTerrainCache cache, @Nonnull RasterTerrainIndexExtent extent) {
        super(cache);
        m_extent = extent;
    }

    @Deprecated
    @Internal
    public RasterTerrainRegion(@Nonnull RasterTerrainCache cache, @Nonnull RasterTerrainIndexExtent extent, boolean isLockedInMemory) {
        this(cache, extent);
        setIsLockedInMemory(isLockedInMemory);
    }

    @Nonnull
    public final RasterTerrainIndexExtent getExtent() {
        return m_extent;
    }

    @Nonnull
    private RasterTerrainIndexExtent m_extent = new RasterTerrainIndexExtent();

    @Nullable
    public final TerrainPosts getPosts() {
        return m_posts;
    }

    public final void setPosts(@Nullable TerrainPosts value) {
        m_posts = value;
    }

    @Nullable
    private TerrainPosts m_posts;

    public long getSize() {
        // Before posts are assigned the region counts as zero bytes, so an unloaded region adds
        // nothing to the cache size.
        return m_posts == null ? 0 : m_posts.getSize();
    }

    @Deprecated
    @Internal
    public final ManualResetEvent getLoadedEvent() {
        return m_loadedEvent;
    }

    @Deprecated
    @Internal
    public final void setLoadedEvent(ManualResetEvent value) {
        m_loadedEvent = value;
    }

    private ManualResetEvent m_loadedEvent;

    @Deprecated
    @Internal
    public final void setLoadedEvent() {
        // The event is optional; with none assigned, this call does nothing.
        if (m_loadedEvent != null) {
            m_loadedEvent.set();
        }
    }

    @Override
    public boolean equalsType(TerrainRegion other) {
        RasterTerrainRegion region = other instanceof RasterTerrainRegion ? (RasterTerrainRegion) other : null;
        // The cache is compared by reference, not by value, so equal extents from two different
        // caches are different regions.
        return region != null && ObjectHelper.referenceEquals(getCache(), region.getCache()) && RasterTerrainIndexExtent.equals(m_extent, region.m_extent);
    }

    @Override
    public boolean equals(Object obj) {
        // Any non-region object becomes null here, which equalsType rejects.
        return this.equalsType(obj instanceof RasterTerrainRegion ? (RasterTerrainRegion) obj : null);
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares, so equal regions hash alike.
        return HashCode.combine(getCache().hashCode(), m_extent.hashCode());
    }
}
