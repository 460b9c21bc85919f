/*
 * Supplies terrain heights from a disk layout made of a six-line text header plus one
 * gzip-compressed binary file per square cell. The constructor parses the header and derives the
 * post grid in both degrees and radians, then sets the cache tile size to one cell. getPosts maps
 * a requested post extent onto the cells that cover it and calls readData once per cell. readData
 * opens that cell's file, reads its 72-byte big-endian header for the row and column counts, skips
 * rows above the request, and copies each needed 16-bit value into the shared TerrainPostsInt16.
 * Posts that no file covers keep the default -9999.
 */
package agi.foundation.terrain;

import agi.foundation.FloatingPointComparison;
import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.BitConverter;
import agi.foundation.compatibility.ConvertHelper;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.FileStream;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.compatibility.MidpointRounding;
import agi.foundation.compatibility.PathHelper;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.compatibility.StreamReaderHelper;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.TextReaderHelper;
import agi.foundation.compatibility.ValueType;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.EndianBitConverter;
import agi.foundation.infrastructure.FileStreamFactory;

import java.io.BufferedReader;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

/** Represents the raster world terrain locally on disk. */
public class AGIWorldTerrain extends RasterTerrainProvider
{
    // Byte offsets of the fields in the header of each data file.
    private enum FileFormatHeader implements Enumeration
    {
        FORMAT(0),  // Int32
        COMPRESSED(1 * 4), // Int32
        ROWS(2 * 4),    // Int32
        COLUMNS(3 * 4),                 // Int32
        PROJECTION(4 * 4),  // Int32
        UTM_ZONE(5 * 4),                // Int32
        /**
         * Each double takes two 4-byte slots, so offsets advance by 8 from here. WEST_EXT at 64
         * plus 8 bytes gives the 72-byte header size.
         */
        HORI_RES(6 * 4),    // Double
        VERT_RES(8 * 4),                // Double
        NORTH_EXT(10 * 4),  // Double
        SOUTH_EXT(12 * 4),              // Double
        EAST_EXT(14 * 4),  // Double
        WEST_EXT(16 * 4);               // Double
        private int m_value;

        private FileFormatHeader(int value)
        {
            m_value = value;
        }

        public int getValue()
        {
            return m_value;
        }

