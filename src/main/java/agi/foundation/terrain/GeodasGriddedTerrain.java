/*
 * Reads a GRD98 terrain grid through a stream factory. The constructor opens the file once and
 * checks the 128-byte header, picking the byte order in which the version field matches. From the
 * header it sets the provider's extent, post spacing, height scale and reference surface. getPosts
 * reopens the file on each request and copies the requested window of posts into a typed posts
 * object; the posts are stored after the header as rows running north to south, each row west to
 * east. The byte order, post type, post size, row length and null value found in the header are
 * kept in final fields that getPosts relies on.
 */
package agi.foundation.terrain;

import agi.foundation.FloatingPointComparison;
import agi.foundation.Localization;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.celestial.WorldGeodeticSystem1984;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.SeekOrigin;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.infrastructure.EndianBitConverter;
import agi.foundation.infrastructure.FileStreamFactory;
import agi.foundation.infrastructure.StreamFactory;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a Geodas GRD98 terrain provider.
 */
public class GeodasGriddedTerrain extends RasterTerrainProvider {
  // The stream factory used to open the grid file.
  @Nonnull
  private final StreamFactory m_streamFactory;

  // The converter to convert from binary into the correct order and types.
  @Nonnull
  private final EndianBitConverter m_converter;

  // The value used in the terrain raster to indicate a null value.
  private final int m_nullCell;

  // The number of bytes in each post.
  private final int m_bytesPerPost;

  // The number of bytes in an entire row of the terrain file.
  private final int m_bytesPerEntireRow;

  // The data type of the posts in the terrain file.
  @Nonnull
  private final PostDataType m_postType;

  // The length of the header in bytes.
  @SuppressWarnings("SpellCheckingInspection")
  private static final int HeaderLength = 128;

  /**
   * Value the first four header bytes must hold; it is checked in both byte orders to choose the
   * converter.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final int GRD98Version = 1000000001;
  /**
   * Codes read at header offset 72 that give the post type; each maps to one PostDataType constant
   * below.
   */
  private static final int GRD98Short = 2;
  private static final int GRD98Int = 4;
  private static final int GRD98Float = -4;

  /**
   * Initializes a new instance from a file path.
   *
   * @param fileName The path to the Geodas GRD98 file.
   */
  public GeodasGriddedTerrain(@Nonnull String fileName) {
    this(createFileStreamFactory(fileName), TerrainCacheGroup.getDefault());
  }

  /**
   * Initializes a new instance from a file path.
   *
   * @param fileName        The path to the Geodas GRD98 file.
   * @param terrainCacheGroup The shared caches used by this instance.
   */
  public GeodasGriddedTerrain(@Nonnull String fileName, @Nonnull TerrainCacheGroup terrainCacheGroup) {
    this(createFileStreamFactory(fileName), terrainCacheGroup);
  }

  /**
   * Initializes a new instance from a stream factory.
   *
   * @param streamFactory The stream factory that can open a Geodas GRD98 file.
   */
  public GeodasGriddedTerrain(@Nonnull StreamFactory streamFactory) {
    this(streamFactory, TerrainCacheGroup.getDefault());
  }

