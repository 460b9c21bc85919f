package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.CartographicExtent;

import javax.annotation.Nonnull;

/**
 * Provides access to a quantized mesh terrain.
 */
public abstract class QuantizedMeshTerrainProvider extends TerrainProvider {
    @Nonnull
    private final QuantizedMeshTilesetMetadata m_metadata;
    @Nonnull
    private final QuantizedMeshTerrainCache m_cache;
    private final double m_minimumSampleSpacing;
    private TerrainInterpolator<QuantizedMeshTerrainTile> m_interpolator;
    private int m_zoomLevel;

    /**
     * Initializes a new instance of the {@code QuantizedMeshTerrainProvider} class.
     *
     * @param metadata the metadata tileset from which to initialize the {@code QuantizedMeshTerrainProvider}.
     */
    protected QuantizedMeshTerrainProvider(@Nonnull QuantizedMeshTilesetMetadata metadata) {
        this(metadata, TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes a new instance of the {@code QuantizedMeshTerrainProvider} class.
     *
     * @param metadata   the metadata tileset from which to initialize the {@code QuantizedMeshTerrainProvider}.
     * @param cacheGroup the cache group to which terrain caches in this provider will be added.
     */
    protected QuantizedMeshTerrainProvider(@Nonnull QuantizedMeshTilesetMetadata metadata, @Nonnull TerrainCacheGroup cacheGroup) {
        if (metadata == null) {
            throw new ArgumentNullException("metadata");
        }
        if (cacheGroup == null) {
            throw new ArgumentNullException("cacheGroup");
        }

        // The license is checked before any field is set, so a failed check leaves no cache
        // registered with the group.
        ComponentLibrary.getTerrainReaders().validateLicense();

        m_metadata = metadata;
        m_interpolator = new BarycentricTerrainInterpolator();
        m_cache = new QuantizedMeshTerrainCache(this);
        // Registers the cache with the group passed in, or with the default group when the shorter
        // constructor is used.
        cacheGroup.addCache(m_cache);

        this.setHeightReference(HeightReference.SHAPE);
        this.setReferenceSurface(null);
        // Native units are radians in and meters out with factor 1, which is why the bounding
        // extent is reused as the native extent and getHeightNativeUnits forwards straight to
        // getHeight.
        this.setRadiansToNative(1);
        this.setNativeToMeters(1);
        // Minimum sample spacing, given in degrees and stored in radians
        m_minimumSampleSpacing = Trig.degreesToRadians(0.008983156581409857);

        double westLongitude = m_metadata.getBounds().getWestLongitude();
        double southLatitude = m_metadata.getBounds().getSouthLatitude();
        double eastLongitude = m_metadata.getBounds().getEastLongitude();
        double northLatitude = m_metadata.getBounds().getNorthLatitude();
        this.setBoundingExtent(new CartographicExtent(westLongitude, southLatitude, eastLongitude, northLatitude));
        this.setBoundingExtentNativeUnits(getBoundingExtent());

        // Queries start at the most detailed level the metadata declares; getMesh falls back to
        // coarser levels for tiles that are not available.
        this.setZoomLevel(m_metadata.getMaximumZoom());
    }

    /**
     * Gets the cache for this provider.
     *
     * @return The cache for this provider.
     */
    @Nonnull
    public final QuantizedMeshTerrainCache getCache() {
        return m_cache;
    }

    /**
     * Gets or sets the {@code TerrainInterpolator} that will be used to interpolate values on this provider.
     *
     * @return The {@code TerrainInterpolator} that will be used to interpolate values on this provider.
     */
    public final TerrainInterpolator<QuantizedMeshTerrainTile> getDefaultInterpolator() {
        return m_interpolator;
    }

    public final void setDefaultInterpolator(TerrainInterpolator<QuantizedMeshTerrainTile> value) {
        // Stored as given; it replaces the barycentric interpolator set in the constructor and is
        // used by every overload that takes no interpolator argument.
        m_interpolator = value;
    }

    /**
     * Gets a value that represents the minimum distance between interpolable samples in this terrain
     * provider. This is typically the distance between samples of the highest resolution terrain
     * tiles used by this terrain provider. Values are specified in radians.
     *
     * @return The minimum sample spacing of this terrain provider.
     */
    @Override
    public double getMinimumSampleSpacing() {
        return m_minimumSampleSpacing;
    }

    /**
     * Calculates the height on the terrain provider.
     * Values are expected in radians for input and meters for output.
     *
     * @param longitude the longitude at which to calculate the height.
     * @param latitude  the latitude at which to calculate the height.
     * @return The height at the location, in meters, or NaN if out of bounds.
     */
    @Override
    public double getHeight(double longitude, double latitude) {
        return getHeight(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Calculates the height on the terrain provider, based on the provided interpolator.
     * Values are expected in radians for input and meters for output.
     *
     * @param longitude    the longitude at which to calculate the height.
     * @param latitude     the latitude at which to calculate the height.
     * @param interpolator the TerrainInterpolator used to interpolate the height.
     * @return The height at the location, in meters, or NaN if out of bounds.
     */
    public final double getHeight(double longitude, double latitude, TerrainInterpolator<QuantizedMeshTerrainTile> interpolator) {
        // Points outside the bounds return NaN before getMesh is reached, whose tile conversion
        // throws for longitudes beyond ±π or latitudes beyond ±π/2.
        if (!getBoundingExtent().isInsideExtent(longitude, latitude) || !inGlobalBounds(longitude, latitude)) {
            return Double.NaN;
        }

        return interpolator.interpolateHeight(getMesh(longitude, latitude), longitude, latitude);
    }

    /**
     * Calculates the height on the terrain provider.
     * Values are expected in native units for input and output.
     *
     * @param longitudeNativeUnits the longitude at which to calculate the height.
     * @param latitudeNativeUnits  the latitude at which to calculate the height.
     * @return The height at the location, in native units, or NaN if out of bounds.
     */
    public double getHeightNativeUnits(double longitudeNativeUnits, double latitudeNativeUnits) {
        return getHeight(longitudeNativeUnits, latitudeNativeUnits);
    }

    /**
     * Calculates the first partial derivatives in height with respect to longitude (radian) and latitude (radian).
     *
     * @param longitude the longitude at which to calculate the partial, in radians.
     * @param latitude  the latitude at which to calculate the partial, in radians.
     * @return The first partial derivatives of height.
     */
    @Nonnull
    @Override
    public FirstPartialsOfHeight getFirstPartials(double longitude, double latitude) {
        return getFirstPartials(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Calculates the first partial derivatives in height with respect to longitude (radian) and latitude (radian).
     *
     * @param longitude    the longitude at which to calculate the partial, in radians.
     * @param latitude     the latitude at which to calculate the partial, in radians.
     * @param interpolator the TerrainInterpolator used to interpolate the partials.
     * @return The first partial derivatives of height.
     */
    @Nonnull
    public final FirstPartialsOfHeight getFirstPartials(double longitude, double latitude, TerrainInterpolator<QuantizedMeshTerrainTile> interpolator) {
        if (!getBoundingExtent().isInsideExtent(longitude, latitude)) {
            return FirstPartialsOfHeight.getUndefined();
        }

        return interpolator.interpolateFirstPartials(getMesh(longitude, latitude), longitude, latitude);
    }

    /**
     * Calculates the second partial derivatives of height with respect to longitude (radians) and latitude (radians).
     *
     * @param longitude the longitude at which to calculate the partial, in radians.
     * @param latitude  the latitude at which to calculate the partial, in radians.
     * @return The second partial derivatives of height.
     */
    @Nonnull
    @Override
    public SecondPartialsOfHeight getSecondPartials(double longitude, double latitude) {
        return getSecondPartials(longitude, latitude, getDefaultInterpolator());
    }

    /**
     * Calculates the second partial derivatives of height with respect to longitude (radians) and latitude (radians).
     *
     * @param longitude    the longitude at which to calculate the partial, in radians.
     * @param latitude     the latitude at which to calculate the partial, in radians.
     * @param interpolator the TerrainInterpolator used to interpolate the partials.
     * @return The second partial derivatives of height.
     */
    @Nonnull
    public final SecondPartialsOfHeight getSecondPartials(double longitude, double latitude, TerrainInterpolator<QuantizedMeshTerrainTile> interpolator) {
        if (!getBoundingExtent().isInsideExtent(longitude, latitude)) {
            return SecondPartialsOfHeight.getUndefined();
        }

        return interpolator.interpolateSecondPartials(getMesh(longitude, latitude), longitude, latitude);
    }

    private QuantizedMeshTerrainTile getMesh(double longitude, double latitude) {
        int minimumZoom = m_metadata.getMinimumZoom();

        // A mesh for the specified longitude/latitude is not available, try a less detailed one.
        int level = getZoomLevel();
        int tileX = -1, tileY = -1;
        // Walks from the configured zoom level toward the metadata minimum and stops at the first
        // available tile; the minimum level itself is never tested for availability.
        while (true) {
            tileX = longitudeToXTileCoordinate(level, longitude);
            tileY = latitudeToYTileCoordinate(level, latitude);
            if (level <= minimumZoom || isTileAvailable(level, tileX, tileY)) {
                break;
            }

            level--;
        }

        assert (tileX >= 0) : "x >= 0";
        assert (tileY >= 0) : "y >= 0";
        return m_cache.getMesh(level, tileX, tileY);
    }

    /**
     * Returns the terrain resource at the specified level, x, and y coordinates.
     *
     * @param level the tile level.
     * @param x     the tile X coordinate.
     * @param y     the tile Y coordinate.
     * @return The terrain resource at the specified level, x, and y coordinates.
     */
    @Nonnull
    public abstract QuantizedMeshTerrainTile getMesh(int level, int x, int y);

    /**
     * Returns the id of one of the ancestors of the requested quantized mesh tile, which will be the most detailed available tile
     * within this provider.
     *
     * @param level The level of detail of the requested tile.
     * @param x     The x coordinate of the tile.
     * @param y     The y coordinate of the tile.
     * @return The level, X, and Y coordinates of the most detailed tile that is available from this provider,
     * or of the level 0 tile when none is.
     */
    @Nonnull
    public final QuantizedMeshTileID findMostDetailedAvailableTile(int level, int x, int y) {
        // Validation comes first so coordinates outside the grid throw before the search starts.
        validateTileCoordinates(level, x, y);

        while (!isTileAvailable(level, x, y) && level > 0) {
            level--;
            // Each level doubles the tile count in both directions, so halving the coordinates
            // gives the parent tile: (3, 10, 5) becomes (2, 5, 2), then (1, 2, 1).
            x /= 2;
            y /= 2;
            assert level >= 0 : "level >= 0";
        }

        return new QuantizedMeshTileID(level, x, y);
    }

    /**
     * Returns a boolean indicating whether the specified tile is available according to the metadata of this provider.
     *
     * @param level The tile level.
     * @param x     The tile X coordinate.
     * @param y     The tile Y coordinate.
     * @return {@code true} if the tile is available from this provider; otherwise, {@code false}.
     */
    public final boolean isTileAvailable(int level, int x, int y) {
        // Out-of-range coordinates throw ArgumentOutOfRangeException here instead of reaching the
        // metadata lookup.
        validateTileCoordinates(level, x, y);
        return m_metadata.isTileAvailable(level, x, y);
    }

    /**
     * Validates tile coordinates.
     *
     * @param level The zoom level.
     * @param x     The x coordinate.
     * @param y     The y coordinate.
     */
    public static void validateTileCoordinates(int level, int x, int y) {
        if (level < 0) {
            throw new ArgumentOutOfRangeException("level", Localization.getZoomLevelCannotBeNegative());
        }

        int xMin = 0, xMax = getNumberOfXTilesAtLevel(level) - 1;
        if (x < xMin || x > xMax) {
            throw new ArgumentOutOfRangeException("x", Localization.tileCoordinateOutOfRange("X", xMin, xMax));
        }

        int yMin = 0, yMax = getNumberOfYTilesAtLevel(level) - 1;
        if (y < yMin || y > yMax) {
            throw new ArgumentOutOfRangeException("y", Localization.tileCoordinateOutOfRange("Y", yMin, yMax));
        }
    }

    /**
     * Returns the number of X tiles at a given level.
     *
     * @param level The zoom level.
     * @return The number of X tiles at the specified level.
     */
    public static int getNumberOfXTilesAtLevel(int level) {
        // Level 0 has two tiles across, so the count is 2^(level + 1): level 0 gives 2 and level 3
        // gives 16. The int result holds only up to level 29; at level 30 the shift overflows to a
        // negative number.
        return 2 << level;
    }

    /**
     * Returns the number of Y tiles at a given level.
     *
     * @param level The zoom level.
     * @return The number of Y tiles at the specified level.
     */
    public static int getNumberOfYTilesAtLevel(int level) {
        // One tile spans all latitudes at level 0, so the count is 2^level, half the X count.
        // Tiles are therefore square in radians: at level 3 both width and height are π/8.
        return 1 << level;
    }

    /**
     * Converts a quantized mesh longitude value to the X coordinate of a tile at the specified level.
     * <p/>
     * This overload will clamp edge longitudes to the nearest valid tile in the x direction.
     *
     * @param level     The zoom level.
     * @param longitude The longitude to convert.
     * @return The X coordinate of the longitude.
     */
    public static int longitudeToXTileCoordinate(int level, double longitude) {
        return longitudeToXTileCoordinate(level, longitude, false);
    }

    private static int longitudeToXTileCoordinate(int level, double longitude, boolean useWestExtent) {
        if (longitude < -Math.PI || longitude > Math.PI) {
            throw new ArgumentOutOfRangeException("longitude", Localization.getLongitudeOutOfRange());
        }

        int xTiles = getNumberOfXTilesAtLevel(level);
        // Divides the shifted longitude by one tile width. At level 1 there are 4 tiles, each π/2
        // wide, so longitude 0 gives 2.0 and longitude π gives 4.0, which the clamp below pulls
        // back to tile 3.
        double xTile = (longitude + Math.PI) / ((2.0 * Math.PI) / xTiles);
        // The range check above keeps xTile non-negative, so the cast truncates the same way floor
        // would.
        int xTileInt = (int) xTile;
        // If desiredExtent.getEastLongitude() falls on a tile border, we should use the tile to the west of that
        // boundary as the tile to the east of the desired region.
        if (useWestExtent && xTileInt > 0 && xTile - xTileInt == 0) {
            xTileInt--;
        }

        return clamp(xTileInt, 0, xTiles - 1);
    }

    /**
     * Converts a quantized mesh latitude value to the Y coordinate of a tile at the specified level.
     * <p/>
     * This overload will clamp edge latitudes to the nearest valid tile in the y direction.
     *
     * @param level    The zoom level.
     * @param latitude The latitude to convert.
     * @return The Y coordinate of the latitude.
     */
    public static int latitudeToYTileCoordinate(int level, double latitude) {
        return latitudeToYTileCoordinate(level, latitude, false);
    }

    /**
     * Both bounds are inclusive.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }

    private static int latitudeToYTileCoordinate(int level, double latitude, boolean useSouthExtent) {
        if (latitude < -(Math.PI / 2.0) || latitude > Math.PI / 2.0) {
            throw new ArgumentOutOfRangeException("latitude", Localization.getLatitudeOutOfRange());
        }

        int yTiles = getNumberOfYTilesAtLevel(level);
        // This equals (latitude + π/2) divided by one tile height, so Y counts up from the south
        // pole. At level 1, latitude −π/2 gives 0, latitude 0 gives 1.0 and latitude π/2 gives
        // 2.0, clamped to tile 1.
        double yTile = yTiles - ((Math.PI / 2.0 - latitude) / (Math.PI / yTiles));
        int yTileInt = (int) yTile;
        // Same border rule as for longitude: a north edge lying exactly on a tile boundary selects
        // the tile south of it, e.g. latitude 0 at level 1 gives tile 0 instead of 1.
        if (useSouthExtent && yTileInt > 0 && yTile - yTileInt == 0) {
            yTileInt--;
        }

        return clamp(yTileInt, 0, yTiles - 1);
    }

    /**
     * Returns the geographic extent for the given tile indices.
     *
     * @param level The tile level.
     * @param x     The tile X coordinate.
     * @param y     The tile Y coordinate.
     * @return The geographic extent for the given tile indices.
     */
    @Nonnull
    public static CartographicExtent tileCoordinatesToExtent(int level, int x, int y) {
        validateTileCoordinates(level, x, y);

        int xTiles = getNumberOfXTilesAtLevel(level);
        int yTiles = getNumberOfYTilesAtLevel(level);

        double xTileWidth = (2.0 * Math.PI) / xTiles;
        double yTileHeight = Math.PI / yTiles;

        // West and south edges are offsets from −π and −π/2. At level 0, tile (1, 0) spans
        // longitude 0 to π and latitude −π/2 to π/2.
        double west = (x * xTileWidth) - Math.PI;
        double south = (y * yTileHeight) - Math.PI / 2.0;
        double east = ((x + 1) * xTileWidth) - Math.PI;
        double north = ((y + 1) * yTileHeight) - Math.PI / 2.0;
        return new CartographicExtent(west, south, east, north);
    }

    /**
     * Converts a geographic extent to an extent in tile coordinate space at a given level.
     *
     * @param level         The zoom level.
     * @param desiredExtent The extent to convert.
     * @return Extents in tile coordinate space correlating to the desired extent.
     */
    @Nonnull
    public final QuantizedMeshTileCoordinateExtent extentToCoordinateExtent(int level, @Nonnull CartographicExtent desiredExtent) {
        if (desiredExtent == null) {
            throw new ArgumentNullException("extent");
        }

        int xStart = longitudeToXTileCoordinate(level, desiredExtent.getWestLongitude());
        int yStart = latitudeToYTileCoordinate(level, desiredExtent.getSouthLatitude());
        // The border rule is turned off for a zero-width extent. Otherwise a west and east edge
        // both at longitude 0 on level 1 would give xStart 2 and xEnd 1, an empty range.
        boolean shouldUseWestExtent = desiredExtent.getWestLongitude() != desiredExtent.getEastLongitude();
        boolean shouldUseSouthExtent = desiredExtent.getSouthLatitude() != desiredExtent.getNorthLatitude();
        int xEnd = longitudeToXTileCoordinate(level, desiredExtent.getEastLongitude(), shouldUseWestExtent);
        int yEnd = latitudeToYTileCoordinate(level, desiredExtent.getNorthLatitude(), shouldUseSouthExtent);

        // Check if extent overlaps provider bounds
        // Check needs to be done in tile coordinate space instead of radians space to prevent precision errors in going from
        // radians to tile coordinate (e.g. if one extent's west edge is slightly different than the provider's east edge, but they
        // still correlate to the same tile)
        int xStartPoint = longitudeToXTileCoordinate(level, getBoundingExtent().getWestLongitude());
        int yStartPoint = latitudeToYTileCoordinate(level, getBoundingExtent().getSouthLatitude());
        // The provider's own east and north edges always use the border rule, so bounds that end
        // exactly on a tile boundary do not claim the next tile.
        int xEndPoint = longitudeToXTileCoordinate(level, getBoundingExtent().getEastLongitude(), true);
        int yEndPoint = latitudeToYTileCoordinate(level, getBoundingExtent().getNorthLatitude(), true);
        // Tile columns and rows are compared as inclusive ranges; no shared tile means the extent
        // lies outside the provider.
        if (yStart > yEndPoint || yEnd < yStartPoint || xEnd < xStartPoint || xStart > xEndPoint) {
            return QuantizedMeshTileCoordinateExtent.getOutsideExtent();
        }

        // Narrows the requested range to its intersection with the provider's tiles.
        xStart = Math.max(xStart, xStartPoint);
        yStart = Math.max(yStart, yStartPoint);
        xEnd = Math.min(xEnd, xEndPoint);
        yEnd = Math.min(yEnd, yEndPoint);

        return new QuantizedMeshTileCoordinateExtent(level, xStart, yStart, xEnd, yEnd);
    }

    /**
     * Loads terrain data over the specified extent into the cache of this provider.
     *
     * @param extent Specifies the area over which to load terrain data.
     */
    @Override
    public void preloadExtent(CartographicExtent extent) {
        if (extent == null) {
            throw new ArgumentNullException("extent");
        }

        m_cache.preloadExtent(extent);
    }

    /**
     * Unloads loaded terrain data over the specified extent from the cache of this provider.
     *
     * @param extent Specifies the area over which data is to be unloaded.
     */
    @Override
    public void unloadExtent(CartographicExtent extent) {
        if (extent == null) {
            throw new ArgumentNullException("extent");
        }

        m_cache.unloadExtent(extent);
    }

    /**
     * Gets the zoom level.
     *
     * @return The zoom level.
     */
    public final int getZoomLevel() {
        return m_zoomLevel;
    }

    /**
     * Sets the zoom level.
     *
     * @param value the new zoom level.
     */
    public final void setZoomLevel(int value) {
        // Only negative values are rejected; a level above the metadata maximum is accepted.
        PropertyInvalidException.validateNonNegative(value, "ZoomLevel");

        m_zoomLevel = value;
    }

    /**
     * Gets the maximum level that terrain tiles can use to describe terrain data.
     *
     * @return The maximum level.
     */
    public final int getMaximumLevel() {
        return m_metadata.getMaximumZoom();
    }

    @Nonnull
    public final QuantizedMeshTilesetMetadata getMetadata() {
        return m_metadata;
    }
}