        /**
         * Only the exact offsets listed map back to a constant. Values in between, such as 7 * 4,
         * throw.
         */
        public static FileFormatHeader getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return FORMAT;
                case 1 * 4:
                    return COMPRESSED;
                case 2 * 4:
                    return ROWS;
                case 3 * 4:
                    return COLUMNS;
                case 4 * 4:
                    return PROJECTION;
                case 5 * 4:
                    return UTM_ZONE;
                case 6 * 4:
                    return HORI_RES;
                case 8 * 4:
                    return VERT_RES;
                case 10 * 4:
                    return NORTH_EXT;
                case 12 * 4:
                    return SOUTH_EXT;
                case 14 * 4:
                    return EAST_EXT;
                case 16 * 4:
                    return WEST_EXT;
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }

        }

        public static FileFormatHeader getDefault() { return FORMAT; }
    }

    /**
     * Holds the six values from the text header. The constructor divides Resolution by 3600 after
     * validating it, so afterwards it is in the same units as the extents.
     */
    private static final class FileHeader implements ValueType, ICloneable
    {
        public double NorthExtent;
        public double SouthExtent;
        public double EastExtent;
        public double WestExtent;
        public double Resolution;
        public double CellSize;

        @Override
        @Nonnull
        public final FileHeader clone()
        {
            try
            {
                return (FileHeader)super.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                throw new AssertionError(); // can't happen.
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof FileHeader))
                return false;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, and
            // hashCode uses Double.hashCode so it agrees with this.
            FileHeader fh = (FileHeader)o;
            return
                Double.compare(NorthExtent, fh.NorthExtent) == 0 &&
                Double.compare(SouthExtent, fh.SouthExtent) == 0 &&
                Double.compare(EastExtent, fh.EastExtent) == 0 &&
                Double.compare(WestExtent, fh.WestExtent) == 0 &&
                Double.compare(Resolution, fh.Resolution) == 0 &&
                Double.compare(CellSize, fh.CellSize) == 0;
        }

        @Override
        public int hashCode()
        {
            int result = 17;
            result = 31 * result + Double.hashCode(NorthExtent);
            result = 31 * result + Double.hashCode(SouthExtent);
            result = 31 * result + Double.hashCode(EastExtent);
            result = 31 * result + Double.hashCode(WestExtent);
            result = 31 * result + Double.hashCode(Resolution);
            result = 31 * result + Double.hashCode(CellSize);

            return result;
        }
    }

    /**
     * Number of lines read from the text header: north, south, west and east extents, then
     * resolution, then cell size.
     */
    private static final int HeaderSectionElements = 6;
    /**
     * Byte length of each cell file's binary header, skipped in full before the post rows.
     */
    private static final int DataFileFormatHeaderSize = 72;
    /**
     * Bytes per post. Values are 16-bit integers, so a row of n columns is 2n bytes.
     */
    private static final int DataSize = 2;

    /**
     * Big-endian reader for the binary header's Int32 fields. Post values are byte-swapped by hand
     * in readData instead.
     */
    private static EndianBitConverter s_bitConverter = EndianBitConverter.getBigEndian();

    @Nonnull
    private FileHeader m_header = new FileHeader();
    /**
     * Posts along one side of a cell, equal to CellSize / Resolution. It is also the stride used
     * to turn post indices into cell indices and file names.
     */
    private int m_numberOfPostPerCell;
    /**
     * The header path with its extension removed. Cell files named "row-column.gz" are looked up
     * under this path.
     */
    private String m_rootDirectory;
    private String m_headerFileName;

    /**
     * Initializes new instances of the {@link AGIWorldTerrain} class.
     * @param headerFileName A string value containing the file path to the header file.
     */
    public AGIWorldTerrain(@Nonnull /*@FilePath*/ String headerFileName)
    {
        this(headerFileName, TerrainCacheGroup.getDefault());
    }

    public AGIWorldTerrain(@Nonnull /*@FilePath*/ String headerFileName, @Nonnull TerrainCacheGroup cacheGroup)
    {
        this(createFileStreamFactory(headerFileName), cacheGroup);
    }

    /**
     * Initializes new instances of the {@link AGIWorldTerrain} class
     * @param headerFileStream A {@link FileStreamFactory} for the header file.
     */
    @SuppressWarnings("boxing")
    public AGIWorldTerrain(@Nonnull FileStreamFactory headerFileStream)
    {
        this(headerFileStream, TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes new instances of the {@link AGIWorldTerrain} class
     * @param headerFileStream A {@link FileStreamFactory} for the header file.
     * @param cacheGroup cache group use to cache terrain tiles
     */
    public AGIWorldTerrain(@Nonnull FileStreamFactory headerFileStream, @Nonnull TerrainCacheGroup cacheGroup)
    {
        // Shape, frame and reference surface must be set before the header is read, and a missing
        // mean sea level stops construction.
        super(cacheGroup);
        if (headerFileStream == null)
            throw new ArgumentNullException("fileStreamFactory");

        setShape(WorldGeodeticSystem1984.getShape());
        setShapeFixedFrame(CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        setHeightReference(HeightReference.REFERENCE_SURFACE);
        setReferenceSurface(CentralBodiesFacet.getFromContext().getEarth().getMeanSeaLevel());
        if (getReferenceSurface() == null)
            throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
        // Degrees per radian, so native units are degrees. Each radian value below is a degree
        // value divided by this factor.
        setRadiansToNative(57.295779513082322865);

        FileStream stream = headerFileStream.openFileStream();
        try
        {
            m_headerFileName = stream.getName();
            // For example, a header named world.hdr gives a root directory of world in the same
            // folder.
            m_rootDirectory = StringHelper.remove(m_headerFileName, m_headerFileName.lastIndexOf('.'));

            BufferedReader streamReader = StreamReaderHelper.create(stream);

            String[] parts = new String[HeaderSectionElements];
            int numRead;
            // Stops early at end of stream. Fewer than six lines is an error rather than a partial
            // header.
            for (numRead = 0; numRead < HeaderSectionElements && !StreamReaderHelper.endOfStream(streamReader); ++numRead)
            {
                parts[numRead] = TextReaderHelper.readLine(streamReader);
            }
            if (numRead < HeaderSectionElements)
                throw new InvalidDataException(Localization.getTerrainStreamEndedUnexpectedly());

            int index = 0;

            m_header.NorthExtent = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());
            m_header.SouthExtent = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());
            m_header.WestExtent = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());
            m_header.EastExtent = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());
            m_header.Resolution = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());
            m_header.CellSize = ConvertHelper.toDouble(parts[index++], CultureInfoHelper.getInvariantCulture());

            // Checked before any division by the resolution, so a zero or negative value cannot
            // produce infinite or negative post counts.
            if (m_header.Resolution <= 0)
                throw new InvalidDataException(Localization.terrainResolutionMustBePositive(m_header.Resolution));

            // The native-unit extent is built from the raw header values, before Resolution is
            // rescaled.
            setBoundingExtentNativeUnits(new CartographicExtent(m_header.WestExtent,
                m_header.SouthExtent, m_header.EastExtent, m_header.NorthExtent, 180));

            // For example, a header resolution of 3 becomes 3/3600 = 1/1200 of a native unit
            // between posts.
            m_header.Resolution /= 3600;

            setDeltaLatitudeNativeUnits(m_header.Resolution);
            setDeltaLongitudeNativeUnits(m_header.Resolution);

            // Half a post spacing. processCoordinates uses these offsets to decide when a
            // coordinate lies past the western or northern edge.
            setWesternPostOffsetNativeUnits(0.5 * m_header.Resolution);
            setSouthernPostOffsetNativeUnits(-0.5 * m_header.Resolution);

            setNeedsSpecialCoordinateProcessing(true);

            // Posts span both edges, hence the + 1. For example, west -180, east 180 and
            // resolution 1/1200 give 360 * 1200 + 1 = 432001 longitude posts.
            setLongitudePosts((int)MathHelper.round((m_header.EastExtent - m_header.WestExtent) /
                getDeltaLongitudeNativeUnits(), MidpointRounding.AWAY_FROM_ZERO) +
                1);
            setLatitudePosts((int)MathHelper.round((m_header.NorthExtent - m_header.SouthExtent) /
                getDeltaLatitudeNativeUnits(), MidpointRounding.AWAY_FROM_ZERO) +
                1);

            // The radian extent is the degree extent divided by getRadiansToNative. West and south
            // use one rounding helper, and east and north use another.
            setBoundingExtent(new CartographicExtent(
                FloatingPointComparison.divideRoundTripIsGreaterOrEqual(m_header.WestExtent, getRadiansToNative()),
                FloatingPointComparison.divideRoundTripIsGreaterOrEqual(m_header.SouthExtent, getRadiansToNative()),
                FloatingPointComparison.divideRoundTripIsLessOrEqual(m_header.EastExtent, getRadiansToNative()),
                FloatingPointComparison.divideRoundTripIsLessOrEqual(m_header.NorthExtent, getRadiansToNative())));

            // Spacing in radians is the span divided by the number of gaps between posts, which is
            // one less than the post count.
            setDeltaLongitude((getBoundingExtent().getEastLongitude() - getBoundingExtent().getWestLongitude()) /
                (getLongitudePosts() - 1));
            setDeltaLatitude((getBoundingExtent().getNorthLatitude() - getBoundingExtent().getSouthLatitude()) /
                (getLatitudePosts() - 1));

            // For example, a cell size of 1 with a resolution of 1/1200 gives 1200 posts per cell.
            m_numberOfPostPerCell = ConvertHelper.toInt32(m_header.CellSize / m_header.Resolution);

            // Because a tile is one cell we set the cache to a tile size equal to the cell size
            // Set the cache to the number of posts per cell (see ReadData for more detail)
            getCache().setCacheTileSize(m_numberOfPostPerCell);
        }
        finally
        {
            // The header stream is closed even when parsing throws.
            DisposeHelper.dispose(stream);
        }
    }

    @Nonnull
    private static FileStreamFactory createFileStreamFactory(@Nonnull /*@FilePath*/ String headerFileName)
    {
        if (headerFileName == null)
            throw new ArgumentNullException("fileName");
        return new FileStreamFactory(headerFileName, FileMode.OPEN, FileAccess.READ);
    }

    @Override
    protected void processCoordinates(@Nonnull double[] refLongitude, @Nonnull double[] refLatitude)
    {
        // Only a full-globe extent wraps. With resolution 1/1200, the threshold is -180 + 1/2400.
        // A longitude of -179.9999 lies below it and becomes 180.0001, which falls within the
        // eastern posts.
        if (refLongitude[0] < getBoundingExtentNativeUnits().getWestLongitude() + getWesternPostOffsetNativeUnits())
        {
            // This provider is sometimes dealing with data whose extents are the entire earth with a longitude extent of [-180,180].
            // We need to make sure on the sphere that we still correctly handle positions outside of this range,
            // so we adjust the longitude here.
            if (getBoundingExtentNativeUnits().getWestLongitude() == -180 && getBoundingExtentNativeUnits().getEastLongitude() == 180)
                refLongitude[0] += 360;
        }
        // The threshold is the north edge minus half a post, because the southern offset is
        // negative. Only a -90 to 90 extent shifts latitude by -180.
        if (refLatitude[0] > getBoundingExtentNativeUnits().getNorthLatitude() + getSouthernPostOffsetNativeUnits())
        {
            // Similar to the longitude special case mentioned above, we need to handle the special case of latitude for an earth extent.
            if (getBoundingExtentNativeUnits().getSouthLatitude() == -90 && getBoundingExtentNativeUnits().getNorthLatitude() == 90)
                refLatitude[0] -= 180;
        }
    }

    /**
     * provides elevations in a radians ({@link agi.foundation.coordinates.GeodeticDetails#getLongitude() longitude} x {@link agi.foundation.coordinates.GeodeticDetails#getLatitude() latitude}) extent
     */
    @Override
    public TerrainPosts getPosts(@Nonnull RasterTerrainIndexExtent postExtent)
    {
        // Read from compressed world terrain format
        final short defaultValue = -9999;
        // Every post starts at -9999, so posts outside all available cells keep that value.
        TerrainPostsInt16 posts = new TerrainPostsInt16(this, postExtent, defaultValue);

        // Find the cell indices covering the post extent
        int newSouth = (getLatitudePosts() - 1 - postExtent.getSouth()) / m_numberOfPostPerCell;
        // Post latitude indices count from the south, but cell rows count from the north, so
        // latitude is flipped before dividing. For example, with 2401 latitude posts and 1200
        // posts per cell, south post 0 gives (2400 - 0) / 1200 = 2.
        int newNorth = (getLatitudePosts() - 1 - postExtent.getNorth()) / m_numberOfPostPerCell;
        int newWest = postExtent.getWest() / m_numberOfPostPerCell;
        int newEast = postExtent.getEast() / m_numberOfPostPerCell;

        // calculate and adjust index to fall on the right tile
        if (postExtent.getEast() % m_numberOfPostPerCell == 0)
            --newEast;
        // A post exactly on a cell boundary is assigned to the lower-numbered cell. In the
        // example, newSouth becomes 2 - 1 = 1. Likewise an east post of 1200 yields cell 0 rather
        // than 1.
        if ((getLatitudePosts() - postExtent.getSouth() - 1) % m_numberOfPostPerCell == 0)
            --newSouth;

        // The last valid cell index on each axis. With 2401 posts and 1200 per cell this is 2400 /
        // 1200 - 1 = 1.
        int maxLatitudeIndexValue = (getLatitudePosts() - 1) / m_numberOfPostPerCell - 1;
        int maxLongitudeIndexValue = (getLongitudePosts() - 1) / m_numberOfPostPerCell - 1;

        // want to start at the top
        if (newNorth < 0)
            newNorth = 0;
        if (newSouth > maxLatitudeIndexValue)
            newSouth = maxLatitudeIndexValue;
        if (newEast > maxLongitudeIndexValue)
            newEast = maxLongitudeIndexValue;
        if (newWest < 0)
            newWest = 0;

        // Walks cell rows from the southern index up to the northern one, and columns west to
        // east. Each readData call fills only its own cell's share of the same posts object.
        for (int latitudeIndex = newSouth; latitudeIndex >= newNorth; --latitudeIndex)
        {
            for (int longitudeIndex = newWest; longitudeIndex <= newEast; ++longitudeIndex)
            {
                readData(latitudeIndex, longitudeIndex, posts);
            }
        }
        return posts;
    }

    /**
     * Converts the requested extent into row offsets counted from the north, relative to this
     * cell's file. It then reads only the needed rows and columns from the file.
     */
    private final void readData(int cellLatitudeIndex, int cellLongitudeIndex,
        TerrainPostsInt16 terrainPosts)
    {
        // Get the derived post ranges
        final int latitudePostBaseIndex = getLatitudePosts() - terrainPosts.getIndexExtent().getSouth() - 1;
        // The row from the north of the extent's northern post. The line above gives the same for
        // its southern post.
        final int latitudePostBaseIndexProcessing = getLatitudePosts() - terrainPosts.getIndexExtent().getNorth() - 1;
        final int longitudePostBaseIndex = terrainPosts.getIndexExtent().getWest();
        final int longitudePostEndIndex = terrainPosts.getIndexExtent().getEast();

        // Extent of the individual files only includes the extents in that file
        String fileName = PathHelper.combine(m_rootDirectory, cellLatitudeIndex + "-" + cellLongitudeIndex + ".gz");

        // For example, cell row 1, column 0 reads the file 1-0.gz under the root directory.
        FileStream fs = new FileStream(fileName, FileMode.OPEN, FileAccess.READ);
        try
        {
            GZIPInputStream stream = StreamHelper.createGZipStream(fs);
            try
            {
                byte[] buffer = new byte[DataFileFormatHeaderSize];
                // The whole 72-byte header is read first so the stream is positioned at the first
                // data row. Only ROWS and COLUMNS are used.
                TerrainStreamHelper.ensureRead(stream, buffer);
                int rows = s_bitConverter.toInt32(buffer, FileFormatHeader.ROWS.getValue());  // rows = latitude posts
                int columns = s_bitConverter.toInt32(buffer, FileFormatHeader.COLUMNS.getValue());// columns = longitude posts

                // derive the file post ranges
                int fileLatitudeBaseIndex = cellLatitudeIndex * m_numberOfPostPerCell;
                int fileLatitudeEndIndex = fileLatitudeBaseIndex + m_numberOfPostPerCell;
                int fileLongitudeBaseIndex = cellLongitudeIndex * m_numberOfPostPerCell;
                int fileLongitudeEndIndex = fileLongitudeBaseIndex + columns;
                // Extent bounds relative to the file's first row and column. A negative value
                // means the extent begins before this file.
                int adjLatitudeBaseIndex = latitudePostBaseIndex - fileLatitudeBaseIndex;
                int adjLatitudeEndIndex = latitudePostBaseIndexProcessing - fileLatitudeBaseIndex;
                int adjLongitudeBaseIndex = longitudePostBaseIndex - fileLongitudeBaseIndex;
                int adjLongitudeEndIndex = longitudePostEndIndex - fileLongitudeBaseIndex;

                // See which posts are in this file, fill in.
                // Value that will need adjustment depending on edge case
                int streamLatitudeTarget = adjLatitudeBaseIndex - adjLatitudeEndIndex;
                // By default, copying starts at the extent's northern row and column inside the
                // file, and the northern row lands at posts latitude index (south row - north
                // row).
                int streamLatitudeBaseIndex = adjLatitudeEndIndex;
                int streamLongitudeBaseIndex = adjLongitudeBaseIndex;
                int adjustedLongitudeBaseIndex = 0;

                // if the left or right indexes are off the sides
                if (adjLatitudeEndIndex < 0)
                {
                    // When the extent starts north of this file, reading begins at file row 0,
                    // which maps to posts latitude index adjLatitudeBaseIndex. For example, with
                    // rows 1100 to 1300 from the north and a file starting at 1200, this gives
                    // target 100 and 101 rows.
                    streamLatitudeTarget = adjLatitudeBaseIndex;
                    streamLatitudeBaseIndex = 0;
                }
                if (adjLongitudeBaseIndex < 0)
                {
                    // When the extent starts west of this file, file column 0 maps to posts
                    // longitude index -adjLongitudeBaseIndex rather than 0.
                    adjustedLongitudeBaseIndex = -adjLongitudeBaseIndex;
                    streamLongitudeBaseIndex = 0;
                }
                // Clamps the extent's southern and eastern ends to the last row and column this
                // file actually holds.
                if (adjLatitudeBaseIndex >= rows)
                {
                    adjLatitudeBaseIndex = rows - 1;
                }
                if (adjLongitudeEndIndex >= columns)
                {
                    adjLongitudeEndIndex = columns - 1;
                }
                // Inclusive counts of the rows and columns to copy from this file.
                int fileLatitudeCount = adjLatitudeBaseIndex - streamLatitudeBaseIndex + 1;
                int fileLongitudeCount = adjLongitudeEndIndex - streamLongitudeBaseIndex + 1;

                // A full row must be read even when fewer columns are needed, because gzip data
                // can only be consumed in order.
                buffer = new byte[DataSize * columns];

                // Skip rows until we get to the base latitude index
                for (int skipIndex = 0; skipIndex < streamLatitudeBaseIndex; ++skipIndex) // Latitude
                {
                    // Rows north of the extent are read and discarded to advance the stream.
                    TerrainStreamHelper.ensureRead(stream, buffer);
                }

                for (int latitudePostIndex = 0; latitudePostIndex < fileLatitudeCount; ++latitudePostIndex)
                {
                    TerrainStreamHelper.ensureRead(stream, buffer);

                    int byteIndex = DataSize * streamLongitudeBaseIndex;

                    // File values are big-endian. On a little-endian platform, only the needed
                    // pairs are swapped in place, so the platform-order toInt16 below reads them
                    // correctly.
                    if (BitConverter.isLittleEndian())
                    {
                        for (int i = 0; i < fileLongitudeCount; ++i)
                        {
                            byte temp = buffer[byteIndex];
                            buffer[byteIndex] = buffer[byteIndex + 1];
                            buffer[byteIndex + 1] = temp;
                            byteIndex += DataSize;
                        }
                        byteIndex = DataSize * streamLongitudeBaseIndex;
                    }

                    for (int i = 0; i < fileLongitudeCount; ++i)
                    {
                        // Posts are indexed [longitude][latitude] with latitude 0 at the extent's
                        // south, so each later file row (further south) lands one latitude index
                        // lower.
                        terrainPosts.Posts[i + adjustedLongitudeBaseIndex][streamLatitudeTarget -
                            latitudePostIndex] = BitConverter.toInt16(buffer, byteIndex);
                        byteIndex += DataSize;

                    }
                }
            }
            finally
            {
                // The gzip stream is closed before the file stream, and both are closed on any
                // read error.
                DisposeHelper.dispose(stream);
            }
        }
        finally
        {
            DisposeHelper.dispose(fs);
        }
    }
}
