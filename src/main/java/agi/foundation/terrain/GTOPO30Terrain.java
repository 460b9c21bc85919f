package agi.foundation.terrain;

import agi.foundation.FloatingPointComparison;
import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.DoubleHelper;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.FileStream;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.NumberStyles;
import agi.foundation.compatibility.PathHelper;
import agi.foundation.compatibility.PrimitiveHelper;
import agi.foundation.compatibility.SeekOrigin;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.compatibility.StreamReaderHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.TextReaderHelper;
import agi.foundation.compatibility.ValueType;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.EndianBitConverter;

import java.io.BufferedReader;

import javax.annotation.Nonnull;

/**
 * GTOPO30 terrain.
 *
 * The "Global 30 Arc Second Elevation Data" terrain files, or GTOPO30, are a gridded elevation dataset
 * covering Earth. It has a horizontal grid spacing of 30 arc seconds (0.008333333 degrees or about 1
 * kilometer). There are some known problems with the memory layout of GTOPO30 when mapping the
 * top-left corner information (given in the header of the file) and the total number of rows/columns
 * that will be present.<br>
 * <br>
 * Often, when using the header, the GTOPO30 software will produce a non-square dataset with an odd
 * number of columns and rows. By default, this class will automatically correct for these problems as
 * documented in the GTOPO30Options enum. To override the behavior, pass in the STRICTLY_HONOR_UPPER_LEFT
 * option as described in GTOPO30Options and be aware that your mileage will vary.<br>
 * <br>
 * A total global data set consists of 33 separate files that have a size of more north to south than
 * west to east. The 33 files are the following:<br>
 * <br>
 * File (Tile Name) Upper Left Latitude Upper Left Longitude<br>
 * ------------------------------------------------------------<br>
 * <br>
 * w180n90.DEM 90 -180<br>
 * w140n90.DEM 90 -140<br>
 * w100n90.DEM 90 -100<br>
 * w060n90.DEM 90 -60<br>
 * w020n90.DEM 90 -20<br>
 * e020n90.DEM 90 20<br>
 * e060n90.DEM 90 60<br>
 * e100n90.DEM 90 100<br>
 * e140n90.DEM 90 140<br>
 * <br>
 * w180n40.DEM 40 -180<br>
 * w140n40.DEM 40 -140<br>
 * w100n40.DEM 40 -100<br>
 * w060n40.DEM 40 -60<br>
 * w020n40.DEM 40 -20<br>
 * e020n40.DEM 40 20<br>
 * e060n40.DEM 40 60<br>
 * e100n40.DEM 40 100<br>
 * e140n40.DEM 40 140<br>
 * <br>
 * w180s10.DEM -10 -180<br>
 * w140s10.DEM -10 -140<br>
 * w100s10.DEM -10 -100<br>
 * w060s10.DEM -10 -60<br>
 * w020s10.DEM -10 -20<br>
 * e020s10.DEM -10 20<br>
 * e060s10.DEM -10 60<br>
 * e100s10.DEM -10 100<br>
 * e140s10.DEM -10 140<br>
 * <br>
 * w180s60.DEM -60 -180<br>
 * w120s60.DEM -60 -120<br>
 * w060s60.DEM -60 -60<br>
 * w000s60.DEM -60 0<br>
 * e060s60.DEM -60 60<br>
 * e120s60.DEM -60 120
 */
public class GTOPO30Terrain extends RasterTerrainProvider
{
    /**
     * Holds the values parsed from the text header. ULXMap and ULYMap are the centers of the
     * upper-left post, in degrees.
     */
    private static final class GTOPO30Header implements ValueType, ICloneable
    {
        public char ByteOrder;
        public int NRows;
        public int NCols;
        public int NBits;
        public int TotalRowBytes;
        public int NoDataValue;
        public double ULXMap;
        public double ULYMap;
        public double XDim;
        public double YDim;

