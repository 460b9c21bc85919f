/*
 * Holds a grid of terrain post heights in an int array indexed [longitude][latitude] and reports
 * its size at two bytes per post. Height reads return NaN for a post equal to the void value and
 * widen every other post to double. set and get store and return raw ints without any range or
 * void check.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArrayHelper;

import javax.annotation.Nonnull;

public class TerrainPostsUInt16 extends TerrainPosts {

    public TerrainPostsUInt16(
            final RasterTerrainProvider provider,
            @Nonnull final RasterTerrainIndexExtent indexExtent,
            final int voidValue) {
        super(provider, indexExtent);

        m_voidValue = voidValue;

        // Array dimensions come from the index extent: longitude post count first, latitude post
        // count second.
        Posts = new int[indexExtent.getLongitudePosts()][indexExtent.getLatitudePosts()];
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
        // Corner suffixes give longitude then latitude: 01 means longitudeIndex0 with
        // latitudeIndex1; each result goes into element 0 of its one-element array.
        cornerHeight00[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex0]);
        cornerHeight10[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex0]);
        cornerHeight11[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex1]);
        cornerHeight01[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex1]);
    }

    public final void set(final int longitudeIndex, final int latitudeIndex, final int post) {
        // No range check is made, so any int, including the void value, is stored as given.
        Posts[longitudeIndex][latitudeIndex] = post;
    }

    @SuppressWarnings("WeakerAccess")
    public final int get(final int longitudeIndex, final int latitudeIndex) {
        return Posts[longitudeIndex][latitudeIndex];
    }

    public final int getVoidValue() {
        return m_voidValue;
    }

    @Override
    public long getSize() {
        // Two bytes per post: a 100 by 50 grid reports 10000.
        return ArrayHelper.getMultidimensionalLongLength(Posts) * 2;
    }

    @Override
    @SuppressWarnings("JavaAbbreviationUsage")
    public double getPostHeight(final int longitudeIndex, final int latitudeIndex) {
        return voidToNaN(Posts[longitudeIndex][latitudeIndex]);
    }

    /**
     * The underlying no data value.
     */
    private final int m_voidValue;

    /**
     * If the specified element value is a no data value, then return double.NaN; otherwise return the value.
     *
     * @param element The element value.
     * @return double.NaN or the value.
     */
    private double voidToNaN(final int element) {
        // Exact int equality; with a void value of 65535, a stored 65535 reads as NaN and 65534
        // reads as 65534.0.
        return element == m_voidValue ? Double.NaN : element;
    }

    /**
     * Public and written directly by set; callers may also write it themselves, bypassing set.
     */
    @SuppressWarnings("JavaAbbreviationUsage")
    public int[][] Posts;
}
