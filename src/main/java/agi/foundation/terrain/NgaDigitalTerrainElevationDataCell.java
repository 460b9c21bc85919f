/*
 * Reads a DTED cell file in two stages. The constructor opens the file once for the 80-byte
 * header, sets the provider's shape, mean-sea-level reference surface and arc-second units, and
 * derives the post counts, intervals and extents. getPosts later reopens the file on each call and
 * seeks straight to each requested longitude record to decode its heights. The file name and the
 * record length computed from the header are what getPosts takes from construction, so its offsets
 * rely on the header's latitude count.
 */
package agi.foundation.terrain;

import agi.foundation.FloatingPointComparison;
import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.EncodingHelper;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.FileStream;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.SeekOrigin;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.coordinates.CartographicExtent;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * One DTED level 0, 1 or 2 cell file (MIL-PRF-89020B). Native units are arc-seconds; heights are
 * meters above the Earth's mean sea level.
 * <p>
 * The file starts with the 80-byte UHL, the 648-byte DSI and the 2700-byte ACC records. Then comes
 * one record per longitude line, west to east: a sentinel byte, a 3-byte block count, 2-byte
 * longitude and latitude counts, the heights south to north as big-endian signed-magnitude 16-bit
 * values, and a 4-byte checksum.
 */
class NgaDigitalTerrainElevationDataCell extends RasterTerrainProvider
{
    NgaDigitalTerrainElevationDataCell(@Nonnull String fileName, @Nonnull TerrainCacheGroup cacheGroup)
    {
        super(cacheGroup);

        m_fileName = fileName;

        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        setShape(WorldGeodeticSystem1984.getShape());
        setShapeFixedFrame(earth.getFixedFrame());
        setHeightReference(HeightReference.REFERENCE_SURFACE);
        setReferenceSurface(earth.getMeanSeaLevel());
        // Heights are referenced to this surface, so a null mean sea level ends construction with
        // an IllegalStateException before the file is opened.
        if (getReferenceSurface() == null)
        {
            throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
        }

        // Arc-seconds per radian (648000 / pi).
        setRadiansToNative(206264.80624709636);

        byte[] header = new byte[UserHeaderLength];
        // The stream serves only the header read and is disposed in the finally block whether or
        // not that read succeeds.
        FileStream stream = new FileStream(fileName, FileMode.OPEN, FileAccess.READ);
        try
        {
            TerrainStreamHelper.ensureRead(stream, header, Localization.getInvalidHeader());
        }
        finally
        {
            DisposeHelper.dispose(stream);
        }
        // The first three bytes must read UHL in ASCII; anything else is rejected before any field
        // is parsed.
        if (!getString(header, 0, 3).equals("UHL"))
        {
            throw new InvalidDataException(Localization.getInvalidHeader());
        }

        // The origin is the south-west post; intervals are in tenths of arc-seconds.
        double west = getAngle(header, 4, 'W');
        // Latitude starts at byte 12, right after the eight DDDMMSSH characters of longitude at
        // byte 4.
        double south = getAngle(header, 12, 'S');
        // Each interval is four ASCII digits; for example 0030 gives 3.0 arc-seconds.
        double deltaLongitude = getInt(header, 20, 4) / 10.0;
        double deltaLatitude = getInt(header, 24, 4) / 10.0;
        // The longitude line count is the number of records in the file; the latitude point count
        // is the number of heights in each record.
        int longitudeLines = getInt(header, 47, 4);
        int latitudePoints = getInt(header, 51, 4);
        // The last post lies count minus one intervals from the origin; 1201 lines at 3
        // arc-seconds from -360000 reach -360000 + 1200 * 3 = -356400.
        double east = west + (longitudeLines - 1) * deltaLongitude;
        double north = south + (latitudePoints - 1) * deltaLatitude;

        // Each record is 12 bytes of overhead plus two bytes per height; 1201 points give 12 +
        // 2402 = 2414 bytes.
        m_recordLength = RecordOverhead + 2 * latitudePoints;

        setLongitudePosts(longitudeLines);
        setLatitudePosts(latitudePoints);
        setDeltaLongitudeNativeUnits(deltaLongitude);
        setDeltaLatitudeNativeUnits(deltaLatitude);
        // Dividing by arc-seconds per radian makes the radian intervals describe the same grid as
        // the native ones.
        setDeltaLongitude(deltaLongitude / getRadiansToNative());
        setDeltaLatitude(deltaLatitude / getRadiansToNative());
        setBoundingExtentNativeUnits(new CartographicExtent(west, south, east, north, 648000.0));
        // West and south use the greater-or-equal round-trip division and east and north the
        // less-or-equal one, so, going by those helpers' names, the radian edges convert back
        // inside the native extent.
        setBoundingExtent(new CartographicExtent(
            FloatingPointComparison.divideRoundTripIsGreaterOrEqual(west, getRadiansToNative()),
            FloatingPointComparison.divideRoundTripIsGreaterOrEqual(south, getRadiansToNative()),
            FloatingPointComparison.divideRoundTripIsLessOrEqual(east, getRadiansToNative()),
            FloatingPointComparison.divideRoundTripIsLessOrEqual(north, getRadiansToNative())));
    }