  /**
   * Initializes a new instance from a stream factory.
   *
   * @param streamFactory The stream factory that can open a Geodas GRD98 file.
   * @param terrainCacheGroup The shared caches used by this instance.
   */
  public GeodasGriddedTerrain(@Nonnull StreamFactory streamFactory, @Nonnull TerrainCacheGroup terrainCacheGroup) {
    super(terrainCacheGroup);

    if (streamFactory == null) {
      throw new ArgumentNullException("streamFactory");
    }

    m_streamFactory = streamFactory;

    // Heights are measured above Earth's mean sea level on the WGS84 shape, and construction fails
    // if the current context's Earth defines no mean sea level.
    EarthCentralBody centralBody = CentralBodiesFacet.getFromContext().getEarth();
    setShape(WorldGeodeticSystem1984.getShape());
    setShapeFixedFrame(centralBody.getFixedFrame());
    setHeightReference(HeightReference.REFERENCE_SURFACE);
    setReferenceSurface(centralBody.getMeanSeaLevel());
    if (getReferenceSurface() == null) {
      throw new IllegalStateException(Localization.getMeanSeaLevelNotDefined());
    }

    // Read the header to get at the essential information.
    EndianBitConverter converter = EndianBitConverter.getLittleEndian();

    // Only the header is read here, and its stream is closed before any field is parsed, so the
    // factory must be able to open the file again for every getPosts call.
    byte[] header = new byte[HeaderLength];
    InputStream stream = m_streamFactory.openStream();
    try {
      TerrainStreamHelper.ensureRead(stream, header);
    } finally {
      DisposeHelper.dispose(stream);
    }

    // Little-endian is tried first; if the version field does not match, the same bytes are reread
    // big-endian, and a file that matches in neither order is rejected.
    if (converter.toInt32(header, 0) != GRD98Version) {
      converter = EndianBitConverter.getBigEndian();
      if (converter.toInt32(header, 0) != GRD98Version) {
        throw new InvalidDataException(Localization.g98UnsupportedVersion(GRD98Version));
      }
    }

    // The header-length field at offset 4 must equal 128, the size of the buffer just read.
    if (converter.toInt32(header, 4) != header.length) {
      throw new InvalidDataException(Localization.getInvalidHeaderLength());
    }

    if (converter.toInt32(header, 8) != 1) {
      throw new InvalidDataException(Localization.getG98UnsupportedDataType());
    }

    // Each edge is converted from degrees, minutes and seconds to whole arc seconds; for example
    // 45, 30, 10 gives 3600*45 + 60*30 + 10 = 163810.
    @SuppressWarnings("SpellCheckingInspection")
    int northEdge = 3600 * converter.toInt32(header, 12) + 60 * converter.toInt32(header, 16) + converter.toInt32(header, 20);
    int latIncrement = converter.toInt32(header, 24);
    int latitudePosts = converter.toInt32(header, 28);
    int westEdge = 3600 * converter.toInt32(header, 32) + 60 * converter.toInt32(header, 36) + converter.toInt32(header, 40);
    int lonIncrement = converter.toInt32(header, 44);
    int longitudePosts = converter.toInt32(header, 48);

    // The south and east edges are derived from the post count and spacing rather than read; north
    // 163810 with increment 30 and 121 posts gives south 163810 - 30*120 = 160210.
    int southEdge = northEdge - latIncrement * (latitudePosts - 1);
    int eastEdge = westEdge + lonIncrement * (longitudePosts - 1);

    int scale = converter.toInt32(header, 64);
    // Scale 10 makes NativeToMeters 0.1, so a stored 1234 becomes 123.4 metres; scale 1 leaves
    // stored values in metres.
    if (scale != 1 && scale != 10) {
      throw new InvalidDataException(Localization.getInvalidScale());
    }

    // Posts equal to this value are handed to the posts objects as the null marker; for 16-bit
    // posts getPosts narrows it to short.
    m_nullCell = converter.toInt32(header, 68);

    switch (converter.toInt32(header, 72)) {
      // Float posts ignore the header scale, because scale is reset to 1 here.
      case GRD98Float:
        m_postType = PostDataType.FLOAT;
        m_bytesPerPost = 4;
        scale = 1;
        break;

      case GRD98Short:
        m_postType = PostDataType.INT16;
        m_bytesPerPost = 2;
        break;

      case GRD98Int:
        m_postType = PostDataType.INT32;
        m_bytesPerPost = 4;
        break;

      default:
        throw new InvalidDataException(Localization.getG98UnsupportedNumberType());
    }

    int verticalDatumType = converter.toInt32(header, 76);
    if (verticalDatumType != 0) {
      throw new InvalidDataException(Localization.terrainVerticalDatumUnsupported(verticalDatumType));
    }

    setDeltaLongitudeNativeUnits(lonIncrement);
    setDeltaLatitudeNativeUnits(latIncrement);

    // Cell registration at offset 84: code 0 leaves the post offsets untouched, while code 1 sets
    // the western offset to half a longitude spacing and the southern offset to minus half a
    // latitude spacing.
    switch (converter.toInt32(header, 84)) {
      case 0:
        // No offset is needed for this format.
        break;

      case 1:
        setWesternPostOffsetNativeUnits(getDeltaLongitudeNativeUnits() * 0.5);
        setSouthernPostOffsetNativeUnits(-getDeltaLatitudeNativeUnits() * 0.5);
        break;

      default:
        throw new InvalidDataException(Localization.getGeodasInvalidCellRegistration());
    }

    setLongitudePosts(longitudePosts);
    setLatitudePosts(latitudePosts);
    setNativeToMeters(1.0 / scale);
    // Arc seconds per radian.
    setRadiansToNative(206264.80624709636);
    // The native extent stays in arc seconds; the radian extent divides each edge by the arc
    // seconds per radian, using the greater-or-equal helper for west and south and the
    // less-or-equal helper for east and north.
    setBoundingExtentNativeUnits(new CartographicExtent(westEdge, southEdge, eastEdge, northEdge, 3600.0 * 180.0));
    setBoundingExtent(new CartographicExtent(
    FloatingPointComparison.divideRoundTripIsGreaterOrEqual(westEdge, getRadiansToNative()),
    FloatingPointComparison.divideRoundTripIsGreaterOrEqual(southEdge, getRadiansToNative()),
    FloatingPointComparison.divideRoundTripIsLessOrEqual(eastEdge, getRadiansToNative()),
    FloatingPointComparison.divideRoundTripIsLessOrEqual(northEdge, getRadiansToNative())));

    // Radian spacing is the extent divided by the number of intervals, one less than the post
    // count; for example, 241 posts span 240 intervals.
    setDeltaLongitude((getBoundingExtent().getEastLongitude() - getBoundingExtent().getWestLongitude()) /
    (getLongitudePosts() - 1));
    setDeltaLatitude((getBoundingExtent().getNorthLatitude() - getBoundingExtent().getSouthLatitude()) /
    (getLatitudePosts() - 1));

    // getPosts uses the full row size both to seek to the first requested row and to skip columns
    // outside the request.
    m_bytesPerEntireRow = getLongitudePosts() * m_bytesPerPost;
    // The byte order that matched the version is kept for decoding posts in getPosts.
    m_converter = converter;
  }