        @Override
        @Nonnull
        public final GTOPO30Header clone()
        {
            try
            {
                return (GTOPO30Header)super.clone();
            }
            catch (final CloneNotSupportedException e)
            {
                throw new AssertionError();
            }
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj == this)
                return true;

            if (!(obj instanceof GTOPO30Header))
                return false;

            final GTOPO30Header other = (GTOPO30Header)obj;
            return ByteOrder == other.ByteOrder && NRows == other.NRows && NCols == other.NCols
                && NBits == other.NBits && TotalRowBytes == other.TotalRowBytes && NoDataValue == other.NoDataValue
                && Double.compare(ULXMap, other.ULXMap) == 0 && Double.compare(ULYMap, other.ULYMap) == 0
                && Double.compare(XDim, other.XDim) == 0 && Double.compare(YDim, other.YDim) == 0;
        }

        @Override
        public int hashCode()
        {
            int hashCode = 17;
            hashCode = hashCode * 31 + Character.hashCode(ByteOrder);
            hashCode = hashCode * 31 + NRows;
            hashCode = hashCode * 31 + NCols;
            hashCode = hashCode * 31 + NBits;
            hashCode = hashCode * 31 + TotalRowBytes;
            hashCode = hashCode * 31 + NoDataValue;
            hashCode = hashCode * 31 + Double.hashCode(ULXMap);
            hashCode = hashCode * 31 + Double.hashCode(ULYMap);
            hashCode = hashCode * 31 + Double.hashCode(XDim);
            hashCode = hashCode * 31 + Double.hashCode(YDim);
            return hashCode;
        }

