/*
 * Holds a grid of terrain post heights in a long array indexed [longitude][latitude], with a long
 * void value, and reports its size at four bytes per post. Height reads return NaN for a post
 * equal to the void value and convert every other post to double. set and get pass raw longs
 * through without any range check.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArrayHelper;

import javax.annotation.Nonnull;

public class TerrainPostsUInt32 extends TerrainPosts {

    public TerrainPostsUInt32(
            final RasterTerrainProvider provider,
            @Nonnull final RasterTerrainIndexExtent indexExtent,
            final long voidValue) {
        super(provider, indexExtent);

        m_voidValue = voidValue;

        // Longitude post count is the first dimension and latitude post count the second, both
        // taken from the index extent.
        Posts = new long[indexExtent.getLongitudePosts()][indexExtent.getLatitudePosts()];
    }

    @Override
    @SuppressWarnings("JavaAbbreviationUsage")
    public void getFourPostHeights(
            final int longitudeIndex0,
            final int latitudeIndex0,
            final int longitudeIndex1,
            final int latitudeIndex1,
            @Nonnull final double[] cornerHeight00,
            @Nonnull final double[] cornerHeight10,
            @Nonnull final double[] cornerHeight11,
            @Nonnull final double[] cornerHeight01) {
        // Corner suffixes give longitude then latitude; each height goes into element 0 of its
        // caller-supplied one-element array.
        cornerHeight00[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex0]);
        cornerHeight10[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex0]);
        cornerHeight11[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex1]);
        cornerHeight01[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex1]);
    }

    public final void set(final int longitudeIndex, final int latitudeIndex, final long post) {
        // Any long is stored as given; the four-byte figure in getSize is not enforced here.
        Posts[longitudeIndex][latitudeIndex] = post;
    }

    @SuppressWarnings("WeakerAccess")
    public final long get(final int longitudeIndex, final int latitudeIndex) {
        return Posts[longitudeIndex][latitudeIndex];
    }

    @SuppressWarnings("WeakerAccess")
    public final long getVoidValue() {
        return m_voidValue;
    }

    @Override
    public long getSize() {
        // Four bytes per post: a 100 by 50 grid reports 20000.
        return ArrayHelper.getMultidimensionalLongLength(Posts) * 4;
    }

    @Override
    @SuppressWarnings("JavaAbbreviationUsage")
    public double getPostHeight(final int longitudeIndex, final int latitudeIndex) {
        return voidToNaN(Posts[longitudeIndex][latitudeIndex]);
    }

    /**
     * The underlying no data value.
     */
    private final long m_voidValue;

    /**
     * If the specified element value is a void value, then return double.NaN; otherwise return the value.
     *
     * @param element The element value.
     * @return double.NaN or the value.
     */
    private double voidToNaN(final long element) {
        // Exact long equality; a long converts to double exactly only up to 2^53 in magnitude,
        // which covers every value from 0 to 4294967295.
        return element == m_voidValue ? Double.NaN : element;
    }

    @SuppressWarnings("JavaAbbreviationUsage")
    public long[][] Posts;
}
