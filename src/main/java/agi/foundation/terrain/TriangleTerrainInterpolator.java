/*
 * Computes terrain height and its first partial derivatives at a longitude and latitude from a
 * TerrainPosts grid. Each query finds the cell's four surrounding posts, converts the position
 * into fractional cell coordinates x (longitude) and y (latitude), picks one of the two triangles
 * made by the configured diagonal, and evaluates the plane through that triangle's three corner
 * heights. Corner suffixes give longitude then latitude, so h10 is at longitudeIndex1,
 * latitudeIndex0. Height clamps x and y to [0, 1] but the partials do not, and second partials are
 * always zero because the surface is planar within each triangle.
 */
package agi.foundation.terrain;

import agi.foundation.compatibility.ArgumentNullException;

import javax.annotation.Nonnull;

/**
 * Interpolator that uses diagonals to form two triangles, within which linear interpolation is done.
 * <em>
 * Note: Immutable; Thread Safe
 * </em>
 */
public class TriangleTerrainInterpolator extends RasterTerrainInterpolator {

    /**
     * Initializes a new instance, using a diagonal from the  {@link RasterTerrainGridCellDiagonal#NORTHWEST_TO_SOUTHEAST_CORNER}.
     */
    public TriangleTerrainInterpolator() {
        // With no argument, the northwest-to-southeast diagonal is used.
        this(RasterTerrainGridCellDiagonal.NORTHWEST_TO_SOUTHEAST_CORNER);
    }

    /**
     * Constructs a new instance using the specified  {@link RasterTerrainGridCellDiagonal}.
     *
     * @param rasterTerrainGridCellDiagonal The grid cell diagonal to use for the two triangles.
     */
    public TriangleTerrainInterpolator(@Nonnull final RasterTerrainGridCellDiagonal rasterTerrainGridCellDiagonal) {

        m_rasterTerrainGridCellDiagonal = rasterTerrainGridCellDiagonal;
    }

    @SuppressWarnings("JavaAbbreviationUsage")
    @Override
    public double interpolateHeight(final TerrainPosts data, final double longitude, final double latitude) {
        // An explicit check throws ArgumentNullException naming the argument rather than failing
        // later with a NullPointerException.
        if (data == null) {
            throw new ArgumentNullException("data");
        }

        // Determine the four nearest surrounding post indexes in both the longitude and latitude dimensions.
        final int[] longitudeIndex0Out = {0};
        // One-element arrays serve as out-parameters for getFourSurroundingPosts, which fills
        // element 0 of each.
        final int[] latitudeIndex0Out = {0};
        final int[] longitudeIndex1Out = {0};
        final int[] latitudeIndex1Out = {0};

        data.getFourSurroundingPosts(longitude, latitude, longitudeIndex0Out,
                latitudeIndex0Out, longitudeIndex1Out,
                latitudeIndex1Out);

        final int latitudeIndex1 = latitudeIndex1Out[0];
        final int longitudeIndex1 = longitudeIndex1Out[0];
        final int latitudeIndex0 = latitudeIndex0Out[0];
        final int longitudeIndex0 = longitudeIndex0Out[0];

        // Get the longitude and latitude of the origin post.
        final double longitudeOrigin = data.indexToLongitude(longitudeIndex0);
        final double latitudeOrigin = data.indexToLatitude(latitudeIndex0);

        // Fractional position within the cell: with origin longitude 10.0, spacing 0.5 and
        // longitude 10.2, x is 0.4.
        final double x =
                (longitude - longitudeOrigin) / data.getTerrainProvider().getDeltaLongitudeNativeUnits();
        final double y =
                (latitude - latitudeOrigin) / data.getTerrainProvider().getDeltaLatitudeNativeUnits();

        // Clamping to [0, 1] keeps the result inside the cell's triangles: -0.1 becomes 0 and 1.3
        // becomes 1, so the height never extrapolates beyond the corner posts.
        final double x0 = x < 0.0 ? 0.0 : x;
        final double y0 = y < 0.0 ? 0.0 : y;

        final double x1 = x0 > 1.0 ? 1.0 : x0;
        final double y1 = y0 > 1.0 ? 1.0 : y0;

        double height;

        double[] cornerHeight00 = {0.0};
        double[] cornerHeight10 = {0.0};
        double[] cornerHeight11 = {0.0};
        double[] cornerHeight01 = {0.0};
        // A void post yields a NaN corner, and since NaN spreads through arithmetic, the result is
        // NaN only when that corner is in the chosen triangle.
        data.getFourPostHeights(longitudeIndex0, latitudeIndex0, longitudeIndex1, latitudeIndex1,
                cornerHeight00, cornerHeight10,
                cornerHeight11, cornerHeight01);

        final double h01 = cornerHeight01[0];
        final double h11 = cornerHeight11[0];
        final double h10 = cornerHeight10[0];
        final double h00 = cornerHeight00[0];

        // For the \ split, y < 1 - x is the half holding corner 00; with h00 100, h10 110, h01
        // 120, x 0.2 and y 0.3 the height is 100 + 2 + 6 = 108. Points on the diagonal go to the
        // second triangle, and both planes give the same value along that edge.
        if (m_rasterTerrainGridCellDiagonal == RasterTerrainGridCellDiagonal.NORTHWEST_TO_SOUTHEAST_CORNER) {
            // \ diagonal
            if (y1 < (1.0 - x1)) {
                // triangle 00-10-01
                height = h00 + x1 * (h10 - h00) + y1 * (h01 - h00);
            } else {
                // triangle 10-11-01
                height = h10 + (1.0 - x1) * (h01 - h11) + y1 * (h11 - h10);
            }
        } else // / diagonal
        {
            // For the / split, y < x is the half holding corner 10; each formula returns the exact
            // corner height at each of its triangle's three corners.
            if (y1 < x1) {
                // triangle 00-10-11
                height = h00 + x1 * (h10 - h00) + y1 * (h11 - h10);
            } else {
                // triangle 00-11-01
                height = h00 + x1 * (h11 - h01) + y1 * (h01 - h00);
            }

        }

        return height;
    }