  /**
   * Both file-path constructors route through here, so a null name is rejected before the base
   * constructor runs; the file is opened read-only.
   */
  @Nonnull
  private static FileStreamFactory createFileStreamFactory(@Nonnull String fileName) {
    if (fileName == null) {
      throw new ArgumentNullException("fileName");
    }
    //noinspection resource
    return new FileStreamFactory(fileName, FileMode.OPEN, FileAccess.READ);
  }

  /**
   * Only the typed posts variable matching m_postType is assigned, and result refers to that same
   * object, which the read loop fills in place.
   */
  @Override
  public TerrainPosts getPosts(@Nonnull RasterTerrainIndexExtent extent) {
    TerrainPostsFloat postsFloat = null;
    TerrainPostsInt32 postsInt32 = null;
    TerrainPostsInt16 postsInt16 = null;
    TerrainPosts result;

    switch (m_postType) {
      case FLOAT:
        postsFloat = new TerrainPostsFloat(this, extent, m_nullCell);
        result = postsFloat;
        break;

      case INT32:
        postsInt32 = new TerrainPostsInt32(this, extent, m_nullCell);
        result = postsInt32;
        break;

      case INT16:
        postsInt16 = new TerrainPostsInt16(this, extent, (short) m_nullCell);
        result = postsInt16;
        break;

      default:
        throw new UnsupportedCaseException();
    }

    // Read in the entire row from west to east, then set it north to south.
    int bytesInOneRowOfRequest = extent.getLongitudePosts() * m_bytesPerPost;

    byte[] readBuffer = new byte[bytesInOneRowOfRequest];
    // After each row the stream skips the columns outside the request, so the next read starts at
    // the same west column one row further south. With 241 INT16 posts per row (482 bytes) and 50
    // requested posts (100 bytes), 382 bytes are skipped.
    int bytesToSkip = m_bytesPerEntireRow - bytesInOneRowOfRequest;

    InputStream stream = m_streamFactory.openStream();
    try {
      // The file stores the northmost row first, so the request's north row lies
      // getLatitudePosts()-1-north rows below the header. For 121 rows, north index 100, west
      // index 10 and 482-byte rows, the seek goes to 128 + 20*482 + 10*2 = 9788.
      StreamHelper.seek(stream, HeaderLength + (getLatitudePosts() - 1 - extent.getNorth()) * m_bytesPerEntireRow + extent.getWest() * m_bytesPerPost, SeekOrigin.BEGIN);
      // Latitude indices count up from the south, so filling starts at the top index and runs down
      // to 0 as rows are read southward.
      for (int latitudeIndex = extent.getLatitudePosts() - 1; latitudeIndex >= 0; --latitudeIndex) {
        TerrainStreamHelper.ensureRead(stream, readBuffer);
        int readBufferIndex = 0;
        for (int longitudeIndex = 0; longitudeIndex < extent.getLongitudePosts(); ++longitudeIndex) {
          switch (m_postType) {
            case FLOAT:
              assert postsFloat != null : "postsFloat != null";
              postsFloat.set(longitudeIndex, latitudeIndex, m_converter.toSingle(readBuffer, readBufferIndex));
              break;

            case INT32:
              assert postsInt32 != null : "postsInt32 != null";
              postsInt32.set(longitudeIndex, latitudeIndex, m_converter.toInt32(readBuffer, readBufferIndex));
              break;

            case INT16:
              assert postsInt16 != null : "postsInt16 != null";
              postsInt16.set(longitudeIndex, latitudeIndex, m_converter.toInt16(readBuffer, readBufferIndex));
              break;

            default:
              throw new UnsupportedCaseException();
          }

          // Posts are packed with no padding, so each post starts exactly one post size after the
          // previous one.
          readBufferIndex += m_bytesPerPost;
        }

        StreamHelper.seek(stream, bytesToSkip, SeekOrigin.CURRENT);
      }
    } finally {
      // The stream is closed even when a short read or a seek throws.
      DisposeHelper.dispose(stream);
    }

    return result;
  }

  /**
   * Ties each post type to its GRD98 header code. getFromValue reverses the mapping and throws for
   * any other code, and getDefault returns null rather than a constant.
   */
  private enum PostDataType implements Enumeration {
    FLOAT (GRD98Float),
    INT16 (GRD98Short),
    INT32 (GRD98Int);

    private final int value;

    PostDataType(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    @Nonnull
    public static PostDataType getFromValue(int value) {
      switch (value) {
        case GRD98Float: return FLOAT;
        case GRD98Short: return INT16;
        case GRD98Int:   return INT32;
        default: throw new IllegalArgumentException("Undefined enum value.");
      }
    }

    @Nullable
    public static PostDataType getDefault() {
      return null;
    }
  }
}