        public GTOPO30Header()
        {
            super();
        }
    }

    /**
     * With NONE, the extent is rounded to whole degrees and the deltas are recomputed.
     */
    public GTOPO30Terrain(@Nonnull final String fileName)
    {
        this(fileName, TerrainCacheGroup.getDefault(), GTOPO30Options.of(GTOPO30Options.NONE));
    }

    public GTOPO30Terrain(@Nonnull final String fileName, @Nonnull final TerrainCacheGroup terrainCacheGroup)
    {
        this(fileName, terrainCacheGroup, GTOPO30Options.of(GTOPO30Options.NONE));
    }

    public GTOPO30Terrain(@Nonnull final String fileName,
        @Nonnull final TerrainCacheGroup terrainCacheGroup,
        @Nonnull final GTOPO30Options options)
    {
        super(terrainCacheGroup);

        if (fileName == null)
            throw new ArgumentNullException("fileName");

        setShape(WorldGeodeticSystem1984.getShape());
        setShapeFixedFrame(CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        setHeightReference(HeightReference.REFERENCE_SURFACE);
        setReferenceSurface(CentralBodiesFacet.getFromContext().getEarth().getMeanSeaLevel());
        // Heights are relative to the context Earth's mean sea level, so construction fails
        // without one.
        if (getReferenceSurface() == null)
            throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
        // Native units are degrees
        setRadiansToNative(57.29577951308232);

        // fileName is the header file. The elevation data is read later from the same path with a
        // .DEM extension.
        final BufferedReader reader = StreamReaderHelper.create(fileName);
        try
        {
            m_demName = PathHelper.changeExtension(fileName, ".DEM");

            // Now that we have the name of our DEM in place, use the header class to read in
            // the header values.

            // Process the header
            processHeader(reader);

            // After the header is read in, we will push all of the values obtained from
            // the header file into the actual properties themselves.
            if (m_gtopo30Header.NCols == 0 || m_gtopo30Header.NRows == 0)
                throw new InvalidDataException(Localization.getInvalidHeader());

            // Get the number of rows and columns as well as the delta spacing between each
            // value
            setLongitudePosts(m_gtopo30Header.NCols);
            setLatitudePosts(m_gtopo30Header.NRows);

            // Get the resolution values
            if (m_gtopo30Header.YDim == 0 || m_gtopo30Header.XDim == 0)
                throw new InvalidDataException(Localization.getInvalidHeader());
            setDeltaLatitudeNativeUnits(m_gtopo30Header.YDim);
            setDeltaLongitudeNativeUnits(m_gtopo30Header.XDim);

            // Get the upper left coordinates and create our bounding extent. Note that we
            // must use the half-post which trails each sample. Note that the values in
            // native may get changed via the options!
            if (m_gtopo30Header.ULXMap == 0 || m_gtopo30Header.ULYMap == 0)
                throw new InvalidDataException(Localization.getInvalidHeader());
            // The header gives post centers, so the edges lie half a post outward. For example,
            // ULYMAP 89.99583333 with YDIM 0.00833333 gives north 90.0, and 6000 rows then give
            // south 90 - 6000 * 0.00833333 = 40.
            double north = m_gtopo30Header.ULYMap + getDeltaLatitudeNativeUnits() / 2;
            double west = m_gtopo30Header.ULXMap - getDeltaLongitudeNativeUnits() / 2;
            double east = west + getLongitudePosts() * getDeltaLongitudeNativeUnits();
            double south = north - getLatitudePosts() * getDeltaLatitudeNativeUnits();

            // Rounding to whole degrees and then dividing by the post counts makes posts times
            // delta span the extent exactly. For example, (90 - 40) / 6000 = 0.0083333... .
            if (!options.contains(GTOPO30Options.STRICTLY_HONOR_UPPER_LEFT))
            {
                north = Math.rint(north);
                west = Math.rint(west);
                east = Math.rint(east);
                south = Math.rint(south);

                setDeltaLatitudeNativeUnits((north - south) / getLatitudePosts());
                setDeltaLongitudeNativeUnits((east - west) / getLongitudePosts());
            }

            // Set the new values into the bounding extent first
            setBoundingExtentNativeUnits(new CartographicExtent(west, south, east, north, 180));
            setBoundingExtent(new CartographicExtent(FloatingPointComparison.divideRoundTripIsGreaterOrEqual(
                west,
                getRadiansToNative()), FloatingPointComparison.divideRoundTripIsGreaterOrEqual(south,
                getRadiansToNative()), FloatingPointComparison.divideRoundTripIsLessOrEqual(
                east,
                getRadiansToNative()), FloatingPointComparison.divideRoundTripIsLessOrEqual(north,
                getRadiansToNative())));

            // Set the east/west and north/south spacing values
            setDeltaLongitude((getBoundingExtent().getEastLongitude() - getBoundingExtent().getWestLongitude()) /
                getLongitudePosts());
            // The radian deltas come from the radian extent, so the posts times the delta cover it
            // exactly.
            setDeltaLatitude((getBoundingExtent().getNorthLatitude() - getBoundingExtent().getSouthLatitude()) /
                getLatitudePosts());

            // These are area-based values so there will be half a post at each edge
            // that needs to be taken into consideration
            setSouthernPostOffsetNativeUnits(getDeltaLatitudeNativeUnits() / 2);
            // m_postExtent, set next, runs from the header's upper-left post center to the last
            // post center. It uses the deltas as they stand after any rounding, and
            // processCoordinates clamps to it.
            setWesternPostOffsetNativeUnits(getDeltaLongitudeNativeUnits() / 2);

            // These are area-based heights so that we need to do special processing
            setNeedsSpecialCoordinateProcessing(true);

            // Save a copy of our new extent
            m_postExtent = new CartographicExtent(m_gtopo30Header.ULXMap,
                m_gtopo30Header.ULYMap - (getLatitudePosts() - 1) * getDeltaLatitudeNativeUnits(),
                m_gtopo30Header.ULXMap + (getLongitudePosts() - 1) * getDeltaLongitudeNativeUnits(),
                m_gtopo30Header.ULYMap);
        }
        finally
        {
            // Closing the header reader here means each getPosts call opens the .DEM file
            // separately.
            DisposeHelper.dispose(reader);
        }
    }

    /**
     * Clamps only element 0 of each array, in place, to the post-center extent, so points in the
     * half-post border read the edge posts.
     */
    @Override
    protected void processCoordinates(@Nonnull final double[] longitude, @Nonnull final double[] latitude)
    {
        // Check to see if the requested lon/lat are within the bounds of the posts in the
        // dataset and clip them if they are not.
        //
        // If the longitude is less than the x1 bounds, set it to the x1 bounds.
        if (longitude[0] < m_postExtent.getWestLongitude())
            longitude[0] = m_postExtent.getWestLongitude(); // Snap to the
        // westernmost longitude
        else if (longitude[0] > m_postExtent.getEastLongitude())
            longitude[0] = m_postExtent.getEastLongitude(); // Snap to the
        // easternmost longitude

        // If the latitude is less than the y1 bounds, set it to the y1 bounds.
        if (latitude[0] < m_postExtent.getSouthLatitude())
            latitude[0] = m_postExtent.getSouthLatitude(); // Snap to the southernmost
        // latitude.
        else if (latitude[0] > m_postExtent.getNorthLatitude())
            latitude[0] = m_postExtent.getNorthLatitude(); // Snap to the northernmost
        // latitude
    }

    /**
     * Each line is "KEY value": the first token is the key and the last token is the value. Blank
     * lines and unknown keys are skipped. ULXMAP must come before XDIM, and ULYMAP before YDIM,
     * because the upper-left values are copied only then; otherwise they stay 0 and the
     * constructor rejects the header.
     */
    private final void processHeader(final BufferedReader reader)
    {
        double ulXMap = 0;
        double ulYMap = 0;

        // Read the header
        String value;
        while ((value = TextReaderHelper.readLine(reader)) != null)
        {
            // Special check. If the line has no value then we just continue to the
            // next row.
            if (value.length() == 0)
                continue;

            final String[] split = StringHelper.split(value, new char[] { ' ' });
            final String key = split[0].trim();
            value = split[split.length - 1].trim();

            // The invariant culture makes keys case-insensitive regardless of locale.
            switch (key.toUpperCase(CultureInfoHelper.getInvariantCulture()))
            {
            case "NROWS":
                m_gtopo30Header.NRows = GTOPO30Terrain.getInt(value, key);
                break;
            case "NCOLS":
                m_gtopo30Header.NCols = GTOPO30Terrain.getInt(value, key);
                break;
            case "TOTALROWBYTES":
                m_gtopo30Header.TotalRowBytes = GTOPO30Terrain.getInt(value, key);
                break;
            case "NBITS":
                m_gtopo30Header.NBits = GTOPO30Terrain.getInt(value, key);
                break;
            case "NODATA":
                m_gtopo30Header.NoDataValue = GTOPO30Terrain.getInt(value, key);
                break;
            case "ULXMAP":
                ulXMap = GTOPO30Terrain.getDouble(value, key);
                break;
            case "ULYMAP":
                ulYMap = GTOPO30Terrain.getDouble(value, key);
                break;
            case "XDIM":
                m_gtopo30Header.XDim = GTOPO30Terrain.getDouble(value, key);
                m_gtopo30Header.ULXMap = ulXMap;
                break;
            case "YDIM":
                m_gtopo30Header.YDim = GTOPO30Terrain.getDouble(value, key);
                m_gtopo30Header.ULYMap = ulYMap;
                break;
            case "BYTEORDER":
                // Only 'M' selects big-endian; any other first character selects little-endian.
                m_gtopo30Header.ByteOrder = value.charAt(0);
                // Depending on the byte order, set the reader up correctly.
                if (PrimitiveHelper.equals(m_gtopo30Header.ByteOrder, 'M'))
                    m_bitConverter = EndianBitConverter.getBigEndian();
                else
                    m_bitConverter = EndianBitConverter.getLittleEndian();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Index extents count latitude upward from the south, while file rows start at the north. With
     * 6000 rows, extent north index 5999 is file row 0.
     */
    @Override
    @Nonnull
    public TerrainPosts getPosts(@Nonnull final RasterTerrainIndexExtent extent)
    {
        // Determine the rows and columns that need to be read from the underlying data.
        final int startRow = getLatitudePosts() - 1 - extent.getNorth();
        final int endRow = getLatitudePosts() - 1 - extent.getSouth();
        final int endColumn = extent.getEast();
        final int startColumn = extent.getWest();

        // Check for out-of-range conditions
        if ((startRow < 0) || (endRow > getLatitudePosts() - 1) || (startColumn < 0) ||
            (endColumn > getLongitudePosts() - 1))
            throw new ArgumentException(Localization.getExtentNotWithinTerrain());

        // Create the holding buffer
        final TerrainPostsInt16 posts = new TerrainPostsInt16(this, extent, (short)m_gtopo30Header.NoDataValue);

        // Create the 2 byte buffer. The size is based on the number of
        // requested columns multiplied by two. This allows us to reduce
        // the number of reads substantially.
        int y = 0;
        // Holds one requested row, at 2 bytes per column.
        final byte[] values = new byte[(endColumn - startColumn + 1) * GTOPO30Terrain.NBytes];

        // Open the FileStream
        final FileStream reader = new FileStream(m_demName, FileMode.OPEN, FileAccess.READ);
        try
        {
            // Now start reading in the rows one-by-one
            for (int i = endRow; i >= startRow; i--)
            {
                // Seek to the correct row and column.
                StreamHelper.seek(reader,
                    (i * getLongitudePosts() * GTOPO30Terrain.NBytes) + (startColumn * GTOPO30Terrain.NBytes),
                    SeekOrigin.BEGIN);

                // Read in one row at a time
                TerrainStreamHelper.ensureRead(reader, values);

                // Post the value back to our holding array.
                int offset = 0;
                int x = 0;
                for (int j = startColumn; j <= endColumn; j++)
                {
                    // Extract the value properly depending on the byte order of the file.
                    final short value = m_bitConverter.toInt16(values, offset);
                    posts.Posts[x][y] = value;
                    offset += GTOPO30Terrain.NBytes;
                    x++;
                }
                y++; // Go to the next row
            }
        }
        finally
        {
            // Dispose of the file stream once we are done.
            DisposeHelper.dispose(reader);
        }

        return posts;
    }

    /**
     * Parses with the invariant culture so the header reads the same in any locale. A bad value
     * throws with its key named.
     */
    private static int getInt(final String value, final String key)
    {
        final int[] parsed = { 0 };
        final boolean success = IntHelper.tryParse(value, NumberStyles.INTEGER,
            CultureInfoHelper.getInvariantCulture(), parsed);
        if (success)
            return parsed[0];

        throw new InvalidDataException(Localization.gtopoInvalidNumberFormat(key));
    }

    /**
     * Also accepts thousands separators, for example "1,000.5".
     */
    private static double getDouble(final String value, final String key)
    {
        final double[] parsed = { 0.0 };
        final boolean success = DoubleHelper.tryParse(value,
            NumberStyles.of(new NumberStyles[] { NumberStyles.FLOAT, NumberStyles.ALLOW_THOUSANDS }),
            CultureInfoHelper.getInvariantCulture(),
            parsed);
        if (success)
            return parsed[0];

        throw new InvalidDataException(Localization.gtopoInvalidNumberFormat(key));
    }

    private static final int HeaderDelimiter = 10;
    @Nonnull
    private GTOPO30Header m_gtopo30Header = new GTOPO30Header();

    /**
     * Each sample is a 16-bit integer.
     */
    private static final int NBytes = 2;

    private String m_demName;

    private EndianBitConverter m_bitConverter;

    private CartographicExtent m_postExtent;
}
