package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.coordinates.CartographicExtent;

import javax.annotation.Nonnull;

/**
 * An abstract definition of a terrain provider that reads post-oriented (non-tiled) terrain (height) data.
 */
public abstract class RasterTerrainProvider extends TerrainProvider {

    /**
     * Initializes a new instance of the RasterTerrainProvider class.
     */
    protected RasterTerrainProvider() {
        // Every provider belongs to a cache group; this overload uses the shared default group.
        this(TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes a new instance of the RasterTerrainProvider class.
     *
     * @param cacheGroup The cacheGroup to which the new {@link agi.foundation.terrain.RasterTerrainProvider} should belong. <see cref="TerrainCacheGroup.Default"/> may be used.
     */
    protected RasterTerrainProvider(@Nonnull TerrainCacheGroup cacheGroup) {
        if (cacheGroup == null) {
            throw new ArgumentNullException("cacheGroup");
        }

        // The license is validated before the cache is created or registered, so a failed check
        // leaves the cache group untouched.
        ComponentLibrary.getTerrainReaders().validateLicense();

        // Bilinear interpolation is the default. setDefaultInterpolator replaces it for the
        // overloads that take no interpolator argument.
        m_interpolator = new BilinearTerrainInterpolator();
        // The cache receives this provider before the subclass constructor has run. Spacing, post
        // counts and offsets are therefore still zero here, and must be set before the first
        // height or partials query.
        m_cache = new RasterTerrainCache(this);
        // Registration happens at construction, so the group holds the cache from here on.
        cacheGroup.addCache(m_cache);
    }

    /**
     * Gets the terrain cache to which the provider submits its requests.
     *
     * @return A reference to the terrain cache this provider uses.
     */
    @Nonnull
    public final RasterTerrainCache getCache() {
        return m_cache;
    }

    @Nonnull
    private final RasterTerrainCache m_cache;

    /**
     * Gets the default interpolator that will be used for this {@link agi.foundation.terrain.RasterTerrainProvider}'s <see cref="GetHeight(double,double)"/> and
     * <see cref="GetFirstPartials(double,double)"/> methods.
     *
     * @return The default interpolator.  The default is a {@link agi.foundation.terrain.BilinearTerrainInterpolator}.
     */
    public final RasterTerrainInterpolator getDefaultInterpolator() {
        return m_interpolator;
    }

    /**
     * Sets the default interpolator that will be used for this {@link agi.foundation.terrain.RasterTerrainProvider}'s <see cref="GetHeight(double,double)"/> and
     * <see cref="GetFirstPartials(double,double)"/> methods.
     *
     * @param value The default interpolator.  The default is a {@link agi.foundation.terrain.BilinearTerrainInterpolator}.
     */
    public final void setDefaultInterpolator(RasterTerrainInterpolator value) {
        // The value is stored as given and read on every default-interpolator call, so a change
        // affects only later queries.
        m_interpolator = value;
    }

    private RasterTerrainInterpolator m_interpolator;

    /**
     * Compute the minimum of the longitude and latitude spacing of the provider.
     */
    @Override
    public double getMinimumSampleSpacing() {
        // Uses the non-native spacings, not the native-unit ones. Example: a latitude spacing of
        // 0.0005 and a longitude spacing of 0.001 give 0.0005.
        return Math.min(getDeltaLatitude(), getDeltaLongitude());
    }

    /**
     * Gets the surface height at the specified location using the default interpolator.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @return The height, in meters, if available; {@link Double#NaN} if the height is not available.
     */
    @Override
    public double getHeight(double longitude, double latitude) {
        return getHeight(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Gets the surface height at the specified location using the specified interpolator.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @param interpolator The interpolator to use.
     * @return The height, in meters, if available; {@link Double#NaN} if the height is not available.
     */
    public final double getHeight(double longitude, double latitude, RasterTerrainInterpolator interpolator) {
        // The range test runs in radians against getBoundingExtent, before any unit conversion.
        // Outside that extent the height is NaN, not an exception.
        if (!getBoundingExtent().isInsideExtent(longitude, latitude)) {
            return Double.NaN;
        }

        // Scale from radians to the native units of the model.
        double longitudeNative = longitude * getRadiansToNative();
        double latitudeNative = latitude * getRadiansToNative();

        // Clamp to the extent to avoid wacking posts just outside.
        longitudeNative = Math.max(getBoundingExtentNativeUnits().getWestLongitude(), longitudeNative);
        longitudeNative = Math.min(getBoundingExtentNativeUnits().getEastLongitude(), longitudeNative);

        latitudeNative = Math.max(getBoundingExtentNativeUnits().getSouthLatitude(), latitudeNative);
        latitudeNative = Math.min(getBoundingExtentNativeUnits().getNorthLatitude(), latitudeNative);

        // A NaN from the interpolator stays NaN after the multiplication below, so an unavailable
        // height passes through. Example: a native height of 200 with a native-to-meters factor of
        // 0.5 gives 100 m.
        double height = getHeightNativeUnits(longitudeNative, latitudeNative, interpolator);

        // Scale from the native units of the model to meters.
        return height * getNativeToMeters();
    }

    /**
     * Gets the surface height at the specified location using the default interpolator. The point is specified in native model units (typically degrees or radians).
     *
     * @param longitude The longitude, in native model units.
     * @param latitude The latitude, in native model units.
     * @return The height, in native units, if available; {@link Double#NaN} if the height is not available.
     */
    public double getHeightNativeUnits(double longitude, double latitude) {
        return getHeightNativeUnits(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Gets the surface height at the specified location using the specified interpolator. The point is specified in native model units (typically degrees or radians).
     *
     * @param longitude The longitude, in native model units.
     * @param latitude The latitude, in native model units.
     * @param interpolator The interpolator to use.
     * @return The height, in native units, if available; {@link Double#NaN} if the height is not available.
     */
    public final double getHeightNativeUnits(double longitude, double latitude, RasterTerrainInterpolator interpolator) {
        // The range test sees the coordinates before processCoordinates runs, so normalization
        // cannot bring an outside point back in.
        if (!getBoundingExtentNativeUnits().isInsideExtent(longitude, latitude)) {
            return Double.NaN;
        }

        // processCoordinates works on arrays in place, so the scalar pair is wrapped in
        // one-element arrays and read back afterwards. Without the flag the hook is never called
        // and the raw coordinates are used.
        if (m_needsSpecialCoordinateProcessing) {
            double[] longitudeArray = new double[] { longitude };
            double[] latitudeArray = new double[] { latitude };

            processCoordinates(longitudeArray, latitudeArray);

            latitude = latitudeArray[0];
            longitude = longitudeArray[0];
        }

        // The cache lookup and the interpolator receive the same processed pair. Passing the raw
        // pair to either one would mismatch the posts and the point.
        TerrainPosts posts = m_cache.getPosts(longitude, latitude);
        return interpolator.interpolateHeight(posts, longitude, latitude);
    }

    /**
     * Gets a method that applies any necessary processing to latitudes and longitudes, typically for normalization purposes.
     *
     * @param longitudes The longitudes to process.
     * @param latitudes The latitudes to process. Has same length as longitudes parameter.
     */
    protected void processCoordinates(@Nonnull double[] longitudes, @Nonnull double[] latitudes) {}

    /**
     * Defaults to false. A subclass that overrides processCoordinates must also call
     * setNeedsSpecialCoordinateProcessing(true), or its override is never reached.
     */
    private boolean m_needsSpecialCoordinateProcessing;

    /**
     * Gets the surface height at the specified location relative to the provider's terrain shape.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @param interpolator The interpolator to use.
     * @return The height, in meters relative to the provider's terrain shape, if available; {@link Double#NaN} if the height is not available.
     */
    public final double getHeightRelativeToShape(double longitude, double latitude, RasterTerrainInterpolator interpolator) {
        // Adds to this provider's height the height of each reference surface down the chain, for
        // as long as the current provider's height reference is REFERENCE_SURFACE. Example: 120 m
        // over the first surface plus 30 m for that surface over the next gives 150 m. If any
        // surface returns NaN, the sum becomes NaN.
        double height = getHeight(longitude, latitude, interpolator);
        // A NaN here is returned at once without walking the chain.
        if (!Double.isNaN(height)) {
            TerrainProvider interrogatedProvider = this;

            while (interrogatedProvider.getHeightReference() == HeightReference.REFERENCE_SURFACE) {
                interrogatedProvider = interrogatedProvider.getReferenceSurface();

                // Shapes and fixed frames are compared by reference identity, so distinct but
                // equal objects also cause an IllegalStateException.
                if (!ObjectHelper.referenceEquals(interrogatedProvider.getShape(), getShape())
                        || !ObjectHelper.referenceEquals(interrogatedProvider.getShapeFixedFrame(), getShapeFixedFrame())) {
                    throw new IllegalStateException(Localization.getGetHeightRelativeToShapeProvidersMustHaveSameProperties());
                }

                // Raster surfaces are sampled with the caller's interpolator; other providers use
                // their own getHeight.
                RasterTerrainProvider rasterProvider = interrogatedProvider instanceof RasterTerrainProvider ? (RasterTerrainProvider) interrogatedProvider
                        : null;
                double height2 = rasterProvider != null ? rasterProvider.getHeight(longitude, latitude, interpolator) : interrogatedProvider.getHeight(longitude,
                        latitude);
                height += height2;
            }
        }
        return height;
    }

    /**
     * Gets the first partial derivatives of the height with respect to longitude and latitude, in meters per radian, at the specified location.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @return The first partial derivatives of the height with respect to longitude and latitude, in meters per radian, at the specified location.
     */
    @Nonnull
    @Override
    public FirstPartialsOfHeight getFirstPartials(double longitude, double latitude) {
        return getFirstPartials(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Gets the first partial derivatives of the height with respect to longitude and latitude, in meters per radian, at the specified location.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @param interpolator The interpolator to use.
     * @return The first partial derivatives of the height with respect to longitude and latitude, in meters per radian, at the specified location.
     */
    @Nonnull
    public final FirstPartialsOfHeight getFirstPartials(double longitude, double latitude, RasterTerrainInterpolator interpolator) {
        // Scale from radians to the native units of the model.
        double longitudeNative = longitude * getRadiansToNative();
        double latitudeNative = latitude * getRadiansToNative();

        // The test runs on the converted native coordinates, without clamping. Outside the native
        // extent the result is the undefined partials value, not NaN components or an exception.
        if (!getBoundingExtentNativeUnits().isInsideExtent(longitudeNative, latitudeNative)) {
            return FirstPartialsOfHeight.getUndefined();
        }

        // Same single-element array wrapping as in getHeightNativeUnits.
        if (m_needsSpecialCoordinateProcessing) {
            double[] longitudeArray = new double[] { longitudeNative };
            double[] latitudeArray = new double[] { latitudeNative };

            processCoordinates(longitudeArray, latitudeArray);

            latitudeNative = latitudeArray[0];
            longitudeNative = longitudeArray[0];
        }

        TerrainPosts posts = m_cache.getPosts(longitudeNative, latitudeNative);
        FirstPartialsOfHeight partials = interpolator.interpolateFirstPartials(posts, longitudeNative, latitudeNative);

        // Invert the scaling from meters to the native units of the model. Note that we want partial derivatives with respect to radians, so
        // the inversion of RadiansToNative goes away: (1 / NativeToRadians) = RadiansToNative).
        double longitudePartial = partials.getLongitudePartial();
        double latitudePartial = partials.getLatitudePartial();

        // Example with native degrees and heights already in meters: the factor is 1 × 57.2958
        // degrees per radian, so a slope of 2 m per degree becomes about 114.6 m per radian. The
        // factors come from the provider that owns the posts.
        double factor = posts.getTerrainProvider().getNativeToMeters() * posts.getTerrainProvider().getRadiansToNative();
        longitudePartial *= factor;
        latitudePartial *= factor;
        return new FirstPartialsOfHeight(longitudePartial, latitudePartial);
    }

    /**
     * Gets the second partial derivatives of the height with respect to longitude and latitude, in meters per radian^2, at the specified location.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @return The second partial derivatives of the height with respect to longitude and latitude, in meters per radian^2, at the specified location.
     */
    @Nonnull
    @Override
    public SecondPartialsOfHeight getSecondPartials(double longitude, double latitude) {
        return getSecondPartials(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Gets the second partial derivatives of the height with respect to longitude and latitude, in meters per radian^2, at the specified location.
     *
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     * @param interpolator The interpolator to use.
     * @return The second partial derivatives of the height with respect to longitude and latitude, in meters per radian^2, at the specified location.
     */
    @Nonnull
    public final SecondPartialsOfHeight getSecondPartials(double longitude, double latitude, RasterTerrainInterpolator interpolator) {
        // Scale from radians to the native units of the model.
        double longitudeNative = longitude * getRadiansToNative();
        double latitudeNative = latitude * getRadiansToNative();

        if (!getBoundingExtentNativeUnits().isInsideExtent(longitudeNative, latitudeNative)) {
            return SecondPartialsOfHeight.getUndefined();
        }

        // Same single-element array wrapping as in getHeightNativeUnits.
        if (m_needsSpecialCoordinateProcessing) {
            double[] longitudeArray = new double[] { longitudeNative };
            double[] latitudeArray = new double[] { latitudeNative };

            processCoordinates(longitudeArray, latitudeArray);

            latitudeNative = latitudeArray[0];
            longitudeNative = longitudeArray[0];
        }

        TerrainPosts posts = m_cache.getPosts(longitudeNative, latitudeNative);
        SecondPartialsOfHeight partials = interpolator.interpolateSecondPartials(posts, longitudeNative, latitudeNative);

        // Invert the scaling from meters to the native units of the model. Note that we want partial derivatives with respect to radians, so
        // the inversion of RadiansToNative goes away: (1 / NativeToRadians) = RadiansToNative).
        double factor = posts.getTerrainProvider().getNativeToMeters() * posts.getTerrainProvider().getRadiansToNative()
                * posts.getTerrainProvider().getRadiansToNative();
        // RadiansToNative appears twice because each second derivative is taken per angle twice.
        // The mixed partial has one longitude factor and one latitude factor, so it scales the
        // same way. Example in degrees: 57.2958² ≈ 3282.8, so 0.001 m per degree² becomes about
        // 3.28 m per radian².
        double longitudePartial = partials.getLongitudeLongitudePartial() * factor;
        double longitudeLatitudePartial = partials.getLongitudeLatitudeMixedPartial() * factor;
        double latitudePartial = partials.getLatitudeLatitudePartial() * factor;
        // The constructor takes longitude-longitude, then latitude-latitude, then mixed, which
        // differs from the order computed above. Swapping these arguments would silently exchange
        // the mixed and latitude terms.
        return new SecondPartialsOfHeight(longitudePartial, latitudePartial, longitudeLatitudePartial);
    }

    /**
     * Gets the angle difference in longitude between grid posts.
     */
    public final double getDeltaLongitude() {
        return m_deltaLongitude;
    }

    /**
     * Sets the angle difference in longitude between grid posts.
     *
     * @param value The angle difference in longitude between grid posts.
     */
    protected final void setDeltaLongitude(double value) {
        // Set independently of the native-unit spacing; nothing here keeps the two in step.
        // getMinimumSampleSpacing reads this value, while the index conversions read the native
        // one.
        m_deltaLongitude = value;
    }

    private double m_deltaLongitude;

    /**
     * Gets the angle difference in longitude, in native units, between grid posts.
     */
    public final double getDeltaLongitudeNativeUnits() {
        return m_deltaLongitudeNativeUnits;
    }

    /**
     * Sets the angle difference in longitude, in native units, between grid posts.
     *
     * @param value The angle difference in longitude, in native units, between grid posts.
     */
    protected final void setDeltaLongitudeNativeUnits(double value) {
        // Divisor in longitudeToIndex and cartographicExtentToIndexExtent. A zero spacing divides
        // to infinity or NaN, which the int cast turns into Integer.MAX_VALUE, Integer.MIN_VALUE
        // or 0.
        m_deltaLongitudeNativeUnits = value;
    }

    private double m_deltaLongitudeNativeUnits;

    /**
     * Gets the angle difference in latitude between grid posts.
     */
    public final double getDeltaLatitude() {
        return m_deltaLatitude;
    }

    /**
     * Sets the angle difference in latitude between grid posts.
     *
     * @param value The angle difference in latitude between grid posts.
     */
    protected final void setDeltaLatitude(double value) {
        m_deltaLatitude = value;
    }

    private double m_deltaLatitude;

    /**
     * Gets the angle difference in latitude, in native units, between grid posts.
     */
    public final double getDeltaLatitudeNativeUnits() {
        return m_deltaLatitudeNativeUnits;
    }

    /**
     * Sets the angle difference in latitude, in native units, between grid posts.
     *
     * @param value The angle difference in latitude, in native units, between grid posts.
     */
    protected final void setDeltaLatitudeNativeUnits(double value) {
        // Divisor for every latitude index conversion; the same zero-spacing rule applies as for
        // longitude.
        m_deltaLatitudeNativeUnits = value;
    }

    private double m_deltaLatitudeNativeUnits;

    /**
     * Gets the number of longitude posts per tile.
     */
    public final int getLongitudePosts() {
        return m_longitudePosts;
    }

    /**
     * Sets the number of longitude posts per tile.
     *
     * @param value The number of longitude posts per tile.
     */
    protected final void setLongitudePosts(int value) {
        // cartographicExtentToIndexExtent clamps eastern indices to this count minus one, the last
        // valid longitude index.
        m_longitudePosts = value;
    }

    private int m_longitudePosts;

    /**
     * Gets the number of latitude posts per tile.
     */
    public final int getLatitudePosts() {
        return m_latitudePosts;
    }

    /**
     * Sets the number of latitude posts per tile.
     *
     * @param value The number of latitude posts per tile.
     */
    protected final void setLatitudePosts(int value) {
        // cartographicExtentToIndexExtent clamps northern indices to this count minus one, the
        // last valid latitude index.
        m_latitudePosts = value;
    }

    private int m_latitudePosts;

    /**
     * The westernmost longitude for which terrain data can be returned, in native units of the tiles. This value will be greater than the westernmost
     * bound of the first tile if terrain data are only available for part of the Earth.
     */
    public final double getWesternPostOffsetNativeUnits() {
        return m_westernPostOffsetNativeUnits;
    }

    /**
     * Sets the westernmost longitude for which terrain data can be returned, in native units of the tiles. This value will be greater than the westernmost
     * bound of the first tile if terrain data are only available for part of the Earth.
     *
     * @param value The westernmost longitude for which terrain data can be returned, in native units of the tiles. This value will be greater than the westernmost
     * bound of the first tile if terrain data are only available for part of the Earth.
     */
    protected final void setWesternPostOffsetNativeUnits(double value) {
        // Added to the extent's western longitude in every longitude index conversion, so post
        // index 0 sits at west plus this offset.
        m_westernPostOffsetNativeUnits = value;
    }

    private double m_westernPostOffsetNativeUnits;

    /**
     * The southernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be negative, which indicates that it is south of the
     * southernmost bound of the first tile.
     */
    public final double getSouthernPostOffsetNativeUnits() {
        return m_southernPostOffsetNativeUnits;
    }

    /**
     * Sets the southernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be negative, which indicates that it is south of the
     * southernmost bound of the first tile.
     *
     * @param value The southernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be negative, which indicates that it is south of the
     * southernmost bound of the first tile.
     */
    protected final void setSouthernPostOffsetNativeUnits(double value) {
        // Same role for latitude. A negative value puts index 0 south of the extent's southern
        // edge.
        m_southernPostOffsetNativeUnits = value;
    }

    private double m_southernPostOffsetNativeUnits;

    /**
     * The easternmost longitude for which terrain data can be returned, in native units of the tiles. This value can be less than the easternmost bound of the first
     * tile if terrain data are only available for part of the Earth.
     */
    public final double getEasternPostOffsetNativeUnits() {
        return m_easternPostOffsetNativeUnits;
    }

    /**
     * Sets the easternmost longitude for which terrain data can be returned, in native units of the tiles. This value can be less than the easternmost bound of the first
     * tile if terrain data are only available for part of the Earth.
     *
     * @param value The easternmost longitude for which terrain data can be returned, in native units of the tiles. This value can be less than the easternmost bound of the first
     * tile if terrain data are only available for part of the Earth.
     */
    protected final void setEasternPostOffsetNativeUnits(double value) {
        m_easternPostOffsetNativeUnits = value;
    }

    private double m_easternPostOffsetNativeUnits;

    /**
     * The northernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be less than the northernmost bound of the first tile if
     * terrain data are only available for part of the Earth.
     */
    public final double getNorthernPostOffsetNativeUnits() {
        return m_northernPostOffsetNativeUnits;
    }

    /**
     * Sets the northernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be less than the northernmost bound of the first tile if
     * terrain data are only available for part of the Earth.
     *
     * @param value The northernmost latitude for which terrain data can be returned, in native units of the tiles. This value can be less than the northernmost bound of the first tile if
     * terrain data are only available for part of the Earth.
     */
    protected final void setNorthernPostOffsetNativeUnits(double value) {
        m_northernPostOffsetNativeUnits = value;
    }

    private double m_northernPostOffsetNativeUnits;

    /**
     * Gets the posts in the specified extent.
     *
     * @param extent The extent from which to get posts.
     * @return The posts in the requested extent.  The extent does not need to be aligned with post boundaries.
     */
    @Nonnull
    public abstract TerrainPosts getPosts(@Nonnull RasterTerrainIndexExtent extent);

    /**
     * Converts the longitude of a post index to native units.
     *
     * @param index The index of a longitude post.
     * @return The longitude of the post in native units.
     */
    public final double indexToLongitude(int index) {
        // Example: west -180, offset 0.5, spacing 0.25 and index 4 give -180 + 0.5 + 1.0 = -178.5.
        return getBoundingExtentNativeUnits().getWestLongitude() + m_westernPostOffsetNativeUnits + index * getDeltaLongitudeNativeUnits();
    }

    /**
     * Converts the latitude of a post index to native units.
     *
     * @param index The index of a latitude post.
     * @return The latitude of the post in native units.
     */
    public final double indexToLatitude(int index) {
        return getBoundingExtentNativeUnits().getSouthLatitude() + m_southernPostOffsetNativeUnits + index * getDeltaLatitudeNativeUnits();
    }

    /**
     * Converts the longitude native units to the containing index.
     *
     * @param longitudeNative The longitude in native units.
     * @return The raster terrain index containing that longitude.
     */
    public final int longitudeToIndex(double longitudeNative) {
        // The int cast truncates toward zero, so it acts as floor only at or past the first post.
        // A position half a spacing before that post gives 0, not -1. Example with the values
        // above: -178.4 gives 1.1 / 0.25 = 4.4, so index 4.
        return (int) ((longitudeNative - getBoundingExtentNativeUnits().getWestLongitude() - m_westernPostOffsetNativeUnits) / getDeltaLongitudeNativeUnits());
    }

    /**
     * Converts the latitude native units to the containing index.
     *
     * @param latitudeNative The latitude in native units.
     * @return The raster terrain index containing that latitude.
     */
    public final int latitudeToIndex(double latitudeNative) {
        return (int) ((latitudeNative - getBoundingExtentNativeUnits().getSouthLatitude() - m_southernPostOffsetNativeUnits) / getDeltaLatitudeNativeUnits());
    }

    /**
     * Converts of longitude/latitude extent into the terrain index extent containing coordinates within the extent.
     *
     * @param westLongitudeNativeUnits The western longitude of the extent.
     * @param southLatitudeNativeUnits The southern latitude of the extent.
     * @param eastLongitudeNativeUnits The eastern longitude of the extent.
     * @param northLatitudeNativeUnits The northern latitude of the extent.
     * @return Index extent for the longitude/latitude extent.
     */
    @Nonnull
    public final RasterTerrainIndexExtent cartographicExtentToIndexExtent(double westLongitudeNativeUnits, double southLatitudeNativeUnits, double eastLongitudeNativeUnits,
            double northLatitudeNativeUnits) {
        CartographicExtent rootExtent = getBoundingExtentNativeUnits();

        // Ceil minus one picks the last post strictly below the southern or western edge. Floor
        // plus one picks the first post strictly above the northern or eastern edge. The result
        // therefore brackets the request with a post beyond each side, even when an edge falls
        // exactly on a post. Example: a southern position of 4.4 spacings gives 4, exactly 4.0
        // gives 3, and a northern 4.0 gives 5.
        int southIndex = (int) Math
                .ceil((southLatitudeNativeUnits - rootExtent.getSouthLatitude() - getSouthernPostOffsetNativeUnits()) / getDeltaLatitudeNativeUnits()) - 1;
        int westIndex = (int) Math
                .ceil((westLongitudeNativeUnits - rootExtent.getWestLongitude() - getWesternPostOffsetNativeUnits()) / getDeltaLongitudeNativeUnits()) - 1;
        int northIndex = (int) Math.floor((northLatitudeNativeUnits - rootExtent.getSouthLatitude() - getSouthernPostOffsetNativeUnits()) / getDeltaLatitudeNativeUnits()) + 1;
        int eastIndex = (int) Math.floor((eastLongitudeNativeUnits - rootExtent.getWestLongitude() - getWesternPostOffsetNativeUnits()) / getDeltaLongitudeNativeUnits()) + 1;

        // Clamping to index 0 could collapse the range to a single post. In that case the opposite
        // bound moves one step so the range keeps two posts. Southern and western bounds are
        // clamped before northern and eastern ones.
        if (southIndex < 0) {
            southIndex = 0;
            if (southIndex == northIndex) {
                northIndex++;
            }
        }

        if (westIndex < 0) {
            westIndex = 0;
            if (westIndex == eastIndex) {
                eastIndex++;
            }
        }

        // The last valid index is the post count minus one. Example: 100 latitude posts and a
        // computed northern index of 105 give 99, and a southern index of 99 then drops to 98.
        if (northIndex > getLatitudePosts() - 1) {
            northIndex = getLatitudePosts() - 1;
            if (northIndex == southIndex) {
                southIndex--;
            }
        }

        if (eastIndex > getLongitudePosts() - 1) {
            eastIndex = getLongitudePosts() - 1;
            if (eastIndex == westIndex) {
                westIndex--;
            }
        }

        return new RasterTerrainIndexExtent(westIndex, southIndex, eastIndex, northIndex);
    }

    /**
     * Preloads an extent of terrain into memory at the root of the <see cref="TerrainCacheGroup"/>. The terrain will remain in memory until
     * {@link TerrainProvider#unloadExtent(agi.foundation.coordinates.CartographicExtent)} is called or until it expires due to inactivity based on
     * the <see cref="TerrainCacheGroup.InactiveExpirationInterval"/> property.
     *
     * @param extent The extent of terrain to preload, in radians.
     * @exception System.ArgumentNullException The extent argument is null.
     */
    @Override
    public void preloadExtent(CartographicExtent extent) {
        // Null is rejected before any conversion.
        if (extent == null) {
            throw new ArgumentNullException("extent"); //NON-NLS-1$
        }

        // convert from radians to native units for the preload
        double westLongitude = extent.getWestLongitude() * getRadiansToNative();
        double southLatitude = extent.getSouthLatitude() * getRadiansToNative();
        double eastLongitude = extent.getEastLongitude() * getRadiansToNative();
        double northLatitude = extent.getNorthLatitude() * getRadiansToNative();

        // The cache works in native units, since getPosts is queried with native coordinates, so
        // each corner is scaled separately. The extent is not clipped to the provider's bounds.
        m_cache.preloadExtent(new CartographicExtent(westLongitude, southLatitude, eastLongitude, northLatitude));
    }

    /**
     * Unloads an extent of terrain from memory at the root of the <see cref="TerrainCacheGroup"/>.
     *
     * @param extent The extent of terrain to unload, in radians.
     * @exception System.ArgumentNullException The extent argument is null.
     */
    @Override
    public void unloadExtent(CartographicExtent extent) {
        if (extent == null) {
            throw new ArgumentNullException("extent"); //NON-NLS-1$
        }

        // convert from radians to native units for the unload
        double westLongitude = extent.getWestLongitude() * getRadiansToNative();
        double southLatitude = extent.getSouthLatitude() * getRadiansToNative();
        double eastLongitude = extent.getEastLongitude() * getRadiansToNative();
        double northLatitude = extent.getNorthLatitude() * getRadiansToNative();

        // Uses the same conversion as preloadExtent, so a given radian extent names the same
        // native region in both calls.
        m_cache.unloadExtent(new CartographicExtent(westLongitude, southLatitude, eastLongitude, northLatitude));
    }

    /**
     * Answers whether the data that is returned by this provider, once converted to internal coordinate frames, behaves like terrain near the antimeridian,
     * anti-prime meridian, and
     * the poles. The other default-implementation properties base their answer around this property, so those subclasses that do simply return
     * <see cref="false" /> need do nothing beyond setting this parameter.
     */
    protected final boolean getNeedsSpecialCoordinateProcessing() {
        // When true, every height and partials query allocates two one-element arrays and calls
        // processCoordinates. Set it from the subclass constructor before the first query.
        return m_needsSpecialCoordinateProcessing;
    }

    /**
     * Sets whether the data that is returned by this provider, once converted to internal coordinate frames, behaves like terrain near the antimeridian,
     * anti-prime meridian, and
     * the poles. The other default-implementation properties base their answer around this property, so those subclasses that do simply return
     * <see cref="false" /> need do nothing beyond setting this parameter.
     *
     * @param value Answers whether the data that is returned by this provider, once converted to internal coordinate frames, behaves like terrain near the antimeridian,
     * anti-prime meridian, and
     * the poles. The other default-implementation properties base their answer around this property, so those subclasses that do simply return
     * <see cref="false" /> need do nothing beyond setting this parameter.
     */
    protected final void setNeedsSpecialCoordinateProcessing(boolean value) {
        m_needsSpecialCoordinateProcessing = value;
    }
}
