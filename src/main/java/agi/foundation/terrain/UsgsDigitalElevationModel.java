/*
 * Reads a terrain raster from a text-formatted elevation file made of 1024-byte records. The
 * constructor parses the first record as a header, rejects unsupported reference systems, datums
 * and units, and derives post counts, grid spacing, extents and the byte size of a full profile
 * (one longitude column). getPosts then reads a rectangular block column by column: getColumnInfo
 * finds each column's profile in the stream and caches its offset in m_columnInfo under
 * m_columnInfoLockObj, and readPostsFullProfile or readPostsIncompleteProfile decodes six-byte
 * elevation fields with fastParse. Each getPosts call opens its own stream and disposes it in a
 * finally block, while the column cache is shared across calls.
 */
package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.EncodingHelper;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.SeekOrigin;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.compatibility.ValueType;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.FileStreamFactory;
import agi.foundation.infrastructure.StreamFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 Defines a U.S. Geological Survey (USGS) digital elevation model (DEM) file.
 <p>
 The terrain data is extracted from a file organized in the USGS DEM format with geographic
 ground coordinates, stored as a sequence of fixed-length records.
 <p>
 To read the terrain from a source other than a file, use the version of the UsgsDigitalElevationModel constructor
 that accepts a <see cref="StreamFactory"/> instead.
 */
public class UsgsDigitalElevationModel extends RasterTerrainProvider
{
    /** 
     Initializes a new instance of the <see cref="UsgsDigitalElevationModel"/>. The terrain data
     is loaded lazily from the file, and is cached using the default terrain cache.

     @param fileName Name of the file from which to extract the terrain.
     */
    public UsgsDigitalElevationModel(@Nonnull String fileName)
    {
        this(fileName, TerrainCacheGroup.getDefault());
    }

    /** 
     Initializes a new instance of the <see cref="UsgsDigitalElevationModel"/>. The terrain data
     is loaded lazily from the file, and is cached using the <see cref="TerrainCacheGroup"/>
     specified by cacheGroup.

     @param fileName Name of the file from which to extract the terrain.
    
     @param cacheGroup The cache used to store the terrain data.
     */
    public UsgsDigitalElevationModel(@Nonnull String fileName, @Nonnull TerrainCacheGroup cacheGroup)
    {
        // The file factory is built inside the this(...) argument, so the null check on fileName
        // has to live in the static helper; it runs before any other constructor code.
        this(createFileStreamFactory(fileName), cacheGroup);
    }

    /** 
     Initializes a new instance of the <see cref="UsgsDigitalElevationModel"/>. The terrain data
     is loaded lazily from the stream, and is cached using the default terrain cache.

     <p> The stream will be opened each time the terrain is loaded.

     */
    public UsgsDigitalElevationModel(@Nonnull StreamFactory streamFactory)
    {
        this(streamFactory, TerrainCacheGroup.getDefault());
    }

