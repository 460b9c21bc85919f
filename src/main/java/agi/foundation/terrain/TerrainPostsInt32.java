/*
 * Holds a grid of terrain post heights as 32-bit ints indexed [longitude][latitude], sized from
 * the index extent when constructed. Height reads (getPostHeight, getFourPostHeights) turn a
 * stored value equal to the void value into NaN and widen every other value to double. set and get
 * work on the raw ints with no void conversion, so a raw read can return the void value itself.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArrayHelper;

import javax.annotation.Nonnull;

public class TerrainPostsInt32 extends TerrainPosts {

    public TerrainPostsInt32(
            final RasterTerrainProvider provider,
            @Nonnull final RasterTerrainIndexExtent indexExtent,
            final int voidValue) {
        super(provider, indexExtent);

        m_voidValue = voidValue;

        // The first dimension is the longitude post count and the second the latitude post count,
        // so every index pair passed to the readers and set must be in those ranges or the array
        // access throws.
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
        // Corner suffixes give longitude then latitude: 10 means longitudeIndex1 with
        // latitudeIndex0. Each height goes into element 0 of a caller-supplied one-element array
        // used as an out-parameter.
        cornerHeight00[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex0]);
        cornerHeight10[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex0]);
        cornerHeight11[0] = voidToNaN(Posts[longitudeIndex1][latitudeIndex1]);
        cornerHeight01[0] = voidToNaN(Posts[longitudeIndex0][latitudeIndex1]);
    }

    public final void set(final int longitudeIndex, final int latitudeIndex, final int post) {

        Posts[longitudeIndex][latitudeIndex] = post;
    }

    @SuppressWarnings("WeakerAccess")
    public final int get(final int longitudeIndex, final int latitudeIndex) {
        return Posts[longitudeIndex][latitudeIndex];
    }

    @SuppressWarnings("WeakerAccess")
    public final int getVoidValue() {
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
     * If the specified element value is a void value, then return double.NaN; otherwise return the value.
     *
     * @param element The element value.
     * @return The height value.
     */
    private double voidToNaN(final int element) {
        // Void detection is exact int equality; with a void value of -32768, a stored -32768 reads
        // as NaN and -32767 reads as -32767.0.
        return element == m_voidValue ? Double.NaN : element;
    }

    /**
     * The field is public and written by set without any check, so storing the void value here
     * makes that post read back as NaN.
     */
    @SuppressWarnings("JavaAbbreviationUsage")
    public int[][] Posts;

    /**
     * The underlying no data value.
     */
    private final int m_voidValue;
}