    /**
     * Reads the posts of the extent's longitude lines from the file.
     */
    @Override
    public TerrainPosts getPosts(@Nonnull RasterTerrainIndexExtent extent)
    {
        // VoidValue is the decoded form of a void height: bytes FF FF give magnitude 32767 with
        // the sign bit set, so -32767.
        TerrainPostsInt16 posts = new TerrainPostsInt16(this, extent, VoidValue);
        // One buffer serves every column, since each column reads the same number of latitude
        // posts.
        byte[] buffer = new byte[2 * extent.getLatitudePosts()];
        // The file is reopened on each call, so calls share no stream position.
        FileStream stream = new FileStream(m_fileName, FileMode.OPEN, FileAccess.READ);
        try
        {
            for (int column = 0; column < extent.getLongitudePosts(); ++column)
            {
                // Offset = start of data + whole records before this line + 8-byte prefix + two
                // bytes per skipped southern post; west 2, south 10, record 2414 give 3428 + 4828
                // + 8 + 20 = 8284. The cast to long keeps the product from overflowing int.
                long offset = DataOffset + (long) (extent.getWest() + column) * m_recordLength + RecordPrefixLength + 2L * extent.getSouth();
                StreamHelper.seek(stream, offset, SeekOrigin.BEGIN);
                TerrainStreamHelper.ensureRead(stream, buffer);
                for (int row = 0; row < extent.getLatitudePosts(); ++row)
                {
                    // The two bytes are joined big-endian by hand; masking each with 0xFF stops
                    // sign extension from filling the high bits.
                    int value = ((buffer[2 * row] & 0xFF) << 8) | (buffer[2 * row + 1] & 0xFF);
                    // Signed magnitude: the top bit is the sign.
                    int magnitude = value & 0x7FFF;
                    // 0x8005 gives -5 and 0x0005 gives 5, where two's complement would read 0x8005
                    // as -32763.
                    posts.Posts[column][row] = (short) ((value & 0x8000) != 0 ? -magnitude : magnitude);
                }
            }
        }
        finally
        {
            // Disposed even when a seek or read throws partway through the columns.
            DisposeHelper.dispose(stream);
        }
        return posts;
    }

    /**
     * Reads an angle written DDDMMSSH, in arc-seconds, negative in the given hemisphere.
     */
    private static double getAngle(byte[] header, int offset, char negativeHemisphere)
    {
        // The three fields are parsed separately; 0751530W gives 75 * 3600 + 15 * 60 + 30 =
        // 270930, returned as -270930.
        int seconds = getInt(header, offset, 3) * 3600 + getInt(header, offset + 3, 2) * 60 + getInt(header, offset + 5, 2);
        // The eighth character is the hemisphere letter, compared directly against the negative
        // one.
        return header[offset + 7] == negativeHemisphere ? -seconds : seconds;
    }

    private static int getInt(byte[] bytes, int offset, int length)
    {
        // The invariant culture keeps parsing of the ASCII digits the same on any machine locale.
        return IntHelper.parse(getString(bytes, offset, length), CultureInfoHelper.getInvariantCulture());
    }

    private static String getString(byte[] bytes, int offset, int length)
    {
        return EncodingHelper.getString(StandardCharsets.US_ASCII, bytes, offset, length);
    }

    private static final int UserHeaderLength = 80;
    /**
     * The longitude records begin after the UHL, DSI and ACC records, 3428 bytes into the file.
     */
    private static final int DataOffset = 80 + 648 + 2700;
    /**
     * Sentinel, block count, longitude count and latitude count: 1 + 3 + 2 + 2 bytes.
     */
    private static final int RecordPrefixLength = 8;
    /**
     * The 8-byte prefix plus the 4-byte checksum at the end of each record.
     */
    private static final int RecordOverhead = 12;
    private static final short VoidValue = -32767;

    @Nonnull
    private final String m_fileName;
    /**
     * Bytes per longitude record, fixed by the header's latitude count.
     */
    private final int m_recordLength;
}