    @Nonnull
    @Override
    public FirstPartialsOfHeight interpolateFirstPartials(final TerrainPosts data, final double longitude,
                                                          final double latitude) {
        if (data == null) {
            throw new ArgumentNullException("data");
        }

        // Determine the four nearest surrounding posts in both the longitude and latitude dimensions.
        final int[] longitudeIndex0Out = {0};
        final int[] latitudeIndex0Out = {0};
        final int[] longitudeIndex1Out = {0};
        final int[] latitudeIndex1Out = {0};

        data.getFourSurroundingPosts(longitude, latitude, longitudeIndex0Out,
                latitudeIndex0Out, longitudeIndex1Out,
                latitudeIndex1Out);

        final int latitudeIndex1 = latitudeIndex1Out[0];
        final int longitudeIndex1 = longitudeIndex1Out[0];
        final int latitudeIndex0 = latitudeIndex0Out[0];
        final int longitudeIndex0 = longitudeIndex0Out[0];

        final double longitudeOrigin = data.indexToLongitude(longitudeIndex0);
        final double latitudeOrigin = data.indexToLatitude(latitudeIndex0);

        // The inverse spacings turn per-cell differences into per-native-unit slopes and also give
        // x and y below.
        final double dhorizdx = 1.0 / data.getTerrainProvider().getDeltaLongitudeNativeUnits(); // inverse post spacing in the longitude direction
        final double dhorizdy = 1.0 / data.getTerrainProvider().getDeltaLatitudeNativeUnits(); // inverse post spacing in the latitude direction

        // x and y are not clamped here, so a point outside the cell still picks a triangle by the
        // same inequality as the height.
        final double x = (longitude - longitudeOrigin) * dhorizdx;
        final double y = (latitude - latitudeOrigin) * dhorizdy;

        double[] cornerHeight00 = {0.0};
        double[] cornerHeight10 = {0.0};
        double[] cornerHeight11 = {0.0};
        double[] cornerHeight01 = {0.0};
        data.getFourPostHeights(longitudeIndex0, latitudeIndex0, longitudeIndex1, latitudeIndex1,
                cornerHeight00, cornerHeight10,
                cornerHeight11, cornerHeight01);

        final double h01 = cornerHeight01[0];
        final double h11 = cornerHeight11[0];
        final double h10 = cornerHeight10[0];
        final double h00 = cornerHeight00[0];

        double dhdx;
        double dhdy;

        if (m_rasterTerrainGridCellDiagonal == RasterTerrainGridCellDiagonal.NORTHWEST_TO_SOUTHEAST_CORNER) {
            // \ diagonal
            if (y < (1.0 - x)) {
                // triangle 00-10-01
                dhdx = h10 - h00;
                // In this triangle the plane's slopes are the differences along its two edges from
                // corner 00.
                dhdy = h01 - h00;
            } else {
                // triangle 10-11-01
                dhdx = h11 - h01;
                // These are the x and y slopes of the plane through 10, 11 and 01, matching the
                // height formula for that triangle.
                dhdy = h11 - h10;
            }
        } else {
            // / diagonal
            if (y < x) {
                // triangle 00-10-11
                dhdx = h10 - h00;
                dhdy = h11 - h10;
            } else {
                // triangle 00-11-01
                dhdx = h11 - h01;
                dhdy = h01 - h00;
            }
        }

        // Scales per-cell slopes to per-unit slopes: a 10 m rise across a cell with spacing 0.5
        // gives 20 per unit.
        return new FirstPartialsOfHeight(dhdx * dhorizdx, dhdy * dhorizdy);
    }

    @Nonnull
    @Override
    public SecondPartialsOfHeight interpolateSecondPartials(
            final TerrainPosts data,
            final double longitude,
            final double latitude) {
        // The arguments are ignored; a planar triangle has zero second derivatives everywhere.
        return SecondPartialsOfHeight.getZero();
    }

    /**
     * Chooses the triangle split used by both interpolate methods; any value other than
     * NORTHWEST_TO_SOUTHEAST_CORNER takes the / diagonal branches.
     */
    @Nonnull
    private RasterTerrainGridCellDiagonal m_rasterTerrainGridCellDiagonal = RasterTerrainGridCellDiagonal.getDefault();

}