    /** 
     Initializes a new instance of the <see cref="UsgsDigitalElevationModel"/> class.

     The terrain data is loaded lazily from the stream, and is cached using the <see cref="TerrainCacheGroup"/>
     specified by cacheGroup.

     <p> The stream will be opened each time the terrain is loaded.

     */
    public UsgsDigitalElevationModel(@Nonnull StreamFactory streamFactory, @Nonnull TerrainCacheGroup cacheGroup)
    {
        super(cacheGroup);

        // This check can only come after super(cacheGroup), because Java requires the superclass
        // call to be the first statement.
        if (streamFactory == null)
        {
            throw new ArgumentNullException("streamFactory");
        }

        m_streamFactory = streamFactory;

        // Heights are given relative to a reference surface in the Earth fixed frame of the
        // current context; the surface itself is set below, once the vertical datum has been
        // checked.
        setShape(WorldGeodeticSystem1984.getShape());
        setShapeFixedFrame(CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        setHeightReference(HeightReference.REFERENCE_SURFACE);

        // The header is read only here; the stream is disposed in the finally block, and each
        // later getPosts call opens a fresh stream from the same factory.
        InputStream stream = m_streamFactory.openStream();
        try
        {
            // Only the first record is read, since every header field used below lies inside its
            // 1024 bytes.
            byte[] buffer = new byte[RecordLength];
            TerrainStreamHelper.ensureRead(stream, buffer);

            // This uses the strict integer parse. The datum fields below use the overload with a
            // fallback, so a datum field that does not parse gets a default value instead of
            // failing.
            int planimetricReferenceSystem = getInt(buffer, HeaderOffsetPlanimetricReferenceSystem, IntegerLength);
            if (planimetricReferenceSystem != PlanimetricReferenceSystem.GEOGRAPHIC.getValue())
            {
                throw new InvalidDataException(Localization.demPlanimetricSystemIsNotGeographic(planimetricReferenceSystem));
            }

            // A vertical datum field that does not parse yields UNSPECIFIED (0), which is accepted
            // here and treated like mean sea level.
            int verticalDatum = getInt(buffer, HeaderOffsetVerticalDatum, DatumIndicatorLength, VerticalDatum.UNSPECIFIED.getValue());
            if (verticalDatum != VerticalDatum.LOCAL_MEAN_SEA_LEVEL.getValue() &&
                verticalDatum != VerticalDatum.UNSPECIFIED.getValue()) // Assume Local Mean Sea Level if the vertical datum is not specified.
            {
                throw new InvalidDataException(Localization.terrainVerticalDatumUnsupported(verticalDatum));
            }

            // The reference surface comes from the Earth of the current context, so construction
            // fails if that context defines no mean sea level.
            setReferenceSurface(CentralBodiesFacet.getFromContext().getEarth().getMeanSeaLevel());
            if (getReferenceSurface() == null)
            {
                throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
            }

            // A field that does not parse falls back to UNSPECIFIED (0), which is rejected, so
            // only the code 3 passes.
            int horizontalDatum = getInt(buffer, HeaderOffsetHorizontalDatum, DatumIndicatorLength, HorizontalDatum.UNSPECIFIED.getValue());
            if (horizontalDatum != HorizontalDatum.WORLD_GEODETIC_SYSTEM1984.getValue())
            {
                throw new InvalidDataException(Localization.terrainHorizontalDatumUnsupported(horizontalDatum));
            }

            int groundCoordinateUnit = getInt(buffer, HeaderOffsetGroundCoordinateUnit, IntegerLength);
            double maximumLongitude;
            // For arc seconds the conversion factor is 3600 × 180 / π, about 206264.8 native units
            // per radian, and the longitude limit becomes 648000 arc seconds; for radians the
            // factor is 1 and the limit is π.
            if (groundCoordinateUnit == GroundCoordinateUnit.ARC_SECONDS.getValue())
            {
                setRadiansToNative(3600.0 * 180.0 / Math.PI);
                maximumLongitude = 180.0 * 3600.0;
            }
            else if (groundCoordinateUnit == GroundCoordinateUnit.RADIANS.getValue())
            {
                setRadiansToNative(1.0);
                maximumLongitude = Math.PI;
            }
            else
            {
                throw new InvalidDataException(Localization.terrainHorizontalUnitUnsupported(groundCoordinateUnit));
            }

            int elevationUnit = getInt(buffer, HeaderOffsetElevationUnit, IntegerLength);
            // The feet or meters factor set here is multiplied by the Z resolution further down,
            // so it is not yet the final scale.
            if (elevationUnit == ElevationUnit.FEET.getValue())
            {
                setNativeToMeters(MetersPerFoot);
            }
            else if (elevationUnit == ElevationUnit.METERS.getValue())
            {
                setNativeToMeters(1.0);
            }
            else
            {
                throw new InvalidDataException(Localization.terrainVerticalUnitUnsupported(elevationUnit));
            }

            // The corner coordinates are stored clockwise starting from the SW corner.

            double maximumLatitude = getDouble(buffer, HeaderOffsetNorthEastLatitude, DoublePrecisionLength);
            // The corners must form an axis-aligned rectangle: both northern latitudes, both
            // southern latitudes, both eastern longitudes and both western longitudes must be
            // exactly equal as parsed doubles, or the file is rejected.
            if (maximumLatitude != getDouble(buffer, HeaderOffsetNorthWestLatitude, DoublePrecisionLength))
            {
                throw new InvalidDataException(Localization.getDemCoordinatesDoNotDefineRectangle());
            }

            double minimumLatitude = getDouble(buffer, HeaderOffsetSouthWestLatitude, DoublePrecisionLength);
            if (minimumLatitude != getDouble(buffer, HeaderOffsetSouthEastLatitude, DoublePrecisionLength))
            {
                throw new InvalidDataException(Localization.getDemCoordinatesDoNotDefineRectangle());
            }

            double maximumLongitudeNativeUnits = getDouble(buffer, HeaderOffsetNorthEastLongitude, DoublePrecisionLength);
            if (maximumLongitudeNativeUnits != getDouble(buffer, HeaderOffsetSouthEastLongitude, DoublePrecisionLength))
            {
                throw new InvalidDataException(Localization.getDemCoordinatesDoNotDefineRectangle());
            }

            double minimumLongitudeNativeUnits = getDouble(buffer, HeaderOffsetNorthWestLongitude, DoublePrecisionLength);
            if (minimumLongitudeNativeUnits != getDouble(buffer, HeaderOffsetSouthWestLongitude, DoublePrecisionLength))
            {
                throw new InvalidDataException(Localization.getDemCoordinatesDoNotDefineRectangle());
            }

            // The profile count is checked below against the post count derived from the extent
            // and spacing.
            int profileCount = getInt(buffer, HeaderOffsetNumberOfProfiles, IntegerLength);
            // Resolutions are read from 12-byte fields. getDouble turns an exponent marker 'D'
            // into 'E', so a field such as 0.3D+01 parses as 3.0.
            setDeltaLongitudeNativeUnits(getDouble(buffer, HeaderOffsetXResolution, SinglePrecisionLength));
            setDeltaLatitudeNativeUnits(getDouble(buffer, HeaderOffsetYResolution, SinglePrecisionLength));
            // With feet and a Z resolution of 1.0, one stored unit becomes 0.3048 meters.
            setNativeToMeters(getNativeToMeters() * getDouble(buffer, HeaderOffsetZResolution, SinglePrecisionLength));
            // Post counts are span over spacing plus one, rounded to the nearest integer. For
            // example, a 3600 arc-second span with 3 arc-second spacing gives 1200 + 1 = 1201
            // posts.
            setLongitudePosts((int)Math.rint((maximumLongitudeNativeUnits - minimumLongitudeNativeUnits) / getDeltaLongitudeNativeUnits()) + 1);
            setLatitudePosts((int)Math.rint((maximumLatitude - minimumLatitude) / getDeltaLatitudeNativeUnits()) + 1);
            // The spacing is then recomputed as span / (posts − 1), so that the last post lands
            // exactly on the east or north edge even when the stored resolution was rounded.
            setDeltaLongitudeNativeUnits((maximumLongitudeNativeUnits - minimumLongitudeNativeUnits) / (getLongitudePosts() - 1)); // Eliminate round-off error.
            setDeltaLatitudeNativeUnits((maximumLatitude - minimumLatitude) / (getLatitudePosts() - 1)); // Eliminate round-off error.

            if (groundCoordinateUnit == GroundCoordinateUnit.ARC_SECONDS.getValue())
            {
                // Arc-second corners are divided by the radians-to-native factor to give the
                // radian extent. The native extent keeps the raw values and also carries the
                // longitude limit chosen above.
                setBoundingExtent(new CartographicExtent(minimumLongitudeNativeUnits / getRadiansToNative(), minimumLatitude / getRadiansToNative(), maximumLongitudeNativeUnits / getRadiansToNative(), maximumLatitude / getRadiansToNative()));
                setBoundingExtentNativeUnits(new CartographicExtent(minimumLongitudeNativeUnits, minimumLatitude, maximumLongitudeNativeUnits, maximumLatitude, maximumLongitude));
            }
            else if (groundCoordinateUnit == GroundCoordinateUnit.RADIANS.getValue())
            {
                setBoundingExtentNativeUnits(new CartographicExtent(minimumLongitudeNativeUnits, minimumLatitude, maximumLongitudeNativeUnits, maximumLatitude, maximumLongitude));
                // In radians the native and radian extents are the same object.
                setBoundingExtent(getBoundingExtentNativeUnits());
            }
            else
            {
                throw new InvalidDataException(Localization.terrainHorizontalUnitUnsupported(groundCoordinateUnit));
            }

            // These are the spacings in radians, derived from the radian extent in the same way as
            // the native spacings above.
            setDeltaLongitude((getBoundingExtent().getEastLongitude() - getBoundingExtent().getWestLongitude()) / (getLongitudePosts() - 1)); // Eliminate round-off error.
            setDeltaLatitude((getBoundingExtent().getNorthLatitude() - getBoundingExtent().getSouthLatitude()) / (getLatitudePosts() - 1)); // Eliminate round-off error.

            // The file must hold exactly one profile per longitude post; the assignment after the
            // check restates that agreed value.
            if (getLongitudePosts() != profileCount)
            {
                throw new InvalidDataException(Localization.getDemPostCountDifferentFromProfileCount());
            }
            setLongitudePosts(profileCount);

            // A full profile takes one record for its first 146 posts, then one record per 170
            // further posts, rounded up. For example, 1201 posts leave 1055 extra, and 1055 / 170
            // = 6 remainder 35, so 1 + 6 + 1 = 8 records, or 8192 bytes.
            int records = 1;
            int extraLatitudePosts = getLatitudePosts() - LatitudePointsInFirstRecord;
            if (extraLatitudePosts > 0)
            {
                records += extraLatitudePosts / LatitudePointsInAdditionalRecords;
                if ((extraLatitudePosts % LatitudePointsInAdditionalRecords) > 0)
                {
                    ++records;
                }
            }
            // The cast to long keeps the byte count, and the offsets multiplied from it, from
            // overflowing int.
            m_bytesPerProfile = records * (long)RecordLength;
        }
        finally
        {
            DisposeHelper.dispose(stream);
        }
    }

    @Nonnull
    private static FileStreamFactory createFileStreamFactory(@Nonnull String fileName)
    {
        if (fileName == null)
        {
            throw new ArgumentNullException("fileName");
        }

        // The file is opened read-only and must already exist.
        return new FileStreamFactory(fileName, FileMode.OPEN, FileAccess.READ);
    }

    private static int getInt(byte[] buffer, int start, int length)
    {
        // The field bytes are decoded as UTF-8 and parsed with the invariant culture.
        return IntHelper.parse(EncodingHelper.getString(StandardCharsets.UTF_8, buffer, start, length), CultureInfoHelper.getInvariantCulture());
    }

    private static int getInt(byte[] buffer, int start, int length, int defaultValue)
    {
        String str = EncodingHelper.getString(StandardCharsets.UTF_8, buffer, start, length);
        // The one-element array serves as the out parameter of tryParse; its value is used only
        // when parsing succeeds.
        int[] parsed = new int[] { 0 };
        boolean status = IntHelper.tryParse(str, parsed);

        if (status)
        {
            return parsed[0];
        }

        return defaultValue;
    }

    private static double getDouble(byte[] buffer, int start, int length)
    {
        // Exponent markers written as 'D' are rewritten to 'E' so that Double.parseDouble accepts
        // them.
        return Double.parseDouble(EncodingHelper.getString(StandardCharsets.UTF_8, buffer, start, length).replace('D', 'E'));
    }

    @Override
    public TerrainPosts getPosts(@Nonnull RasterTerrainIndexExtent extent)
    {
        TerrainPostsIntMinimum posts = new TerrainPostsIntMinimum(this, extent, -32767);

        byte[] buffer = new byte[RecordLength];

        // These offsets assume a profile that starts at latitude row 0 and holds every row; only
        // readPostsFullProfile uses them. For south = 10 the first post is at byte 144 + 60 = 204
        // of the profile's first record. For south = 200, startRecord is 54, so reading starts in
        // the second record (offset 1024) at byte 54 × 6 = 324.
        long offsetOfFirstProfile = 0;
        int startOfFirstElevationItem;
        if (extent.getSouth() < LatitudePointsInFirstRecord)
        {
            startOfFirstElevationItem = ProfileStartOfPosts + extent.getSouth() * PostLength;
        }
        else
        {
            int startRecord = extent.getSouth() - LatitudePointsInFirstRecord;
            offsetOfFirstProfile = (1 + (startRecord / LatitudePointsInAdditionalRecords)) * RecordLength;
            startOfFirstElevationItem = (startRecord % LatitudePointsInAdditionalRecords) * PostLength;
        }

        InputStream stream = m_streamFactory.openStream();
        try
        {
            // Columns are visited from west to east. getColumnInfo may walk the file forward and
            // extend the shared cache as it goes.
            for (int longitudeIndex = extent.getWest(); longitudeIndex <= extent.getEast(); ++longitudeIndex)
            {
                ColumnInfo columnInfo = getColumnInfo(stream, longitudeIndex, buffer);

                // The precomputed offsets are valid only when the profile starts at row 0 and
                // holds every latitude post; any other profile has its own offsets worked out per
                // column.
                if (columnInfo.FirstLatitudePostIndex == 0 && columnInfo.NumberOfPosts == getLatitudePosts())
                {
                    readPostsFullProfile(stream, extent, posts, longitudeIndex, buffer, startOfFirstElevationItem, offsetOfFirstProfile, columnInfo);
                }
                else
                {
                    readPostsIncompleteProfile(stream, extent, posts, longitudeIndex, buffer, columnInfo);
                }
            }
        }
        finally
        {
            DisposeHelper.dispose(stream);
        }

        return posts;
    }

    private final void readPostsIncompleteProfile(InputStream stream, RasterTerrainIndexExtent extent, TerrainPostsIntMinimum posts, int longitudeIndex, byte[] buffer, ColumnInfo info)
    {
        long startOfProfile;
        int numberOfPosts;
        int firstLatitudePostIndex;
        // The fields are copied under the lock because the same ColumnInfo objects live in the
        // shared cache.
        synchronized (m_columnInfoLockObj)
        {
            startOfProfile = info.StartOfProfile;
            numberOfPosts = info.NumberOfPosts;
            firstLatitudePostIndex = info.FirstLatitudePostIndex;
        }

        // The rows to read are the overlap between the requested rows and the rows the profile
        // holds. For example, a profile holding rows 100..149 with a request for rows 80..120
        // gives starting 100, offset into the profile 0, and ending 120.
        int startingIndex = Math.max(extent.getSouth(), firstLatitudePostIndex);
        int startOfElevationProperty = startingIndex - firstLatitudePostIndex;
        int endingIndex = Math.min(extent.getNorth(), firstLatitudePostIndex + numberOfPosts - 1);

        long offsetOfProfileShift = 0;
        int startOfFirstElevationItem = 0;
        int inputBufferOffset = 0;
        // This is true exactly when endingIndex >= startingIndex, meaning the overlap is not
        // empty; otherwise nothing is read and every row becomes void.
        if (((endingIndex - firstLatitudePostIndex) >= startOfElevationProperty))
        {
            // Positions are measured from the profile's own first row: up to 146 posts sit after
            // the 144-byte profile header in the first record, and later posts fall in the
            // following records, 170 to a record.
            if (startOfElevationProperty < LatitudePointsInFirstRecord)
            {
                offsetOfProfileShift = 0;
                startOfFirstElevationItem = ProfileStartOfPosts + (startOfElevationProperty * PostLength);

                StreamHelper.seek(stream, startOfProfile, SeekOrigin.BEGIN);
                TerrainStreamHelper.ensureRead(stream, buffer);
            }
            else
            {
                int startRecord = startOfElevationProperty - LatitudePointsInFirstRecord;
                offsetOfProfileShift = (1 + (startRecord / LatitudePointsInAdditionalRecords)) * RecordLength;
                startOfFirstElevationItem = (startRecord % LatitudePointsInAdditionalRecords) * PostLength;
            }

            // The buffer is filled with the record that holds the first overlapping post, and
            // parsing starts at that post's byte position.
            StreamHelper.seek(stream, startOfProfile + offsetOfProfileShift, SeekOrigin.BEGIN);
            TerrainStreamHelper.ensureRead(stream, buffer);
            inputBufferOffset = startOfFirstElevationItem;
        }

        for (int index = extent.getSouth(); index <= extent.getNorth(); ++index)
        {
            // Requested rows that the profile does not cover are set to the void value of the
            // posts object.
            if (index >= startingIndex && index <= endingIndex)
            {
                int value = fastParse(buffer, inputBufferOffset);
                posts.set(longitudeIndex - extent.getWest(), index - extent.getSouth(), value);
                inputBufferOffset += PostLength;

                // Each record holds 1020 bytes of posts. After the last post of a record the
                // offset reaches 1020, and 1020 + 6 >= 1024, so the next record is read. This
                // depends on the stream sitting directly after the current record.
                if ((inputBufferOffset + PostLength) >= RecordLength)
                {
                    TerrainStreamHelper.ensureRead(stream, buffer);
                    inputBufferOffset = 0;
                }
            }
            else
            {
                posts.set(longitudeIndex - extent.getWest(), index - extent.getSouth(), posts.getVoidValue());
            }
        }
    }

    /**
     * The caller has already checked that this profile starts at row 0 and holds all rows, so the
     * offsets computed once in getPosts apply to every such column.
     */
    private final void readPostsFullProfile(InputStream stream, RasterTerrainIndexExtent extent, TerrainPostsIntMinimum posts, int longitudeIndex, byte[] buffer, int startOfFirstElevationItem, long offsetOfFirstProfile, ColumnInfo info)
    {
        long profileOffset;
        synchronized (m_columnInfoLockObj)
        {
            profileOffset = info.StartOfProfile + offsetOfFirstProfile;
        }

        StreamHelper.seek(stream, profileOffset, SeekOrigin.BEGIN);
        TerrainStreamHelper.ensureRead(stream, buffer);

        int inputBufferOffset = startOfFirstElevationItem;
        // Every requested row is read; no void filling is needed because the profile covers the
        // whole latitude range.
        for (int index = extent.getSouth(); index <= extent.getNorth(); ++index)
        {
            int value = fastParse(buffer, inputBufferOffset);

            posts.set(longitudeIndex - extent.getWest(), index - extent.getSouth(), value);
            inputBufferOffset += PostLength;
            // The record rollover works the same way as in the incomplete-profile reader.
            if ((inputBufferOffset + PostLength) >= RecordLength)
            {
                TerrainStreamHelper.ensureRead(stream, buffer);
                inputBufferOffset = 0;
            }
        }
    }

    /**
     * Returns the cached entry if there is one. Otherwise it first tries one seek, assuming every
     * uncached profile up to this column is full-length, and checks the header found there. If
     * that check fails, it walks profile by profile from the last known one, reading each header.
     * Either way the cache is replaced by an array covering indices 0..longitudeIndex.
     */
    @Nonnull
    private final ColumnInfo getColumnInfo(InputStream stream, int longitudeIndex, byte[] buffer)
    {
        int lastColumnIndex;
        long startOfLastProfile;
        long startOfNextProfile;
        synchronized (m_columnInfoLockObj)
        {
            lastColumnIndex = m_columnInfo.length - 1;
            if (longitudeIndex <= lastColumnIndex)
            {
                return m_columnInfo[longitudeIndex];
            }

            // With an empty cache lastColumnIndex is −1, and profiles start after the 1024-byte
            // header record. For example, longitudeIndex 5 with 8192 bytes per profile gives 1024
            // + 5 × 8192 = 41984.
            startOfLastProfile = (lastColumnIndex >= 0) ? m_columnInfo[lastColumnIndex].StartOfProfile + m_columnInfo[lastColumnIndex].LengthOfProfile : RecordLength;
            startOfNextProfile = startOfLastProfile + ((longitudeIndex - lastColumnIndex - 1) * m_bytesPerProfile);
        }

        // The guessed offset is accepted only if the seek lands on it, a whole record can be read
        // there, and the profile header shows row 1, column longitudeIndex + 1 (columns are
        // 1-based) and one column.
        boolean validFile = StreamHelper.seek(stream, startOfNextProfile, SeekOrigin.BEGIN) == startOfNextProfile;
        validFile = validFile && TerrainStreamHelper.read(stream, buffer) == buffer.length;
        validFile = validFile && getInt(buffer, ProfileOffsetRowNumber, IntegerLength, 0) == 1;
        validFile = validFile && getInt(buffer, ProfileOffsetColumnNumber, IntegerLength, 0) == (longitudeIndex + 1);
        validFile = validFile && getInt(buffer, ProfileOffsetNumberOfColumns, IntegerLength, 0) == 1;

        // If our optimistic file header checks worked, assume we found a valid profile at the expected spot.
        // If something was wrong with these values, bail out to the careful-but-slow path and
        // read the profile headers of all intervening profiles
        if (validFile)
        {
            // The lock was released while reading, so another thread may have extended the cache
            // meanwhile; the check is repeated before anything is built.
            synchronized (m_columnInfoLockObj)
            {
                if (longitudeIndex < m_columnInfo.length)
                {
                    return m_columnInfo[longitudeIndex];
                }

                // The new array is filled with fresh entries first, and then the existing entries
                // are copied into the lower indices.
                ColumnInfo[] newColumnInfo = new ColumnInfo[longitudeIndex + 1];
                for (int i = 0; i < longitudeIndex + 1; i++)
                {
                    newColumnInfo[i] = new ColumnInfo();
                }

                ArrayHelper.copy(m_columnInfo, newColumnInfo, m_columnInfo.length);

                // Columns skipped by the single seek are not read from the file; they are recorded
                // as full-length profiles that start at row 0, matching the assumption the seek
                // just confirmed.
                for (int i = m_columnInfo.length; i < longitudeIndex; ++i)
                {
                    newColumnInfo[i].StartOfProfile = startOfLastProfile + ((i - lastColumnIndex - 1) * m_bytesPerProfile);
                    newColumnInfo[i].LengthOfProfile = m_bytesPerProfile;
                    newColumnInfo[i].NumberOfPosts = getLatitudePosts();
                    newColumnInfo[i].FirstLatitudePostIndex = 0;
                }

                newColumnInfo[longitudeIndex].StartOfProfile = startOfLastProfile + ((longitudeIndex - lastColumnIndex - 1) * m_bytesPerProfile);
                // Only the requested column's header, already in the buffer, is parsed for its row
                // count, length and first row.
                newColumnInfo[longitudeIndex].fillColumnInfo(this, buffer);
                m_columnInfo = newColumnInfo;
                return m_columnInfo[longitudeIndex];
            }
        }
        else
        {
            // The single-seek optimization didn't work. Try again the "slow" way:
            // start at the last good profile, read its contents, then seek
            // over all intervening profiles to get to the desired one.
            synchronized (m_columnInfoLockObj)
            {
                if (longitudeIndex < m_columnInfo.length)
                {
                    return m_columnInfo[longitudeIndex];
                }

                ColumnInfo[] newColumnInfo = new ColumnInfo[longitudeIndex + 1];
                for (int i = 0; i < longitudeIndex + 1; i++)
                {
                    newColumnInfo[i] = new ColumnInfo();
                }

                ArrayHelper.copy(m_columnInfo, newColumnInfo, m_columnInfo.length);

                // With no cache, the walk starts at the first profile, right after the header
                // record, and reads its header.
                if (m_columnInfo.length == 0)
                {
                    newColumnInfo[0].StartOfProfile = RecordLength;
                    StreamHelper.seek(stream, newColumnInfo[0].StartOfProfile, SeekOrigin.BEGIN);
                    TerrainStreamHelper.ensureRead(stream, buffer);
                    newColumnInfo[0].fillColumnInfo(this, buffer);

                    for (int i = 1; i <= longitudeIndex; ++i)
                    {
                        // Reading a header consumes one record, so only the remaining
                        // LengthOfProfile − 1024 bytes are skipped to reach the next profile.
                        if (newColumnInfo[i - 1].LengthOfProfile > RecordLength)
                        {
                            StreamHelper.seek(stream, newColumnInfo[i - 1].LengthOfProfile - RecordLength, SeekOrigin.CURRENT);
                        }
                        TerrainStreamHelper.ensureRead(stream, buffer);

                        newColumnInfo[i].StartOfProfile = newColumnInfo[i - 1].StartOfProfile + newColumnInfo[i - 1].LengthOfProfile;
                        newColumnInfo[i].fillColumnInfo(this, buffer);
                    }
                }
                else
                {
                    // With a cache, the stream is placed just after the first record of the last
                    // cached profile, so the same skip logic applies to it.
                    StreamHelper.seek(stream, newColumnInfo[m_columnInfo.length - 1].StartOfProfile + RecordLength, SeekOrigin.BEGIN);
                    for (int i = m_columnInfo.length; i <= longitudeIndex; ++i)
                    {
                        if (newColumnInfo[i - 1].LengthOfProfile > RecordLength)
                        {
                            StreamHelper.seek(stream, newColumnInfo[i - 1].LengthOfProfile - RecordLength, SeekOrigin.CURRENT);
                        }
                        TerrainStreamHelper.ensureRead(stream, buffer);

                        newColumnInfo[i].StartOfProfile = newColumnInfo[i - 1].StartOfProfile + newColumnInfo[i - 1].LengthOfProfile;
                        newColumnInfo[i].fillColumnInfo(this, buffer);
                    }
                }

                m_columnInfo = newColumnInfo;
                return m_columnInfo[longitudeIndex];
            }
        }
    }

    /**
     * Parses a right-aligned six-character integer field from its last byte backwards, subtracting
     * '0' (48) to get each digit. The first byte below '0' ends the number: '-' (45) gives −3 and
     * negates the result, while a space or '+' leaves it positive. For example, "  -123" reads 3,
     * then 23, then 123, then '-' and returns −123. A field with six digits is read in full.
     */
    private static int fastParse(byte[] buffer, int offset)
    {
        int chunk = buffer[offset + 5] - 48;
        int part = buffer[offset + 4] - 48;
        if (part < 0)
        {
            return (part == -3) ? -chunk : chunk;
        }

        int result = chunk + 10 * part;

        part = buffer[offset + 3] - 48;
        if (part < 0)
        {
            return (part == -3) ? -result : result;
        }
        result += 100 * part;

        part = buffer[offset + 2] - 48;
        if (part < 0)
        {
            return (part == -3) ? -result : result;
        }
        result += 1000 * part;

        part = buffer[offset + 1] - 48;
        if (part < 0)
        {
            return (part == -3) ? -result : result;
        }
        result += 10000 * part;

        part = buffer[offset] - 48;
        if (part < 0)
        {
            return (part == -3) ? -result : result;
        }
        result += 100000 * part;
        return result;
    }

    /**
     * Every header and profile record is exactly this many bytes; offsets into the stream are
     * multiples of it plus a field position.
     */
    private static final int RecordLength = 1024;

    /**
     * A first profile record has a 144-byte header and then 146 six-byte posts (144 + 876 = 1020);
     * later records hold 170 posts (1020 bytes). Both leave 4 bytes unused, which the rollover
     * test relies on.
     */
    private static final int LatitudePointsInFirstRecord = 146;
    private static final int LatitudePointsInAdditionalRecords = 170;

    private static final int ProfileStartOfPosts = 144;

    private static final int PostLength = 6;
    private static final int IntegerLength = 6;
    private static final int DoublePrecisionLength = 24;
    private static final int SinglePrecisionLength = 12;
    private static final int DatumIndicatorLength = 2;

    /**
     * These are byte offsets of text fields inside the 1024-byte header record.
     */
    private static final int HeaderOffsetPlanimetricReferenceSystem = 156;
    private static final int HeaderOffsetGroundCoordinateUnit = 528;
    private static final int HeaderOffsetElevationUnit = 534;

    private static final int HeaderOffsetSouthWestLongitude = 546;
    private static final int HeaderOffsetSouthWestLatitude = 570;
    private static final int HeaderOffsetNorthWestLongitude = 594;
    private static final int HeaderOffsetNorthWestLatitude = 618;
    private static final int HeaderOffsetNorthEastLongitude = 642;
    private static final int HeaderOffsetNorthEastLatitude = 666;
    private static final int HeaderOffsetSouthEastLongitude = 690;
    private static final int HeaderOffsetSouthEastLatitude = 714;
    private static final int HeaderOffsetMinimumElevation = 738;

    private static final int HeaderOffsetMaximumElevation = 762;
    private static final int HeaderOffsetXResolution = 816;
    private static final int HeaderOffsetYResolution = 828;
    private static final int HeaderOffsetZResolution = 840;

    private static final int HeaderOffsetNumberOfProfiles = 858;

    private static final int HeaderOffsetVerticalDatum = 888;
    private static final int HeaderOffsetHorizontalDatum = 890;

    /**
     * These are byte offsets of text fields inside the first record of each profile.
     */
    private static final int ProfileOffsetRowNumber = 0;
    private static final int ProfileOffsetColumnNumber = 6;
    private static final int ProfileOffsetNumberOfRows = 12;
    private static final int ProfileOffsetNumberOfColumns = 18;
    private static final int ProfileOffsetLongitudeOfFirstElevation = 24;
    private static final int ProfileOffsetLatitudeOfFirstElevation = 48;

    private static final double MetersPerFoot = 0.3048;

    private StreamFactory m_streamFactory;
    /**
     * Set by the constructor from the file's latitude post count; used as the assumed size of
     * every profile that has not been read.
     */
    private long m_bytesPerProfile;

    /**
     * Guards m_columnInfo and the fields of its entries, which getPosts calls on different threads
     * may read and extend.
     */
    private Object m_columnInfoLockObj = new Object();

    /**
     * Describes one longitude column: the byte offset of its profile, its length in whole records,
     * how many latitude posts it holds, and the grid row of its first post.
     */
    private static final class ColumnInfo implements ValueType, ICloneable
    {
        public long StartOfProfile;
        public long LengthOfProfile;
        public int NumberOfPosts;
        public int FirstLatitudePostIndex;

        /**
         * Takes the buffer holding a profile's first record. The length uses the same record
         * arithmetic as the constructor. The first row index comes from the profile's first
         * latitude measured from the south edge in native spacings: for example, south 0, spacing
         * 3 and latitude 300 give row 100. StartOfProfile is not set here; callers set it.
         */
        public final void fillColumnInfo(UsgsDigitalElevationModel owner, byte[] buffer)
        {
            NumberOfPosts = getInt(buffer, ProfileOffsetNumberOfRows, IntegerLength);
            int records = 1;
            int extraLatitudePosts = NumberOfPosts - LatitudePointsInFirstRecord;
            if (extraLatitudePosts > 0)
            {
                records += (extraLatitudePosts / LatitudePointsInAdditionalRecords);
                if ((extraLatitudePosts % LatitudePointsInAdditionalRecords) > 0)
                {
                    ++records;
                }
            }
            LengthOfProfile = records * (long)RecordLength;

            double minimumLatitude = getDouble(buffer, ProfileOffsetLatitudeOfFirstElevation, DoublePrecisionLength);
            FirstLatitudePostIndex = (int)Math.rint((minimumLatitude - owner.getBoundingExtentNativeUnits().getSouthLatitude()) / owner.getDeltaLatitudeNativeUnits());
        }
        
        @Override
        @Nonnull
        public final ColumnInfo clone()
        {
            try
            {
                // All fields are primitives, so the field-by-field copy from Object.clone gives an
                // independent value.
                return (ColumnInfo)super.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                // ICloneable implies this should never happen
                throw new AssertionError();
            }
        }
        
        @Override
        public boolean equals(Object other)
        {
            if (other == this)
            {
                return true;
            }
            
            if (!(other instanceof ColumnInfo))
            {
                return false;
            }
            
            ColumnInfo value = (ColumnInfo)other;
            // Two entries are equal when all four location fields match.
            return this.StartOfProfile == value.StartOfProfile
                && this.LengthOfProfile == value.LengthOfProfile
                && this.NumberOfPosts == value.NumberOfPosts
                && this.FirstLatitudePostIndex == value.FirstLatitudePostIndex;
        }
        
        @Override
        public int hashCode()
        {
            // Combines the four fields with the usual 17/31 scheme, so equal entries hash alike.
            int hashCode = 17;
            
            hashCode = 31 * hashCode + Long.hashCode(this.StartOfProfile);
            hashCode = 31 * hashCode + Long.hashCode(this.LengthOfProfile);
            hashCode = 31 * hashCode + this.NumberOfPosts;
            hashCode = 31 * hashCode + this.FirstLatitudePostIndex;
            
            return hashCode;
        }
    }

    /**
     * Indexed by longitude post index and holding every index from 0 up to its length. It starts
     * empty and is only ever replaced by a longer array.
     */
    private ColumnInfo[] m_columnInfo = new ColumnInfo[0];
    
    /**
     * The enums below map the numeric header codes. The constructor compares codes through
     * getValue rather than getFromValue, so an unknown code gives a localized InvalidDataException
     * instead of the IllegalArgumentException thrown here.
     */
    private enum PlanimetricReferenceSystem implements Enumeration
    {
        GEOGRAPHIC(0);
        
        private final int value;
        
        PlanimetricReferenceSystem(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
            
        @Nonnull
        public static PlanimetricReferenceSystem getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return GEOGRAPHIC;
                    
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        
        @Nonnull
        public static PlanimetricReferenceSystem getDefault()
        {
            return GEOGRAPHIC;
        }
    }
    
    private enum VerticalDatum implements Enumeration
    {
        UNSPECIFIED(0),
        LOCAL_MEAN_SEA_LEVEL(1);
        
        private final int value;
        
        VerticalDatum(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
            
        @Nonnull
        public static VerticalDatum getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return UNSPECIFIED;
                    
                case 1:
                    return LOCAL_MEAN_SEA_LEVEL;
                    
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        
        @Nonnull
        public static VerticalDatum getDefault()
        {
            return UNSPECIFIED;
        }
    }
    
    private enum HorizontalDatum implements Enumeration
    {
        UNSPECIFIED(0),
        WORLD_GEODETIC_SYSTEM1984(3);
        
        private final int value;
        
        HorizontalDatum(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
            
        @Nonnull
        public static HorizontalDatum getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return UNSPECIFIED;
                    
                case 3:
                    return WORLD_GEODETIC_SYSTEM1984;
                    
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        
        @Nonnull
        public static HorizontalDatum getDefault()
        {
            return UNSPECIFIED;
        }
    }
    
    private enum GroundCoordinateUnit implements Enumeration
    {
        RADIANS(0),
        ARC_SECONDS(3);
        
        private final int value;
        
        GroundCoordinateUnit(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
            
        @Nonnull
        public static GroundCoordinateUnit getFromValue(int value)
        {
            switch (value)
            {
                case 0:
                    return RADIANS;
                    
                case 3:
                    return ARC_SECONDS;
                    
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        
        @Nonnull
        public static GroundCoordinateUnit getDefault()
        {
            return RADIANS;
        }
    }
    
    private enum ElevationUnit implements Enumeration
    {
        FEET(1),
        METERS(2);
        
        private final int value;
        
        ElevationUnit(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return this.value;
        }
            
        @Nonnull
        public static ElevationUnit getFromValue(int value)
        {
            switch (value)
            {
                case 1:
                    return FEET;
                    
                case 2:
                    return METERS;
                    
                default:
                    throw new IllegalArgumentException("Undefined enum value.");
            }
        }
        
        /**
         * Elevation units have no default; the constructor rejects any code other than feet or
         * meters.
         */
        @Nullable
        public static ElevationUnit getDefault()
        {
            return null;
        }
    }
}
