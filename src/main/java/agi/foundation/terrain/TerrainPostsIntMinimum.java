/*
 * Stores terrain post heights in the smallest of two grids, starting with 16-bit shorts and
 * promoting the whole grid to 32-bit ints the first time set receives a value outside the short
 * range. After construction exactly one of m_posts16 and m_posts32 is non-null: the short grid
 * before promotion, the int grid after it. Every reader checks m_posts32 first and falls back to
 * m_posts16, and height reads map the void value to NaN. Promotion happens only in set and only in
 * one direction; nothing switches back to 16-bit storage.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArrayHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class to contain the minimum int size needed for TerrainPosts.
 * Starts with 16-bit storage, and switches to 32-bit storage if a value won't fit in 16 bits.
 */
public class TerrainPostsIntMinimum extends TerrainPosts {

    public TerrainPostsIntMinimum(
        final RasterTerrainProvider provider,
        @Nonnull final RasterTerrainIndexExtent indexExtent,
        final int voidValue) {
        super(provider, indexExtent);

        m_voidValue = voidValue;

        // We always start with 16-bit storage
        m_posts16 = new short[indexExtent.getLongitudePosts()][indexExtent.getLatitudePosts()];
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
        // The field is read once into a local so the null test and the four reads all use the same
        // array.
        final int[][] posts32 = m_posts32;
        if (posts32 != null) {
            cornerHeight00[0] = voidToNaN(posts32[longitudeIndex0][latitudeIndex0]);
            cornerHeight10[0] = voidToNaN(posts32[longitudeIndex1][latitudeIndex0]);
            cornerHeight11[0] = voidToNaN(posts32[longitudeIndex1][latitudeIndex1]);
            cornerHeight01[0] = voidToNaN(posts32[longitudeIndex0][latitudeIndex1]);
        } else {
            // The assert relies on the invariant that the short grid exists whenever the int grid
            // does not; it is only evaluated when assertions are enabled.
            assert m_posts16 != null : "posts16 != null";

            // Each short is widened to int with its sign kept before the void comparison, so a
            // short -32768 matches an int void value of -32768.
            cornerHeight00[0] = voidToNaN(m_posts16[longitudeIndex0][latitudeIndex0]);
            cornerHeight10[0] = voidToNaN(m_posts16[longitudeIndex1][latitudeIndex0]);
            cornerHeight11[0] = voidToNaN(m_posts16[longitudeIndex1][latitudeIndex1]);
            cornerHeight01[0] = voidToNaN(m_posts16[longitudeIndex0][latitudeIndex1]);
        }
    }

    public final void set(final int longitudeIndex, final int latitudeIndex, final int post) {
        final int[][] posts32 = m_posts32;
        if (posts32 != null) {
            posts32[longitudeIndex][latitudeIndex] = post;
        } else {
            assert m_posts16 != null : "posts16 != null";

            // Values from -32768 to 32767 fit the short grid; 40000 or -40000 falls to the
            // promotion branch.
            if (post >= Short.MIN_VALUE && post <= Short.MAX_VALUE) {
                m_posts16[longitudeIndex][latitudeIndex] = (short) post;
            } else {
                // The int grid takes its dimensions from the same index extent the constructor
                // used, so it matches the short grid exactly.
                final int length0 = getIndexExtent().getLongitudePosts();
                final int length1 = getIndexExtent().getLatitudePosts();

                m_posts32 = new int[length0][length1];

                final int[][] posts32It = m_posts32;

                // Copies every existing post, sign-extended, so values already set survive
                // promotion.
                for (int i = 0; i < length0; ++i) {
                    for (int j = 0; j < length1; ++j) {
                        posts32It[i][j] = m_posts16[i][j];
                    }
                }

                // Clearing the short grid keeps only one non-null array, which every reader's null
                // check depends on.
                m_posts16 = null;

                // The new value is written after the copy loop; written before it, the loop would
                // overwrite it with the old short.
                posts32It[longitudeIndex][latitudeIndex] = post;
            }
        }
    }

    public final int get(final int longitudeIndex, final int latitudeIndex) {
        final int[][] posts32 = m_posts32;
        if (posts32 != null) {
            return posts32[longitudeIndex][latitudeIndex];
        }

        assert m_posts16 != null : "posts16 != null";
        // The short is widened to int, so the result matches what was passed to set.
        return m_posts16[longitudeIndex][latitudeIndex];

    }

    public final int getVoidValue() {
        return m_voidValue;
    }

    @Override
    public long getSize() {
        final int[][] posts32 = m_posts32;
        if (posts32 != null) {
            // Four bytes per post after promotion: a 100 by 50 grid reports 20000.
            return ArrayHelper.getMultidimensionalLongLength(posts32) * 4;
        }
        assert m_posts16 != null : "posts16 != null";

        // Two bytes per post before promotion: the same 100 by 50 grid reports 10000.
        return ArrayHelper.getMultidimensionalLongLength(m_posts16) * 2;
    }

    @Override
    @SuppressWarnings("JavaAbbreviationUsage")
    public double getPostHeight(final int longitudeIndex, final int latitudeIndex) {
        // The post is read as an int from whichever grid is active, so the void conversion below
        // is written once.
        final int post;

        final int[][] posts32 = m_posts32;
        if (posts32 != null) {
            post = posts32[longitudeIndex][latitudeIndex];
        } else {
            assert m_posts16 != null : "posts16 != null";

            post = m_posts16[longitudeIndex][latitudeIndex];
        }

        return voidToNaN(post);
    }

    /**
     * The underlying no data value.
     */
    private final int m_voidValue;

    /**
     * 16-bit heights.
     */
    @Nullable
    private short[][] m_posts16;


    /**
     * Stays null until the first out-of-range value reaches set.
     */
    @SuppressWarnings("JavaAbbreviationUsage")
    /**
     * 32-bit heights.
     */
    @Nullable
    private int[][] m_posts32;

    /**
     * If the specified element value is a void value, then return double.NaN; otherwise return the value.
     *
     * @param element The element value.
     * @return The height value.
     */
    private double voidToNaN(final int element) {
        // Exact int equality against the void value; every other value is returned as its double.
        return element == m_voidValue ? Double.NaN : element;
    }
}
