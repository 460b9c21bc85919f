/*
 * Provides a global mean-sea-level height grid at quarter-degree spacing, filled from a big-endian
 * stream of 16-bit heights in centimeters. Both public constructors first run the private
 * constructor, which fixes the grid geometry and allocates the post array, then call
 * loadFromStream to fill it. The loader remaps each file row, which starts at 0 degrees longitude,
 * onto a grid that starts at -180 degrees and stores rows south to north. getHeight and
 * getHeightNativeUnits interpolate over that one shared array, and getPosts returns the whole
 * array whatever extent is asked for.
 */
package agi.foundation.terrain;

import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.FileHelper;
import agi.foundation.compatibility.FileStream;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.EndianBitConverter;

import java.io.InputStream;

import javax.annotation.Nonnull;

public class EarthGravityModel96MeanSeaLevel extends RasterTerrainProvider
{
    public EarthGravityModel96MeanSeaLevel(@Nonnull final String fileName)
    {
        this();

        if (fileName == null)
            throw new ArgumentNullException("fileName");

        // Load the file
        final FileStream stream = FileHelper.openRead(fileName);
        try
        {
            loadFromStream(stream);
        }
        finally
        {
            // The stream is opened here, so it is disposed even when loading throws.
            DisposeHelper.dispose(stream);
        }
    }

    public EarthGravityModel96MeanSeaLevel(@Nonnull final InputStream stream)
    {
        this();

        if (stream == null)
            throw new ArgumentNullException("stream");

        // The caller's stream is read but not disposed here.
        loadFromStream(stream);
    }

    private EarthGravityModel96MeanSeaLevel()
    {
        // Set the parameters
        setShape(WorldGeodeticSystem1984.getShape());
        setShapeFixedFrame(CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        setReferenceSurface(null);

        // This is the mean sea-level so this is a height-reference value rather than a height above a
        // shape/reference
        setBoundingExtent(s_boundingExtent);
        setBoundingExtentNativeUnits(s_boundingExtent);
        setNativeToMeters(MetersPerCentimeter);
        setDeltaLongitude(XResolution);
        setDeltaLatitude(YResolution);
        setDeltaLongitudeNativeUnits(XResolution);
        setDeltaLatitudeNativeUnits(YResolution);
        setLongitudePosts(NumberOfColumns);
        setLatitudePosts(NumberOfRows);

        // Initialize your posts
        final RasterTerrainIndexExtent extent = new RasterTerrainIndexExtent(0, 0, getLongitudePosts() - 1,
            getLatitudePosts() - 1);
        // Every post holds Short.MIN_VALUE until loadFromStream overwrites it; the index extent
        // spans columns 0 to 1440 and rows 0 to 720.
        m_posts = new TerrainPostsInt16(this, extent, Short.MIN_VALUE);
    }

    private void loadFromStream(@Nonnull final InputStream stream)
    {
        // Each row in the file holds one value per column except the duplicated 180 degree column
        final byte[] bytes = new byte[(NumberOfColumns - 1) * 2];

        final EndianBitConverter bitConverter = EndianBitConverter.getBigEndian();

        // File rows run north to south, so row y lands at latitude index NumberOfRows - y - 1; for
        // example, y = 0 fills index 720.
        for (int y = 0; y < NumberOfRows; y++)
        {
            TerrainStreamHelper.ensureRead(stream, bytes);

            // The first half of the row covers 0 degrees longitude through 180 degrees longitude
            for (int x = 0; x <= NumberOfColumns / 2; x++)
            {
                final short value = bitConverter.toInt16(bytes, x * 2);
                // Value index x goes to column x + 720, so x = 0 (0 degrees) lands in column 720
                // and x = 720 (180 degrees) in column 1440.
                m_posts.set(x + NumberOfColumns / 2, NumberOfRows - y - 1, value);
            }

            // Add in the posts duplicated along 180 degrees longitude
            m_posts.set(0, NumberOfRows - y - 1, m_posts.get(NumberOfColumns - 1, NumberOfRows - y - 1));

            // Restart and add in the posts between -180 longitude and 0 degrees longitude
            for (int x = (NumberOfColumns / 2) + 1; x < NumberOfColumns - 1; x++)
            {
                final short value = bitConverter.toInt16(bytes, x * 2);
                // x = 721 (180.25 degrees, that is -179.75) goes to column 1; the loop stops
                // before x = 1440 because each row holds only 1440 values.
                m_posts.set(x - NumberOfColumns / 2, NumberOfRows - y - 1, value);
            }
        }
    }

    @Override
    public double getHeight(final double longitude, final double latitude)
    {
        // Make sure we're inside the extent requested
        if (getBoundingExtentNativeUnits().isInsideExtent(longitude, latitude) && inGlobalBounds(longitude, latitude))
            return getDefaultInterpolator().interpolateHeight(m_posts, longitude, latitude) * MetersPerCentimeter;

        // NaN marks any point outside the grid; getHeightNativeUnits below has no such check and
        // returns centimeters unscaled.
        return Double.NaN;
    }

    @Override
    public double getHeightNativeUnits(final double longitude, final double latitude)
    {
        return getDefaultInterpolator().interpolateHeight(m_posts, longitude, latitude);
    }

    @Override
    @Nonnull
    public TerrainPosts getPosts(@Nonnull final RasterTerrainIndexExtent extent)
    {
        return m_posts;
    }

    /**
     * Heights are stored in centimeters, and this factor turns them into meters.
     */
    private static final double MetersPerCentimeter = 1 / 100.0;

    @Nonnull
    private static final CartographicExtent s_boundingExtent = new CartographicExtent(-Math.PI, -Math.PI / 2,
        Math.PI, Math.PI / 2);

    /**
     * 1440 quarter-degree steps around the globe plus one, because -180 and +180 are both stored,
     * as columns 0 and 1440.
     */
    private static final int NumberOfColumns = 1441;
    @Nonnull
    private final TerrainPostsInt16 m_posts;

    /**
     * 180 degrees at quarter-degree spacing plus one, so both poles get a row.
     */
    private static final int NumberOfRows = 721;

    // Quarter-degree resolution spacing, in radians
    private static final double XResolution = Math.PI / 720;
    private static final double YResolution = Math.PI / 720;
}
