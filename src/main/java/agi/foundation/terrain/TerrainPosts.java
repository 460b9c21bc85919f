package agi.foundation.terrain;

import agi.foundation.coordinates.CartographicExtent;

import javax.annotation.Nonnull;

/**
 * The posts of one index extent of a {@link RasterTerrainProvider}. Subclasses hold the heights,
 * indexed [longitude][latitude] from the extent's west and south post.
 */
public abstract class TerrainPosts
{
    protected TerrainPosts(RasterTerrainProvider provider, @Nonnull RasterTerrainIndexExtent indexExtent)
    {
        m_provider = provider;
        m_indexExtent = indexExtent;
    }

    public final RasterTerrainProvider getTerrainProvider()
    {
        return m_provider;
    }

    @Nonnull
    public final RasterTerrainIndexExtent getIndexExtent()
    {
        return m_indexExtent;
    }

    /**
     * Gets the extent the posts cover, in the provider's native units.
     */
    @Nonnull
    public final CartographicExtent getBoundingExtent()
    {
        return new CartographicExtent(indexToLongitude(0), indexToLatitude(0),
            indexToLongitude(m_indexExtent.getLongitudePosts() - 1), indexToLatitude(m_indexExtent.getLatitudePosts() - 1));
    }

    /**
     * Converts a longitude index local to these posts to native units.
     */
    public final double indexToLongitude(int index)
    {
        return m_provider.indexToLongitude(m_indexExtent.getWest() + index);
    }

    /**
     * Converts a latitude index local to these posts to native units.
     */
    public final double indexToLatitude(int index)
    {
        return m_provider.indexToLatitude(m_indexExtent.getSouth() + index);
    }

    /**
     * Finds the local indices of the cell holding a point in native units. A point outside the
     * posts gets the nearest cell.
     */
    public final void getFourSurroundingPosts(double longitude, double latitude, int[] west, int[] south, int[] east, int[] north)
    {
        west[0] = clamp(m_provider.longitudeToIndex(longitude) - m_indexExtent.getWest(), m_indexExtent.getLongitudePosts() - 2);
        south[0] = clamp(m_provider.latitudeToIndex(latitude) - m_indexExtent.getSouth(), m_indexExtent.getLatitudePosts() - 2);
        east[0] = west[0] + 1;
        north[0] = south[0] + 1;
    }

    private static int clamp(int index, int maximum)
    {
        return Math.max(0, Math.min(maximum, index));
    }

    /**
     * Gets the heights at four posts; the first digit of each name picks the longitude index and
     * the second the latitude index. A void post gives NaN.
     */
    public abstract void getFourPostHeights(int longitudeIndex0, int latitudeIndex0, int longitudeIndex1, int latitudeIndex1,
            double[] cornerHeight00, double[] cornerHeight10, double[] cornerHeight11, double[] cornerHeight01);

    /**
     * Gets the height at a post; a void post gives NaN.
     */
    public abstract double getPostHeight(int longitudeIndex, int latitudeIndex);

    /**
     * Gets the number of bytes the posts hold.
     */
    public abstract long getSize();

    private final RasterTerrainProvider m_provider;
    @Nonnull
    private final RasterTerrainIndexExtent m_indexExtent;
}
