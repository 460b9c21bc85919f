/*
 * Reads a terrain file of compressed, adaptively meshed altitude data and serves rectangular grids
 * of altitude posts from it. The constructor parses the fixed-size header and the length-prefixed
 * central body name once, and derives the post spacings, post counts and border offsets from the
 * header bounds. Each getPosts call picks a PostHandler subclass by the stored altitude type. The
 * handler walks the chunk tree from the first chunk header down to every leaf that overlaps the
 * request, inflates that leaf's zlib block and rebuilds its quadtree mesh in up to three passes,
 * which writes altitudes into a flat PostBuffer. The buffer is then copied into a typed
 * TerrainPosts grid, and its outermost rows and columns are extrapolated to the terrain edge; the
 * handlers depend on m_chunkHeaderStartPoint, m_stackDepth and the post counts that the
 * constructor sets.
 */
package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.EncodingHelper;
import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.MathHelper;
import agi.foundation.compatibility.MemoryStream;
import agi.foundation.compatibility.MidpointRounding;
import agi.foundation.compatibility.SeekOrigin;
import agi.foundation.compatibility.Stack;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.coordinates.Quaternion;
import agi.foundation.infrastructure.EndianBitConverter;
import agi.foundation.infrastructure.FileStreamFactory;
import agi.foundation.infrastructure.StreamFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;

/**
 * Terrain provider that reads AGI processed data terrain (PDTT) files, whose altitude data is stored compressed.
 */
public class AGIProcessedDataTerrain extends RasterTerrainProvider {
    /**
     * Every multi-byte field this class reads, in the fixed header, the chunk and vertex array
     * headers and the inflated chunk data, goes through this shared little-endian converter.
     */
    @Nonnull
    private static final EndianBitConverter s_bitConverter = EndianBitConverter.getLittleEndian();
    /**
     * Indices into the four-element boundary arrays used throughout: north and south hold post row
     * indices, west and east hold post column indices. Rows here count from the northern edge,
     * because getPosts flips the extent's latitude indices before the chunk walk starts.
     */
    private static final int CardinalDirectionN = 0;
    private static final int CardinalDirectionS = 1;
    private static final int CardinalDirectionW = 2;
    private static final int CardinalDirectionE = 3;
    private static final int NumCardinalDirections = 4;

    /**
     * Single-bit masks picked by the low three bits of the split-flag counter, so flag n is bit n
     * % 8 of byte n / 8, least significant bit first; flag 10, for example, is tested with mask 4
     * against the second flag byte.
     */
    @Nonnull
    private static final int[] s_vertexOnOffMask = {1, 2, 4, 8, 16, 32, 64, 128};

    /**
     * Both the constructor and each getPosts call open their own stream from this factory, and
     * each disposes that stream in a finally block before returning or throwing.
     */
    @Nonnull
    private final StreamFactory m_streamFactory;

    /**
     * Parsed once in the constructor and then passed read-only to every PostHandler created by
     * getPosts.
     */
    @Nonnull
    private final PDTTHeader m_header;
    /**
     * File offset of chunk header 0, the root of the chunk tree. A chunk whose ChildId is k has
     * its children's headers stored one after another starting at this offset plus k *
     * ChunkHeaderSize.
     */
    private final long m_chunkHeaderStartPoint;
    /**
     * Sizes in bytes of the fixed header, one chunk header and one vertex array header; each
     * matches the byte layout listed in PDTTHeader, FileChunk and VertexArrayHeader respectively.
     */
    private static final int HeaderSize = 132;
    private static final int ChunkHeaderSize = 24;
    private static final int VertexArrayHeaderSize = 20;
    /**
     * Number of significant bits in the larger of Width and Height plus one; the mesh decoder
     * sizes its cell stack from it.
     */
    private final int m_stackDepth;

    /**
     * Initializes a new instance of the AGIProcessedDataTerrain class, specifying the location of the PDTT file.
     * @param fileName The name and location of the PDTT file that will be processed.
     */
    public AGIProcessedDataTerrain(@Nonnull final String fileName) {
        this(createFileStreamFactory(fileName), TerrainCacheGroup.getDefault());
    }
    /**
     * Initializes a new instance of the AGIProcessedDataTerrain class, specifying the location of the PDTT file.
     * @param fileName The name and location of the PDTT file that will be processed.
     * @param cache The cache used for this instance.
     */
    public AGIProcessedDataTerrain(@Nonnull final String fileName, @Nonnull final TerrainCacheGroup cache) {
        this(createFileStreamFactory(fileName), cache);
    }

    /**
     * Initializes a new instance of the AGIProcessedDataTerrain class, using a stream factory to access the PDTT data.
     * @param streamFactory The stream factory used to access the underlying data.
     */
    public AGIProcessedDataTerrain(@Nonnull final StreamFactory streamFactory) {
        this(streamFactory, TerrainCacheGroup.getDefault());
    }

    /**
     * Initializes a new instance of the AGIProcessedDataTerrain class, using a stream factory to access the PDTT data.
     * @param streamFactory The stream factory used to access the underlying data.
     * @param cache The cache used for this instance.
     */
    public AGIProcessedDataTerrain(@Nonnull final StreamFactory streamFactory, @Nonnull final TerrainCacheGroup cache) {
        // The cache goes to the base class first; the stream factory is checked for null right
        // after and before anything is read.
        super(cache);

        if(streamFactory == null) {
            throw new ArgumentNullException("streamFactory");
        }

        this.m_streamFactory = streamFactory;

        // Altitudes are taken relative to the central body's shape, and since the header stores
        // every angle in radians the native angle unit is the radian, giving a conversion factor
        // of 1.
        this.setHeightReference(HeightReference.SHAPE);
        this.setReferenceSurface(null);
        this.setRadiansToNative(1.0);

        String uid;

        // Only the 132-byte header and the central body name are read here; the finally block
        // disposes the stream whether a read, a header check or the name decode throws.
        final InputStream stream = streamFactory.openStream();
        try {
            // The same 132-byte array is reused below for the name, which is why the name length
            // is capped at the array's length.
            byte[] buffer = new byte[HeaderSize];
            TerrainStreamHelper.ensureRead(stream, buffer, Localization.getInvalidHeaderLength());
            this.m_header = new PDTTHeader(buffer);

            // Stored altitudes are multiplied by the header's AltToMeter factor to get meters.
            this.setNativeToMeters(this.m_header.AltToMeter);

            // Of the eight bytes that follow the header only the int32 at offset 4 is used: the
            // byte length of the ASCII central body name that comes next.
            TerrainStreamHelper.ensureRead(stream, buffer, 0, 8, Localization.getInvalidHeader());
            final int stringLength = s_bitConverter.toInt32(buffer, 4);
            // A negative length, or one longer than the 132-byte buffer, is rejected before the
            // name is read into that buffer.
            if(stringLength < 0 || stringLength > buffer.length) {
                throw new InvalidDataException(Localization.getInvalidHeader());
            }

            TerrainStreamHelper.ensureRead(stream, buffer, 0, stringLength, Localization.getInvalidHeader());
            uid = EncodingHelper.getString(StandardCharsets.US_ASCII, buffer, 0, stringLength);
        }
        finally {
            DisposeHelper.dispose(stream);
        }

        // The name is resolved against the central bodies of the current context; an unknown name
        // fails construction with InvalidDataException naming it.
        final CentralBody cb = CentralBodiesFacet.getFromContext().getByName(uid);
        if(cb == null) {
            throw new InvalidDataException(Localization.unknownCentralBody(uid));
        }

        // The named central body's fixed frame and shape become the terrain's frame and reference
        // shape.
        this.setShapeFixedFrame(cb.getFixedFrame());
        this.setShape(cb.getShape());

        // The bounding extent uses the outer bounds, which include the border strip around the
        // inner data area.
        this.setBoundingExtent(new CartographicExtent(this.m_header.OuterMinLon, this.m_header.OuterMinLat, this.m_header.OuterMaxLon, this.m_header.OuterMaxLat));
        // Native units are radians here, so the native extent is the same extent.
        this.setBoundingExtentNativeUnits(this.getBoundingExtent());

        // resolution must run before the post counts below, because they divide the inner spans by
        // the spacings it sets.
        this.resolution();

        // Rounding away from zero absorbs floating-point error in the division. With at least 3
        // points the spacing is the inner span over Height - 2, so this gives Height - 2 intervals
        // and Height - 1 posts; with the two border posts added below, Height 10 ends as 11
        // latitude posts.
        double numPosts = (this.m_header.InnerMaxLat - this.m_header.InnerMinLat) / this.getDeltaLatitude();
        this.setLatitudePosts((int)MathHelper.round(numPosts, MidpointRounding.AWAY_FROM_ZERO) + 1);

        numPosts = (this.m_header.InnerMaxLon - this.m_header.InnerMinLon) / this.getDeltaLongitude();
        this.setLongitudePosts((int)MathHelper.round(numPosts, MidpointRounding.AWAY_FROM_ZERO) + 1);

        // One extra post on each side covers the border strip between the inner data bounds and
        // the outer bounds.
        this.setLatitudePosts(this.getLatitudePosts() + 2);
        this.setLongitudePosts(this.getLongitudePosts() + 2);

        // With radians as the native unit, the native spacings equal the radian spacings.
        this.setDeltaLatitudeNativeUnits(this.getDeltaLatitude());
        this.setDeltaLongitudeNativeUnits(this.getDeltaLongitude());

        // Width of the border strip on each side, measured from the inner data bound out to the
        // outer bound.
        final double westHalfPostOffsetNativeUnits = this.m_header.InnerMinLon - this.m_header.OuterMinLon;
        final double southHalfPostOffsetNativeUnits = this.m_header.InnerMinLat - this.m_header.OuterMinLat;
        final double eastHalfPostOffsetNativeUnits = this.m_header.OuterMaxLon - this.m_header.InnerMaxLon;
        final double northHalfPostOffsetNativeUnits = this.m_header.OuterMaxLat - this.m_header.InnerMaxLat;

        // Each offset is minus (spacing - border width), so the outermost post sits that far
        // beyond the outer bound: spacing 0.1 with a 0.05 border gives -0.05, placing the west
        // post at InnerMinLon - 0.1, and a border exactly one spacing wide gives 0.
        this.setWesternPostOffsetNativeUnits(-(this.getDeltaLongitudeNativeUnits() - westHalfPostOffsetNativeUnits));
        this.setSouthernPostOffsetNativeUnits(-(this.getDeltaLatitudeNativeUnits() - southHalfPostOffsetNativeUnits));
        this.setEasternPostOffsetNativeUnits(-(this.getDeltaLongitudeNativeUnits() - eastHalfPostOffsetNativeUnits));
        this.setNorthernPostOffsetNativeUnits(-(this.getDeltaLatitudeNativeUnits() - northHalfPostOffsetNativeUnits));

        // Offsets within 1e-14 of zero are snapped to exactly zero, so subtraction round-off on a
        // border that equals the spacing does not leave a tiny nonzero offset.
        if(Math.abs(this.getWesternPostOffsetNativeUnits()) < 1.0e-14) {
            this.setWesternPostOffsetNativeUnits(0.0);
        }

        if(Math.abs(this.getSouthernPostOffsetNativeUnits()) < 1.0e-14) {
            this.setSouthernPostOffsetNativeUnits(0.0);
        }

        if(Math.abs(this.getEasternPostOffsetNativeUnits()) < 1.0e-14) {
            this.setEasternPostOffsetNativeUnits(0.0);
        }

        if(Math.abs(this.getNorthernPostOffsetNativeUnits()) < 1.0e-14) {
            this.setNorthernPostOffsetNativeUnits(0.0);
        }

        // now to initialize the m_chunkHeaderStartPoint member
        this.m_chunkHeaderStartPoint = this.m_header.ChunkDataFilePos + (this.m_header.NumLevels * 8);

        // Counts the bits of the larger dimension plus one: Width 100 and Height 60 start temp at
        // 101, and seven unsigned right shifts reach zero, so m_stackDepth is 7. The unsigned
        // shift also ends the loop for a negative start.
        int temp = (this.m_header.Width > this.m_header.Height? this.m_header.Width + 1 : this.m_header.Height + 1);
        int count = 0;

        while(temp > 0) {
            count++;
            temp >>>= 1;
        }

        this.m_stackDepth = count;
    }

    @Nonnull
    private static FileStreamFactory createFileStreamFactory(@Nonnull final String fileName) {
        // A null name is rejected before any factory exists; the factory is set up to open an
        // existing file for reading only.
        if(fileName == null) {
            throw new ArgumentNullException("fileName");
        }

        return new FileStreamFactory(fileName, FileMode.OPEN, FileAccess.READ);
    }

    /**
     * This method will return a TerrainPosts of a different type of altitudes depending on the underlying representation of the terrain.
     * @param indexExtent The RasterTerrainIndexExtent extent.
     * @return The corresponding altitudes and data associated and contained within the ProcessedDataTerrain file.
     */
    @Override
    public TerrainPosts getPosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
        // A new handler is built for every call, so no decoding state carries over between
        // requests; the altitude type decided at header parse time selects which typed buffer and
        // TerrainPosts subclass are used. The default branch covers an enum constant without a
        // handler.
        switch(this.m_header.AltType) {
            case ALT_TYPE_SHORT: return new PostHandlerInt16(this, this.m_header).getPosts(indexExtent);
            case ALT_TYPE_INT: return new PostHandlerInt32(this, this.m_header).getPosts(indexExtent);
            case ALT_TYPE_FLOAT: return new PostHandlerFloat(this, this.m_header).getPosts(indexExtent);
            case ALT_TYPE_DOUBLE: return new PostHandlerDouble(this, this.m_header).getPosts(indexExtent);
            case ALT_TYPE_USHORT: return new PostHandlerUInt16(this, this.m_header).getPosts(indexExtent);
            case ALT_TYPE_UINT: return new PostHandlerUInt32(this, this.m_header).getPosts(indexExtent);
            default: throw new UnsupportedCaseException();
        }
    }

    /**
     * Sets the longitude and latitude post spacings from the header. With one point the spacing is
     * the whole outer span; with two it is the wider of the two border strips; otherwise the inner
     * span is divided by the point count minus two, since two of the points lie in the border. An
     * inner longitude span of 0.8 rad with Width 10 gives 0.1 rad.
     */
    private void resolution() {
        if(this.m_header.Width == 1) {
            this.setDeltaLongitude(this.m_header.OuterMaxLon - this.m_header.OuterMinLon);
        }
        else if(this.m_header.Width == 2) {
            this.setDeltaLongitude(this.m_header.OuterMaxLon - this.m_header.InnerMaxLon);
            final double westDelta = this.m_header.InnerMinLon - this.m_header.OuterMinLon;
            this.setDeltaLongitude(westDelta > this.getDeltaLongitude() ? westDelta : this.getDeltaLongitude());
        }
        else {
            this.setDeltaLongitude((this.m_header.InnerMaxLon - this.m_header.InnerMinLon) / (this.m_header.Width - 2));
        }

        if(this.m_header.Height == 1) {
            this.setDeltaLatitude(this.m_header.OuterMaxLat - this.m_header.OuterMinLat);
        }
        else if(this.m_header.Height == 2) {
            this.setDeltaLatitude(this.m_header.OuterMaxLat - this.m_header.InnerMaxLat);
            final double southDelta = this.m_header.InnerMinLat - this.m_header.OuterMinLat;
            this.setDeltaLatitude(southDelta > this.getDeltaLatitude() ? southDelta : this.getDeltaLatitude());
        }
        else {
            this.setDeltaLatitude((this.m_header.InnerMaxLat - this.m_header.InnerMinLat) / (this.m_header.Height - 2));
        }
    }

    /**
     * Altitude encoding stored as an int32 at header offset 128. Codes 0 to 5 select signed
     * 16-bit, signed 32-bit, 32-bit float, 64-bit float, unsigned 16-bit and unsigned 32-bit
     * values, and getFromValue throws IllegalArgumentException for any other code, which fails
     * header parsing.
     */
    private enum AltitudeType implements Enumeration {
        ALT_TYPE_SHORT(0),
        ALT_TYPE_INT(1),
        ALT_TYPE_FLOAT(2),
        ALT_TYPE_DOUBLE(3),
        ALT_TYPE_USHORT(4),
        ALT_TYPE_UINT(5);

        private final int value;

        AltitudeType(final int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        @Nonnull
        public static AltitudeType getFromValue(final int value) {
            switch(value) {
                case 0: return ALT_TYPE_SHORT;
                case 1: return ALT_TYPE_INT;
                case 2: return ALT_TYPE_FLOAT;
                case 3: return ALT_TYPE_DOUBLE;
                case 4: return ALT_TYPE_USHORT;
                case 5: return ALT_TYPE_UINT;
                default: throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        @Nonnull
        public static AltitudeType getDefault() {
            return ALT_TYPE_SHORT;
        }
    }

    /**
     * Immutable view of the 132-byte fixed header, decoded field by field at the offsets in the
     * layout below, with the unused words skipped.
     */
    private static final class PDTTHeader {
        // format:
        // 0-3    int32        version, versions 1 and 2 supported
        // 4-7    int32        NumOfLevels
        // 8-15   uint32       maximum storage space needed to hold any single data index
        // 16-23  float64      altitude scale factor
        // 24-31  float64      outer min latitude (radians), Note: border extends around the area of slope data
        // 32-39  float64      outer max latitude (radians)
        // 40-47  float64      outer min longitude (radians)
        // 48-55  float64      outer max longitude (radians)
        // 56-63  float64      inner min latitude (radians), Analysis data area bounds
        // 64-71  float64      inner max latitude (radians)
        // 72-79  float64      inner min longitude (radians)
        // 80-87  float64      inner max longitude (radians)
        // 88-95  int64        ChunkDataFilePos, pointer to file location of terrain chunk header data
        // 96-103 int64        unused
        // 104-107 int32       unused
        // 108-111 int32      unused
        // 112-115 int32      width (number of points)
        // 116-119 int32      height (number of points)
        // 120-123 int32       CompressionType
        // 124-127 int32       Mode
        // 128-131 int32       AltType

        private static final int VersionPosition = 0;
        /**
         * Byte offsets into the header buffer; the unused words at 96 to 111 have no constant and
         * are never read.
         */
        private static final int NumOfLevelsPosition = 4;
        private static final int MaxUsedCompressBufferSizePosition = 8;
        private static final int AltToMeterPosition = 16;
        private static final int OuterMinLatPosition = 24;
        private static final int OuterMaxLatPosition = 32;
        private static final int OuterMinLonPosition = 40;
        private static final int OuterMaxLonPosition = 48;
        private static final int InnerMinLatPosition = 56;
        private static final int InnerMaxLatPosition = 64;
        private static final int InnerMinLonPosition = 72;
        private static final int InnerMaxLonPosition = 80;
        private static final int ChunkDataFilePosPosition = 88;
        private static final int WidthPosition = 112;
        private static final int HeightPosition = 116;
        private static final int CompressionTypePosition = 120;
        private static final int ModePosition = 124;
        private static final int AltTypePosition = 128;

        public final int Version;
        public final int NumLevels;
        public final long MaxUsedCompressBufferSize;
        public final double AltToMeter;
        public final double OuterMinLat;
        public final double OuterMaxLat;
        public final double OuterMinLon;
        public final double OuterMaxLon;
        public final double InnerMinLat;
        public final double InnerMaxLat;
        public final double InnerMinLon;
        public final double InnerMaxLon;
        public final long ChunkDataFilePos;
        public final int Width;
        public final int Height;
        public final int CompressionType;
        public final int Mode;
        @Nonnull
        public final AltitudeType AltType;

        public PDTTHeader(@Nonnull final byte[] buffer) {
            // Only versions 1 and 2 are accepted, and the version is checked before any other
            // field is decoded.
            this.Version = s_bitConverter.toInt32(buffer, VersionPosition);

            if(this.Version < 1 || this.Version > 2) {
                throw new InvalidDataException(Localization.getPdttUnsupportedVersion());
            }

            this.NumLevels = s_bitConverter.toInt32(buffer, NumOfLevelsPosition);
            // Read as unsigned 32-bit and limited to Integer.MAX_VALUE, because getPosts casts it
            // to int to allocate two scratch byte arrays of this size.
            this.MaxUsedCompressBufferSize =  s_bitConverter.toUInt32(buffer, MaxUsedCompressBufferSizePosition);
            if(this.MaxUsedCompressBufferSize > Integer.MAX_VALUE) {
                throw new InvalidDataException(Localization.getInvalidHeader());
            }
            this.AltToMeter = s_bitConverter.toDouble(buffer, AltToMeterPosition);
            this.OuterMinLat = s_bitConverter.toDouble(buffer, OuterMinLatPosition);
            this.OuterMaxLat = s_bitConverter.toDouble(buffer, OuterMaxLatPosition);
            this.OuterMinLon = s_bitConverter.toDouble(buffer, OuterMinLonPosition);
            this.OuterMaxLon = s_bitConverter.toDouble(buffer, OuterMaxLonPosition);
            this.InnerMinLat = s_bitConverter.toDouble(buffer, InnerMinLatPosition);
            this.InnerMaxLat = s_bitConverter.toDouble(buffer, InnerMaxLatPosition);
            this.InnerMinLon = s_bitConverter.toDouble(buffer, InnerMinLonPosition);
            this.InnerMaxLon = s_bitConverter.toDouble(buffer, InnerMaxLonPosition);
            this.ChunkDataFilePos = s_bitConverter.toInt64(buffer, ChunkDataFilePosPosition);
            this.Width = s_bitConverter.toInt32(buffer, WidthPosition);
            this.Height = s_bitConverter.toInt32(buffer, HeightPosition);
            this.CompressionType = s_bitConverter.toInt32(buffer, CompressionTypePosition);
            this.Mode = s_bitConverter.toInt32(buffer, ModePosition);
            // An unknown altitude code throws from getFromValue, so a header that finishes
            // construction always carries one of the six known types.
            this.AltType = AltitudeType.getFromValue(s_bitConverter.toInt32(buffer, AltTypePosition));
        }
    }

    /**
     * One 24-byte chunk header of the chunk tree. The offset form lets getPosts read every child
     * header of a chunk in one block and decode each at i * ChunkHeaderSize.
     */
    private static final class FileChunk {
        // format:
        // 0-7        file data position   /* the file position of the start of this chunk */
        // 8-11       child chunk Index /* zero if no children */
        // 12-15      number of vertex array Indices
        // 16-19      number of vertex array vertices
        // 20-21      # of vertex arrays in chunk
        // 22         number of child nodes
        // 23         border bit flags

        private static final int FilePosPosition = 0;
        private static final int ChildIdPosition = 8;
        private static final int NumChildVAIndicesPosition = 12;
        private static final int NumChildVAVerticesPosition = 16;
        private static final int NumVertexArraysPosition = 20;
        private static final int NumChildrenPosition = 22;
        private static final int BorderBitsPosition = 23;

        public final long FilePos;
        public final int ChildId;
        public final int NumChildVAIndices;
        public final int NumChildVAVertices;
        public final int NumVertexArrays;
        public final byte NumChildren;
        public final byte BorderBits;

        public FileChunk(final byte[] buffer) {
            this(buffer, 0);
        }

        public FileChunk(final byte[] buffer, final int startIndex) {
            int index = startIndex + FilePosPosition;
            this.FilePos = s_bitConverter.toInt64(buffer, index);

            index = startIndex + ChildIdPosition;
            this.ChildId = s_bitConverter.toInt32(buffer, index);

            index =  startIndex + NumChildVAIndicesPosition;
            this.NumChildVAIndices = s_bitConverter.toInt32(buffer, index);

            index = startIndex + NumChildVAVerticesPosition;
            this.NumChildVAVertices = s_bitConverter.toInt32(buffer, index);

            index = startIndex + NumVertexArraysPosition;
            // The vertex array count is an unsigned 16-bit value, so a chunk may list up to 65535
            // vertex arrays.
            this.NumVertexArrays = s_bitConverter.toUInt16(buffer, index);

            index = startIndex + NumChildrenPosition;
            // Both single-byte fields are kept as signed Java bytes.
            this.NumChildren = buffer[index];

            index = startIndex + BorderBitsPosition;
            this.BorderBits = buffer[index];
        }
    }

    /**
     * Stack entry for the chunk walk in getPosts: a chunk header, the rectangle of posts it covers
     * in N, S, W, E order, and for decodable data the file position plus the altitude, border
     * normal and split-flag sizes that the mesh decoder needs.
     */
    private static final class FileChunkWithBoundary {
        public final FileChunk Chunk;
        public final int[] ChunkBoundary;
        public final long DataFilePos;
        public final int NumFileAlt;
        public final int NumFileBorderNormals;
        public final int MeshReconstructionDataSize;

        // root chunk covering the whole terrain
        public FileChunkWithBoundary(final FileChunk chunk, final int latPosts, final int lonPosts) {
            // The root spans the whole grid, rows 0 to latPosts - 1 and columns 0 to lonPosts - 1,
            // with all data fields left at zero.
            this.Chunk = chunk;
            this.ChunkBoundary = new int[4];
            this.ChunkBoundary[0] = 0;
            this.ChunkBoundary[1] = latPosts - 1;
            this.ChunkBoundary[3] = lonPosts - 1;
            this.ChunkBoundary[2] = 0;
            this.DataFilePos = 0;
            this.MeshReconstructionDataSize = 0;
            this.NumFileAlt = 0;
            this.NumFileBorderNormals = 0;
        }

        /**
         * Copies the boundary and counts from one vertex array header; dataFilePos is where the
         * decoder later seeks to read the size-prefixed compressed block.
         */
        public FileChunkWithBoundary(final FileChunk chunk, final VertexArrayHeader vah, final long dataFilePos) {
            this.Chunk = chunk;
            this.ChunkBoundary = new int[4];
            this.ChunkBoundary[0] = vah.PostBoundary[0];
            this.ChunkBoundary[1] = vah.PostBoundary[1];
            this.ChunkBoundary[3] = vah.PostBoundary[3];
            this.ChunkBoundary[2] = vah.PostBoundary[2];
            this.DataFilePos = dataFilePos;
            this.NumFileAlt = vah.NumFileAlts;
            this.MeshReconstructionDataSize = vah.MeshReconstructionDataSize;
            this.NumFileBorderNormals = vah.NumFileBorderNormals;
        }
    }

    /**
     * One 20-byte vertex array header. Every count after the first is unsigned 16-bit, and the
     * four boundary indices fill PostBoundary in N, S, W, E order so they can be indexed with the
     * cardinal direction constants.
     */
    private static final class VertexArrayHeader {
        // format:
        // 0-3     numVAIndices
        // 4-5     # of vertices described in the VA
        // 6-7     reconstruction data size (uint16)
        // 8-9     number of border normals
        // 10-11   number of altitudes
        // 12-13   North Index
        // 14-15   South Index
        // 16-17   West Index
        // 18-19   East Index

        private static final int NumVAIndicesPosition = 0;
        private static final int NumVAVerticesPosition = 4;
        private static final int MeshReconstructionDataSizePosition = 6;
        private static final int NumFileBorderNormalsPosition = 8;
        private static final int NumFileAltsPosition = 10;
        private static final int NorthIndexPosition = 12;
        private static final int SouthIndexPosition = 14;
        private static final int WestIndexPosition = 16;
        private static final int EastIndexPosition = 18;

        public final int NumVAIndices;
        public final int NumVAVertices;
        public final int MeshReconstructionDataSize;
        public final int NumFileBorderNormals;
        public final int NumFileAlts;
        public final int[] PostBoundary;

        public VertexArrayHeader(@Nonnull final byte[] buffer, final int startIndex) {
            int in = startIndex + NumVAIndicesPosition;
            this.NumVAIndices = s_bitConverter.toInt32(buffer, in);

            in = startIndex + NumVAVerticesPosition;
            this.NumVAVertices = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + MeshReconstructionDataSizePosition;
            this.MeshReconstructionDataSize = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + NumFileBorderNormalsPosition;
            this.NumFileBorderNormals = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + NumFileAltsPosition;
            this.NumFileAlts = s_bitConverter.toUInt16(buffer, in);

            this.PostBoundary = new int[NumCardinalDirections];

            in = startIndex + NorthIndexPosition;
            this.PostBoundary[CardinalDirectionN] = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + SouthIndexPosition;
            this.PostBoundary[CardinalDirectionS] = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + WestIndexPosition;
            this.PostBoundary[CardinalDirectionW] = s_bitConverter.toUInt16(buffer, in);

            in = startIndex + EastIndexPosition;
            this.PostBoundary[CardinalDirectionE] = s_bitConverter.toUInt16(buffer, in);
        }
    }

    /**
     * A rectangular mesh cell: its four corner nodes and its north, south, west and east boundary
     * in post rows and columns. Each decoding pass builds fresh cells from the root, while the
     * corner nodes they point at are created once in the first pass and reused by later passes.
     */
    private static final class GraphNode<TDataType> {
        public AGIProcessedDataTerrainNode<TDataType> Northwest;
        public AGIProcessedDataTerrainNode<TDataType> Northeast;
        public AGIProcessedDataTerrainNode<TDataType> Southeast;
        public AGIProcessedDataTerrainNode<TDataType> Southwest;
        @Nonnull
        public final int[] BoundaryIndex;

        public GraphNode(){
            this.BoundaryIndex = new int[4];
        }
    }

    /**
     * A post position in the mesh. NextColumn links to the next known node to the east along the
     * same row and NextRow to the next known node to the south along the same column. VertexIndex
     * is 0 until the node's altitude is read and then 1, so each altitude is consumed exactly
     * once.
     */
    private static final class AGIProcessedDataTerrainNode<TDataType> {
        public final int Row;
        public final int Column;
        public AGIProcessedDataTerrainNode<TDataType> NextColumn;
        public AGIProcessedDataTerrainNode<TDataType> NextRow;
        public int VertexIndex;
        public TDataType Altitude;

        /**
         * A node at row 0, column 0; getNodeByCol and getNodeByRow use it as a scratch starting
         * point.
         */
        public AGIProcessedDataTerrainNode() {
            this(0, 0);
        }

        public AGIProcessedDataTerrainNode(final int row, final int column) {
            this.Row = row;
            this.Column = column;
        }
    }

    /**
     * Decoding shared by all altitude encodings. Subclasses supply the typed post buffer and
     * TerrainPosts result, node creation, conversion of stored values to double and back, and
     * reading one altitude from the inflated bytes.
     */
    private static abstract class PostHandler<TDataType, TTerrainPosts extends TerrainPosts> {
        @Nonnull
        private AGIProcessedDataTerrain m_terrain;
        @Nonnull
        private PDTTHeader m_header;

        protected PostHandler(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            this.m_terrain = terrain;
            this.m_header = header;
        }

        @Nonnull
        protected final AGIProcessedDataTerrain getTerrain() {
            return this.m_terrain;
        }

        /**
         * Reads the altitude data of all chunks that intersect the given extent.
         * @param indexExtent The RasterTerrainIndexExtent extent.
         * @return The corresponding altitudes and data associated and contained within the ProcessedDataTerrain file.
         */
        @Nonnull
        public final TerrainPosts getPosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            // The flat buffer holds latitudePosts * longitudePosts values for the request, one row
            // per latitude from south to north, each row from west to east.
            final PostBuffer<TDataType> postBuffer = this.initializePostBuffer(indexExtent.getLatitudePosts(), indexExtent.getLongitudePosts());

            // Both scratch arrays are sized to the header's maximum and reused for every leaf in
            // this call: the first receives a compressed block, the second its inflated bytes.
            final byte[] bufferCB = new byte[(int)this.m_header.MaxUsedCompressBufferSize];
            final byte[] bufferCB2 = new byte[(int)this.m_header.MaxUsedCompressBufferSize];

            final InputStream stream = this.m_terrain.m_streamFactory.openStream();
            try {
                // Positions the stream at chunk header 0, the root of the chunk tree.
                StreamHelper.seek(stream, this.m_terrain.m_chunkHeaderStartPoint, SeekOrigin.BEGIN);

                // The request in decoder row and column space: rows count from the north, so
                // extent north 8 and south 2 on an 11-post terrain become rows 2 and 8, while
                // columns are used as given.
                final int[] indexes = new int[4];
                indexes[0] = this.m_terrain.getLatitudePosts() - 1 - indexExtent.getNorth();
                indexes[1] = this.m_terrain.getLatitudePosts() - 1 - indexExtent.getSouth();
                indexes[3] = indexExtent.getEast();
                indexes[2] = indexExtent.getWest();
                // Rejects a request whose north row would fall above row 0 or whose south row
                // would fall past the last row.
                if((indexes[CardinalDirectionN] < 0) || (indexes[CardinalDirectionS] > this.m_terrain.getLatitudePosts() - 1)) {
                    throw new IllegalStateException(Localization.getExtentNotWithinTerrain());
                }

                // Reassigned for each block of child headers so its size always matches the block
                // being read.
                byte[] buffer;
                // first chunk with boundaries equal to data limits
                buffer = new byte[ChunkHeaderSize];
                TerrainStreamHelper.ensureRead(stream, buffer, Localization.getPdttChunkHeader());
                // The root entry covers every post, so it passes the overlap test for any request
                // that got past the check above.
                final FileChunkWithBoundary currentSrcChunk = new FileChunkWithBoundary(new FileChunk(buffer), this.m_terrain.getLatitudePosts(), this.m_terrain.getLongitudePosts());

                // Depth-first walk of the chunk tree; a chunk is expanded or decoded only when its
                // rectangle overlaps the request.
                final Stack<FileChunkWithBoundary> fileChunks = new Stack<FileChunkWithBoundary>();
                fileChunks.push(currentSrcChunk);

                while(fileChunks.size() > 0) {
                    final FileChunkWithBoundary fcwb = fileChunks.pop();

                    // Column ranges overlap when either end of one range falls inside the other;
                    // the row ranges are then tested in a similar way, and both must overlap.
                    if(((indexes[CardinalDirectionW] >= fcwb.ChunkBoundary[CardinalDirectionW] && indexes[CardinalDirectionW] <= fcwb.ChunkBoundary[CardinalDirectionE])
                            || (indexes[CardinalDirectionE] >= fcwb.ChunkBoundary[CardinalDirectionW] && indexes[CardinalDirectionE] <= fcwb.ChunkBoundary[CardinalDirectionE])
                            || (fcwb.ChunkBoundary[CardinalDirectionW] >= indexes[CardinalDirectionW] && fcwb.ChunkBoundary[CardinalDirectionW] <= indexes[CardinalDirectionE])
                            || (fcwb.ChunkBoundary[CardinalDirectionE] >= indexes[CardinalDirectionW] && fcwb.ChunkBoundary[CardinalDirectionE] <= indexes[CardinalDirectionE]))
                            && ((indexes[CardinalDirectionN] >= fcwb.ChunkBoundary[CardinalDirectionN] && indexes[CardinalDirectionN] <= fcwb.ChunkBoundary[CardinalDirectionS])
                            || (indexes[CardinalDirectionS] >= fcwb.ChunkBoundary[CardinalDirectionN] && indexes[CardinalDirectionS] <= fcwb.ChunkBoundary[CardinalDirectionS])
                            || (fcwb.ChunkBoundary[CardinalDirectionN] >= indexes[CardinalDirectionN] && fcwb.ChunkBoundary[CardinalDirectionS] <= indexes[CardinalDirectionS]))) {
                        // A ChildId of 0 marks a leaf, whose data is inflated and decoded into
                        // postBuffer; any other value points at the chunk's children.
                        if(fcwb.Chunk.ChildId == 0) {
                            this.getAltitude(stream, fcwb, indexExtent, postBuffer, indexes, bufferCB, bufferCB2);
                        }
                        else {
                            final byte numChildren = fcwb.Chunk.NumChildren;
                            // The children's headers are contiguous, so all are read in one block:
                            // ChildId 3 with 4 children reads 96 bytes starting 72 bytes past the
                            // first header.
                            final long seekPosition = this.m_terrain.m_chunkHeaderStartPoint + (fcwb.Chunk.ChildId * ChunkHeaderSize);
                            StreamHelper.seek(stream, seekPosition, SeekOrigin.BEGIN);

                            // NumChildren is a signed byte, so the block size is computed from its
                            // Java value.
                            buffer = new byte[ChunkHeaderSize * numChildren];
                            TerrainStreamHelper.ensureRead(stream, buffer, Localization.getPdttChunkHeader());

                            for(int i = 0; i < numChildren; ++i) {
                                final FileChunk chunk = new FileChunk(buffer, (i * ChunkHeaderSize));

                                // Each child's vertex array headers are read in one block at the
                                // child's FilePos.
                                StreamHelper.seek(stream, chunk.FilePos, SeekOrigin.BEGIN);
                                final byte[] vertexArrayBuffer = new byte[VertexArrayHeaderSize * chunk.NumVertexArrays];
                                TerrainStreamHelper.ensureRead(stream, vertexArrayBuffer, Localization.getPdttVertexArrayHeader());

                                int bufferIndex = 0;
                                // Every vertex array becomes its own stack entry with its own
                                // rectangle, so the arrays of one chunk are tested and decoded
                                // independently.
                                for(int j = 0; j < chunk.NumVertexArrays; ++j) {
                                    final VertexArrayHeader vah = new VertexArrayHeader(vertexArrayBuffer, bufferIndex);
                                    // No read happens inside this loop, so every array of the
                                    // child records the stream position just past the vertex array
                                    // headers.
                                    final long fileDataPos = StreamHelper.getPosition(stream);
                                    final FileChunkWithBoundary fcc = new FileChunkWithBoundary(chunk, vah, fileDataPos);
                                    fileChunks.push(fcc);

                                    bufferIndex += VertexArrayHeaderSize;
                                }
                            }
                        }
                    }
                }
            }
            finally {
                DisposeHelper.dispose(stream);
            }

            // now populate the data posts into a TerrainPosts data structure
            final TTerrainPosts terrainPosts = this.initializePosts(indexExtent);
            // The flat buffer is copied into the typed grid only after the stream is closed, and
            // extendBorders then rewrites the outermost posts wherever the request touches the
            // terrain's edge.
            this.populatePostsFromPostBuffer(terrainPosts, postBuffer, indexExtent.getLatitudePosts(), indexExtent.getLongitudePosts());

            this.extendBorders(indexExtent, terrainPosts);
            return terrainPosts;
        }

        /**
         * Per-type hooks. getAltitude and getPostDouble widen a stored value to double for
         * interpolation; setPost and PostBuffer.setDouble narrow a double back using the
         * subclass's rounding.
         */
        @Nonnull
        protected abstract PostBuffer<TDataType> initializePostBuffer(final int latitudePosts, final int longitudePosts);
        @Nonnull
        protected abstract TTerrainPosts initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent);
        @Nonnull
        protected abstract AGIProcessedDataTerrainNode<TDataType> initializeTerrainNode(final int row, final int column);
        @Nonnull
        protected abstract AGIProcessedDataTerrainNode<TDataType> initializeTerrainNode();

        protected abstract void populatePostsFromPostBuffer(@Nonnull final TTerrainPosts terrainPosts, @Nonnull final PostBuffer<TDataType> postBuffer, final int latitudePosts, final int longitudePosts);
        protected abstract double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<TDataType> terrainNode);
        protected abstract double getPostDouble(@Nonnull final TTerrainPosts terrainPosts, final int longitudePosts, final int latitudePosts);
        protected abstract void setPost(@Nonnull final TTerrainPosts terrainPosts, final int longitudePosts, final int latitudePosts, final double value);

        /**
         * Reads one leaf's data block: an int32 size followed by size bytes of zlib data. A size
         * under 2 or larger than the scratch buffer is treated as corrupt; the two-byte zlib
         * header is skipped, the rest is inflated as raw deflate into bufferCB2, and the count of
         * inflated bytes bounds every later read from that array.
         */
        private void getAltitude(@Nonnull final InputStream stream, @Nonnull final FileChunkWithBoundary currentSrcChunk, @Nonnull final RasterTerrainIndexExtent indexExtent, @Nonnull final PostBuffer<TDataType> postBuffer, @Nonnull final int[] indexes, @Nonnull final byte[] bufferCB, @Nonnull final byte[] bufferCB2) {
            StreamHelper.seek(stream, currentSrcChunk.DataFilePos, SeekOrigin.BEGIN);

            //Get the chunk data size and then the chunk data itself
            TerrainStreamHelper.ensureRead(stream, bufferCB, 0, 4, Localization.getPdttChunkCorrupt());
            final int size = s_bitConverter.toInt32(bufferCB, 0);
            if(size < 2 || size > bufferCB.length) {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
            TerrainStreamHelper.ensureRead(stream, bufferCB, 0, size, Localization.getPdttChunkCorrupt());
            final int numZlibBytes;
            // skip the two-byte zlib header and inflate the raw deflate data
            MemoryStream memoryStream = new MemoryStream(bufferCB, 2, size - 2);
            try {
                final InflaterInputStream inf = StreamHelper.createDeflateStream(memoryStream);
                try {
                    // numZlibBytes is the filled length of bufferCB2; readAltitude and
                    // getVertexOnOff check every offset against it.
                    numZlibBytes = TerrainStreamHelper.read(inf, bufferCB2);
                } finally {
                    DisposeHelper.dispose(inf);
                }
            } finally {
                DisposeHelper.dispose(memoryStream);
            }

            this.getAltitude(bufferCB2, numZlibBytes, currentSrcChunk, indexExtent, postBuffer, indexes);
        }

        /**
         * Chooses how a cell splits, writing the west or north part and the east or south part of
         * each dimension through one-element arrays. A cell more than √2 times wider than high
         * splits across its width only, one narrower than 1/√2 splits across its height only, and
         * any other splits both ways, halving with the smaller half west or north: width 9, height
         * 4 gives columns 4 and 5 with heights 0 and 4; width 5, height 4 gives 2 and 3 by 2 and
         * 2.
         */
        private static void setChildWidthHeight(final int childWidth, final int childHeight, @Nonnull final int[] childBottomLeftWidth, @Nonnull final int[] childTopRightWidth, @Nonnull final int[] childBottomLeftHeight, @Nonnull final int[] childTopRightHeight) {
            final double tempWidth = (double)childWidth / childHeight;
            if(tempWidth > 1.0) {
                if(tempWidth > 1.4142135623730951) {
                    // split the width only
                    childBottomLeftWidth[0] = childWidth >>> 1;
                    childTopRightWidth[0] = childWidth - childBottomLeftWidth[0];
                    childBottomLeftHeight[0] = 0;
                    childTopRightHeight[0] = childHeight;
                }
                else{
                    childBottomLeftWidth[0] = childWidth >>> 1;
                    childTopRightWidth[0] = childWidth - childBottomLeftWidth[0];
                    childBottomLeftHeight[0] = childHeight >>> 1;
                    childTopRightHeight[0]= childHeight - childBottomLeftHeight[0];
                }
            }
            else if(tempWidth < 0.7071067811865476) {
                // split the height only
                childBottomLeftWidth[0] = 0;
                childTopRightWidth[0] = childWidth;
                childBottomLeftHeight[0] = childHeight >>> 1;
                childTopRightHeight[0] = childHeight - childBottomLeftHeight[0];
            }
            else {
                childBottomLeftWidth[0] = childWidth >>> 1;
                childTopRightWidth[0] = childWidth - childBottomLeftWidth[0];
                childBottomLeftHeight[0] = childHeight >>> 1;
                childTopRightHeight[0] = childHeight - childBottomLeftHeight[0];
            }
        }

        /**
         * Reads the next split flag. pos[0] counts flags read so far, flag n is bit n % 8 of byte
         * VAIndexMarker + n / 8, and the counter advances only when a flag is read. With no flag
         * data every split reads as on and the counter stays put. A flag byte at or beyond length
         * marks the chunk as corrupt.
         */
        private static boolean getVertexOnOff(@Nonnull final int[] pos, final byte[] data, final int length, final int VAIndexMarker) {
            if(data == null) {
                return true;
            }

            int newIndex = VAIndexMarker + (pos[0] >>> 3);
            if(newIndex < length) {
                final int value = data[newIndex] & s_vertexOnOffMask[pos[0] & 7];
                ++pos[0];
                return (value != 0);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        /**
         * Rebuilds one leaf's mesh from the inflated bytes and writes its altitudes into
         * postBuffer, making up to three passes over the same quadtree in the same order. Pass one
         * reads split flags and creates and links the centre and edge nodes; pass two rereads the
         * flags and reads altitudes in visiting order; pass three runs only when an unsplit cell
         * overlaps the request and interpolates its missing posts. Children are pushed NW, NE, SE,
         * SW in every pass, so the SW child pops first and flags stay aligned.
         */
        private void getAltitude(@Nonnull final byte[] bufferPosData, final int length, @Nonnull final FileChunkWithBoundary currentSrcChunk, @Nonnull final RasterTerrainIndexExtent indexExtent, @Nonnull final PostBuffer<TDataType> postBuffer, @Nonnull final int[] indexes) {
            // The stack capacity is derived from the subdivision depth.
            final Stack<GraphNode<TDataType>> nodes = new Stack<GraphNode<TDataType>>(this.m_terrain.m_stackDepth * NumCardinalDirections + 1);
            int indexAltitude = 0;
            boolean vertexOnOff;
            // Counts split flags read; a one-element array lets getVertexOnOff advance it in
            // place.
            final int[] VAIndexMarker = {0};
            // Split flags start after the altitude and border-normal bytes, counted as the altitude
            // type's size (2, 4 or 8 bytes, as readAltitude reads them) per altitude and 3 per
            // border normal. For example, 100 2-byte altitudes and 4 border normals put the first
            // flag byte at offset 212.
            final int altitudeSize = this.m_header.AltType == AltitudeType.ALT_TYPE_DOUBLE ? 8 : this.m_header.AltType == AltitudeType.ALT_TYPE_SHORT || this.m_header.AltType == AltitudeType.ALT_TYPE_USHORT ? 2 : 4;
            final int reconDataPositions = currentSrcChunk.NumFileAlt * altitudeSize + currentSrcChunk.NumFileBorderNormals * 3;
            // A reconstruction data size of zero means the leaf stores no split flags; passing
            // null makes every flag read as on, so every cell is subdivided down to one-by-one
            // cells.
            final byte[] pVAIndexes = currentSrcChunk.MeshReconstructionDataSize == 0 ? null : bufferPosData;

            // The root cell's corners are the leaf's boundary rows and columns. Initially NW links
            // east to NE and south to SW, SW links east to SE, and SE has no links.
            final GraphNode<TDataType> newRootTriangleNode = new GraphNode<TDataType>();

            newRootTriangleNode.Northwest = this.initializeTerrainNode(currentSrcChunk.ChunkBoundary[0], currentSrcChunk.ChunkBoundary[2]);
            newRootTriangleNode.Northeast = this.initializeTerrainNode(currentSrcChunk.ChunkBoundary[0], currentSrcChunk.ChunkBoundary[3]);
            newRootTriangleNode.Southeast = this.initializeTerrainNode(currentSrcChunk.ChunkBoundary[1], currentSrcChunk.ChunkBoundary[3]);
            newRootTriangleNode.Southwest = this.initializeTerrainNode(currentSrcChunk.ChunkBoundary[1], currentSrcChunk.ChunkBoundary[2]);

            newRootTriangleNode.Northwest.NextRow = newRootTriangleNode.Southwest;
            newRootTriangleNode.Northwest.NextColumn = newRootTriangleNode.Northeast;
            newRootTriangleNode.Northeast.NextRow = newRootTriangleNode.Southeast;
            newRootTriangleNode.Northeast.NextColumn = newRootTriangleNode.Northwest;
            newRootTriangleNode.Southeast.NextRow = null;
            newRootTriangleNode.Southeast.NextColumn = null;
            newRootTriangleNode.Southwest.NextRow = null;
            newRootTriangleNode.Southwest.NextColumn = newRootTriangleNode.Southeast;

            newRootTriangleNode.BoundaryIndex[CardinalDirectionN] = currentSrcChunk.ChunkBoundary[CardinalDirectionN];
            newRootTriangleNode.BoundaryIndex[CardinalDirectionS] = currentSrcChunk.ChunkBoundary[CardinalDirectionS];
            newRootTriangleNode.BoundaryIndex[CardinalDirectionW] = currentSrcChunk.ChunkBoundary[CardinalDirectionW];
            newRootTriangleNode.BoundaryIndex[CardinalDirectionE] = currentSrcChunk.ChunkBoundary[CardinalDirectionE];

            nodes.push(newRootTriangleNode);

            // first pass: build the node graph
            while(nodes.size() > 0) {
                // Pass one: pops cells, reads a flag for each cell larger than one by one, and
                // creates the nodes that its split needs.
                final GraphNode<TDataType> currentNode = nodes.pop();

                final int childWidth = currentNode.BoundaryIndex[CardinalDirectionE] - currentNode.BoundaryIndex[CardinalDirectionW];
                final int childHeight = currentNode.BoundaryIndex[CardinalDirectionS] - currentNode.BoundaryIndex[CardinalDirectionN];

                // A one-by-one cell has no post inside it or along its edges other than its
                // corners, so it takes no flag and is not split.
                if(childHeight == 1 && childWidth == 1) {
                    continue;
                }

                final int[] splitBLTVertices = {0};
                final int[] splitBTRVertices = {0};
                final int[] splitBLTHeight = {0};
                final int[] splitBTRHeight = {0};
                setChildWidthHeight(childWidth, childHeight, splitBLTVertices, splitBTRVertices, splitBLTHeight, splitBTRHeight);

                final int numBLTVertices = splitBLTVertices[0];
                final int numBTRVertices = splitBTRVertices[0];
                final int numBLTHeight = splitBLTHeight[0];
                final int numBTRHeight = splitBTRHeight[0];

                //each child if exists will create a boundary index, and has a vertex at the split.
                //The child will establish it's own split values and create them for it's children
                vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);

                // A set flag splits the cell: a centre node is created when both dimensions split,
                // and an edge midpoint is created only if a neighbouring cell has not already made
                // one.
                if(vertexOnOff) {
                    AGIProcessedDataTerrainNode<TDataType> centerNode = null;
                    AGIProcessedDataTerrainNode<TDataType> northNode = null;
                    AGIProcessedDataTerrainNode<TDataType> southNode = null;
                    AGIProcessedDataTerrainNode<TDataType> westNode = null;
                    AGIProcessedDataTerrainNode<TDataType> eastNode = null;

                    if(numBLTVertices != 0 && numBLTHeight != 0) {
                        //interior vertex
                        centerNode = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight, currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices);
                    }

                    //north and south side vertices
                    if(numBLTVertices != 0 && numBTRVertices != 0) {
                        final int columnIndex = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;
                        // getNodeByCol returns Northeast when no node at the split column lies
                        // along the north edge yet; only then is a new node created and linked
                        // after Northwest, so an edge shared by two cells ends up with a single
                        // midpoint node.
                        northNode = getNodeByCol(currentNode.Northwest, currentNode.Northeast, columnIndex);

                        if(northNode == currentNode.Northeast) {
                            northNode = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN], currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices);
                            currentNode.Northwest.NextColumn = northNode;
                        }

                        // The south edge is handled the same way between Southwest and Southeast.
                        southNode = getNodeByCol(currentNode.Southwest, currentNode.Southeast, columnIndex);
                        if(southNode == currentNode.Southeast) {
                            southNode = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionS], currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices);
                            currentNode.Southwest.NextColumn = southNode;
                        }
                    }

                    //west and east side vertices
                    if(numBLTHeight != 0 && numBTRHeight != 0) {
                        final int rowIndex = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;

                        // The same lookup down the west and east edges: a node at the split row is
                        // reused when a neighbour already made it, otherwise it is created and
                        // linked below the top corner.
                        westNode = getNodeByRow(currentNode.Northwest, currentNode.Southwest, rowIndex);
                        if(westNode == currentNode.Southwest) {
                            westNode = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight, currentNode.BoundaryIndex[CardinalDirectionW]);
                            currentNode.Northwest.NextRow = westNode;
                        }
                        eastNode = getNodeByRow(currentNode.Northeast, currentNode.Southeast, rowIndex);
                        if(eastNode == currentNode.Southeast) {
                            eastNode = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight, currentNode.BoundaryIndex[CardinalDirectionE]);
                            currentNode.Northeast.NextRow = eastNode;
                        }
                    }

                    // The centre links south to the south midpoint and east to the east midpoint.
                    if(centerNode != null) {
                        centerNode.NextRow = southNode;
                        centerNode.NextColumn = eastNode;
                    }

                    if(northNode != null) {
                        // A north midpoint keeps any south link a neighbour set and otherwise
                        // links to the centre, or straight to the south midpoint when the cell
                        // splits only across its width.
                        if(northNode.NextRow == null) {
                            northNode.NextRow = (centerNode != null) ? centerNode : southNode;
                        }

                        // Its east link, if still empty, goes to the NE corner, the next known
                        // node east on that row.
                        if(northNode.NextColumn == null) {
                            northNode.NextColumn = currentNode.Northeast;
                        }
                    }

                    // South and east midpoints get only the link that points along the cell's
                    // outer edge, and only if empty.
                    if(southNode != null && southNode.NextColumn == null) {
                        southNode.NextColumn = currentNode.Southeast;
                    }

                    // A west midpoint links south to SW and east to the centre, or straight to the
                    // east midpoint when the cell splits only across its height.
                    if(westNode != null) {
                        if(westNode.NextRow == null) {
                            westNode.NextRow = currentNode.Southwest;
                        }

                        if(westNode.NextColumn == null) {
                            westNode.NextColumn = (centerNode != null) ? centerNode : eastNode;
                        }
                    }

                    if(eastNode != null && eastNode.NextRow == null) {
                        eastNode.NextRow = currentNode.Southeast;
                    }

                    // Only quadrants with nonzero width and height are pushed: a both-ways split
                    // gives four children, a width-only split gives the SW and SE halves, and a
                    // height-only split gives the NE and SE halves.
                    if(numBLTVertices != 0 && numBLTHeight != 0) {
                        //NW
                        GraphNode<TDataType> newTriangleNode = new GraphNode<TDataType>();

                        newTriangleNode.Northeast = northNode;
                        newTriangleNode.Northwest = currentNode.Northwest;
                        newTriangleNode.Southeast = centerNode;
                        newTriangleNode.Southwest = westNode;

                        // The NW child spans from the parent's north row and west column down and
                        // across by the first halves.
                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];

                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = newTriangleNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = newTriangleNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;

                        nodes.push(newTriangleNode);
                    }

                    if(numBTRVertices != 0 && numBLTHeight != 0) {
                        //NE
                        GraphNode<TDataType> newTriangleNode = new GraphNode<TDataType>();

                        // Without a centre this is a height-only split, so the NE child is the
                        // whole north half and takes the parent's NW corner and west midpoint.
                        if(centerNode != null) {
                            newTriangleNode.Northwest = northNode;
                            newTriangleNode.Southwest = centerNode;
                        }
                        else {
                            newTriangleNode.Northwest = currentNode.Northwest;
                            newTriangleNode.Southwest = westNode;
                        }

                        newTriangleNode.Northeast = currentNode.Northeast;
                        newTriangleNode.Southeast = eastNode;

                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];

                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = newTriangleNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = newTriangleNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;

                        nodes.push(newTriangleNode);
                    }

                    if(numBTRVertices != 0 && numBTRHeight != 0) {
                        //SE
                        final GraphNode<TDataType> newTriangleNode = new GraphNode<TDataType>();

                        // Without a centre, a non-null east midpoint means a height-only split and
                        // this child is the south half; otherwise it is the east half of a
                        // width-only split, bounded by the north and south midpoints.
                        if(centerNode != null) {
                            newTriangleNode.Northwest = centerNode;
                            newTriangleNode.Northeast = eastNode;
                            newTriangleNode.Southwest = southNode;
                        }
                        else {
                            if(eastNode != null) {
                                newTriangleNode.Northwest = westNode;
                                newTriangleNode.Northeast = eastNode;
                                newTriangleNode.Southwest = currentNode.Southwest;
                            }
                            else {
                                newTriangleNode.Northwest = northNode;
                                newTriangleNode.Northeast = currentNode.Northeast;
                                newTriangleNode.Southwest = southNode;
                            }
                        }

                        newTriangleNode.Southeast = currentNode.Southeast;

                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];

                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = newTriangleNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = newTriangleNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;

                        nodes.push(newTriangleNode);
                    }

                    if(numBLTVertices != 0 && numBTRHeight != 0) {
                        //SW
                        final GraphNode<TDataType> newTriangleNode = new GraphNode<TDataType>();

                        // The SW child spans from the parent's south row and west column up and
                        // across by the second height and first width.
                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];

                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = newTriangleNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = newTriangleNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;

                        // Without a centre this is a width-only split, so the SW child is the west
                        // half bounded by the north and south midpoints.
                        if(centerNode != null) {
                            newTriangleNode.Northwest = westNode;
                            newTriangleNode.Northeast = centerNode;
                            newTriangleNode.Southeast = southNode;
                        }
                        else {
                            newTriangleNode.Northwest = currentNode.Northwest;
                            newTriangleNode.Northeast = northNode;
                            newTriangleNode.Southeast = southNode;
                        }

                        newTriangleNode.Southwest = currentNode.Southwest;
                        nodes.push(newTriangleNode);
                    }
                }
                else{
                    // An unsplit cell reads one more flag for each of its edges that lies on the
                    // leaf's outer boundary and is long enough to have a midpoint, in north,
                    // south, west, east order; a set flag inserts that midpoint between the edge's
                    // two corners.
                    if(numBLTVertices != 0) {
                        if(currentNode.BoundaryIndex[CardinalDirectionN] == currentSrcChunk.ChunkBoundary[CardinalDirectionN]) {
                            vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);
                            if(vertexOnOff) {
                                // The new midpoint becomes the north edge's middle node, linked
                                // between NW and NE.
                                currentNode.Northwest.NextColumn = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN], currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices);
                                currentNode.Northwest.NextColumn.NextColumn = currentNode.Northeast;
                            }
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionS] == currentSrcChunk.ChunkBoundary[CardinalDirectionS]) {
                            vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);
                            if(vertexOnOff) {
                                // The same insertion along the south edge, between SW and SE.
                                currentNode.Southwest.NextColumn = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionS], currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices);
                                currentNode.Southwest.NextColumn.NextColumn = currentNode.Southeast;
                            }
                        }
                    }

                    if(numBLTHeight != 0) {
                        if(currentNode.BoundaryIndex[CardinalDirectionW] == currentSrcChunk.ChunkBoundary[CardinalDirectionW]) {
                            vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);
                            if(vertexOnOff) {
                                // On the west edge the midpoint sits between NW and SW in the
                                // NextRow chain.
                                currentNode.Northwest.NextRow = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight, currentNode.BoundaryIndex[CardinalDirectionW]);
                                currentNode.Northwest.NextRow.NextRow = currentNode.Southwest;
                            }
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionE] == currentSrcChunk.ChunkBoundary[CardinalDirectionE]) {
                            vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);
                            if(vertexOnOff) {
                                // And on the east edge between NE and SE.
                                currentNode.Northeast.NextRow = this.initializeTerrainNode(currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight, currentNode.BoundaryIndex[CardinalDirectionE]);
                                currentNode.Northeast.NextRow.NextRow = currentNode.Southeast;
                            }
                        }
                    }
                }
            }

            // now we will start reading through the nodes
            VAIndexMarker[0] = 0;
            // The flag counter was reset so pass two reads the same flags in the same order as
            // pass one; useInterpolation records whether any unsplit cell overlaps the request.
            boolean useInterpolation = false;

            nodes.push(newRootTriangleNode);
            while(nodes.size() > 0) {
                // Pass two: every node already exists, so split points are only looked up through
                // the links made in pass one, while altitudes are read in the order cells pop.
                final GraphNode<TDataType> currentNode = nodes.pop();

                final int childWidth = currentNode.BoundaryIndex[CardinalDirectionE] - currentNode.BoundaryIndex[CardinalDirectionW];
                final int childHeight = currentNode.BoundaryIndex[CardinalDirectionS] - currentNode.BoundaryIndex[CardinalDirectionN];

                // In a one-by-one cell all four corners are posts; indexForGet reads an altitude
                // only for a corner not yet read, in NW, SE, NE, SW order.
                if(childHeight == 1 && childWidth == 1) {
                    indexAltitude = indexForGet(currentNode.Northwest, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    indexAltitude = indexForGet(currentNode.Southeast, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    indexAltitude = indexForGet(currentNode.Northeast, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    indexAltitude = indexForGet(currentNode.Southwest, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    continue;
                }

                final int[] splitBLTVertices = {0};
                final int[] splitBTRVertices = {0};
                final int[] splitBLTHeight = {0};
                final int[] splitBTRHeight = {0};
                setChildWidthHeight(childWidth, childHeight, splitBLTVertices, splitBTRVertices, splitBLTHeight, splitBTRHeight);

                final int numBLTVertices = splitBLTVertices[0];
                final int numBTRVertices = splitBTRVertices[0];
                final int numBLTHeight = splitBLTHeight[0];
                final int numBTRHeight = splitBTRHeight[0];

                // This flag is the same one pass one read for this cell, as the counter and
                // visiting order match.
                vertexOnOff = getVertexOnOff(VAIndexMarker, pVAIndexes, length, reconDataPositions);

                if(vertexOnOff) {
                    GraphNode<TDataType> newTriangleNode;
                    AGIProcessedDataTerrainNode<TDataType> northNode = null;
                    AGIProcessedDataTerrainNode<TDataType> eastNode = null;
                    AGIProcessedDataTerrainNode<TDataType> westNode = null;
                    AGIProcessedDataTerrainNode<TDataType> southNode = null;
                    AGIProcessedDataTerrainNode<TDataType> centerNode = null;

                    if(numBLTVertices != 0 && numBTRVertices != 0) {
                        final int columnIndex = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;
                        northNode = getNodeByCol(currentNode.Northwest, currentNode.Northeast, columnIndex);
                        southNode = getNodeByCol(currentNode.Southwest, currentNode.Southeast, columnIndex);
                    }

                    if(numBLTHeight != 0 && numBTRHeight != 0) {
                        final int rowIndex = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                        westNode = getNodeByRow(currentNode.Northwest, currentNode.Southwest, rowIndex);
                        eastNode = getNodeByRow(currentNode.Northeast, currentNode.Southeast, rowIndex);
                    }

                    if(numBLTVertices != 0 && numBTRVertices != 0 && numBLTHeight != 0 && numBTRHeight != 0) {
                        // The centre is found by walking south from the north midpoint down to the
                        // split row.
                        centerNode = getNodeByRow(northNode, southNode, currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight);
                    }

                    if(numBLTVertices != 0 && numBLTHeight != 0) {
                        //NW
                        newTriangleNode = new GraphNode<TDataType>();
                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;
                        newTriangleNode.Northwest = currentNode.Northwest;
                        newTriangleNode.Northeast = northNode;
                        newTriangleNode.Southeast = centerNode;
                        newTriangleNode.Southwest = westNode;
                        nodes.push(newTriangleNode);
                    }

                    if(numBTRVertices != 0 && numBLTHeight != 0) {
                        //NE
                        newTriangleNode = new GraphNode<TDataType>();
                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;
                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;

                        if(centerNode != null) {
                            newTriangleNode.Northwest = northNode;
                            newTriangleNode.Southwest = centerNode;
                        }
                        else {
                            newTriangleNode.Northwest = currentNode.Northwest;
                            newTriangleNode.Southwest = westNode;
                        }

                        newTriangleNode.Northeast = currentNode.Northeast;
                        newTriangleNode.Southeast = eastNode;
                        nodes.push(newTriangleNode);
                    }

                    if(numBTRVertices != 0 && numBTRHeight != 0) {
                        //SE
                        newTriangleNode = new GraphNode<TDataType>();
                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];
                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;

                        if(centerNode != null) {
                            newTriangleNode.Northwest = centerNode;
                            newTriangleNode.Northeast = eastNode;
                            newTriangleNode.Southwest = southNode;
                        }
                        else if(eastNode != null) {
                            newTriangleNode.Northwest = westNode;
                            newTriangleNode.Northeast = eastNode;
                            newTriangleNode.Southwest = currentNode.Southwest;
                        }
                        else {
                            newTriangleNode.Northwest = northNode;
                            newTriangleNode.Northeast = currentNode.Northeast;
                            newTriangleNode.Southwest = southNode;
                        }

                        newTriangleNode.Southeast = currentNode.Southeast;
                        nodes.push(newTriangleNode);
                    }

                    if(numBLTVertices != 0 && numBTRHeight != 0) {
                        //SW
                        newTriangleNode = new GraphNode<TDataType>();
                        newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                        newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];
                        newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                        newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;

                        if(centerNode != null) {
                            newTriangleNode.Northwest = westNode;
                            newTriangleNode.Northeast = centerNode;
                            newTriangleNode.Southeast = southNode;
                        }
                        else {
                            newTriangleNode.Northwest = currentNode.Northwest;
                            newTriangleNode.Northeast = northNode;
                            newTriangleNode.Southeast = southNode;
                        }

                        newTriangleNode.Southwest = currentNode.Southwest;
                        nodes.push(newTriangleNode);
                    }
                }
                else{
                    // edge midpoints created along the chunk border in the first pass
                    AGIProcessedDataTerrainNode<TDataType> northNodeNS = null;
                    AGIProcessedDataTerrainNode<TDataType> southNodeNS = null;
                    AGIProcessedDataTerrainNode<TDataType> westNodeEW = null;
                    AGIProcessedDataTerrainNode<TDataType> eastNodeEW = null;

                    // Pass one read a border flag only for edges on the leaf's outer boundary; the
                    // counter skips them here in the same cases, without reading, so later flags
                    // stay aligned. An edge midpoint exists when a corner's link no longer points
                    // straight at the opposite corner.
                    if(numBLTVertices != 0) {
                        if(currentNode.Northwest.NextColumn != currentNode.Northeast) {
                            northNodeNS = currentNode.Northwest.NextColumn;
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionN] == currentSrcChunk.ChunkBoundary[CardinalDirectionN]) {
                            ++VAIndexMarker[0];
                        }

                        if(currentNode.Southwest.NextColumn != currentNode.Southeast) {
                            southNodeNS = currentNode.Southwest.NextColumn;
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionS] == currentSrcChunk.ChunkBoundary[CardinalDirectionS]) {
                            ++VAIndexMarker[0];
                        }
                    }

                    // numBLTHeight is never negative, so this test matches the nonzero test used
                    // in pass one.
                    if(numBLTHeight > 0) {
                        if(currentNode.Northwest.NextRow != currentNode.Southwest) {
                            westNodeEW = currentNode.Northwest.NextRow;
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionW] == currentSrcChunk.ChunkBoundary[CardinalDirectionW]) {
                            ++VAIndexMarker[0];
                        }

                        if(currentNode.Northeast.NextRow != currentNode.Southeast) {
                            eastNodeEW = currentNode.Northeast.NextRow;
                        }

                        if(currentNode.BoundaryIndex[CardinalDirectionE] == currentSrcChunk.ChunkBoundary[CardinalDirectionE]) {
                            ++VAIndexMarker[0];
                        }
                    }

                    // altitudes are stored in traversal order; nodes already read are skipped by indexForGet
                    indexAltitude = indexForGet(currentNode.Northwest, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    indexAltitude = indexForGet(currentNode.Southeast, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);

                    // Edge midpoints are read between the corners in a fixed order: north, east,
                    // NE corner, south, then west and SW; corners already read are skipped by
                    // indexForGet.
                    if(northNodeNS != null) {
                        indexAltitude = indexForGet(northNodeNS, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    }

                    if(eastNodeEW != null) {
                        indexAltitude = indexForGet(eastNodeEW, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    }

                    indexAltitude = indexForGet(currentNode.Northeast, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);

                    if(southNodeNS != null) {
                        indexAltitude = indexForGet(southNodeNS, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    }

                    // Southeast and Northwest were read above, so these two calls consume no
                    // altitude and only keep the visiting order.
                    indexAltitude = indexForGet(currentNode.Southeast, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    indexAltitude = indexForGet(currentNode.Northwest, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);

                    if(westNodeEW != null) {
                        indexAltitude = indexForGet(westNodeEW, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);
                    }

                    indexAltitude = indexForGet(currentNode.Southwest, bufferPosData, length, indexAltitude, indexExtent, postBuffer, indexes);

                    // a cell without a split vertex that overlaps the requested extent needs its inner posts interpolated
                    if((((currentNode.Southwest.Row <= indexes[CardinalDirectionS]) && (currentNode.Southwest.Row > indexes[CardinalDirectionN]))
                            || ((currentNode.Northwest.Row < indexes[CardinalDirectionS]) && (currentNode.Northwest.Row >= indexes[CardinalDirectionN]))
                            || ((indexes[CardinalDirectionS] <= currentNode.Southwest.Row) && (indexes[CardinalDirectionS] > currentNode.Northwest.Row))
                            || ((indexes[CardinalDirectionN] < currentNode.Southwest.Row) && (indexes[CardinalDirectionN] >= currentNode.Northwest.Row)))
                            && (((currentNode.Northwest.Column < indexes[CardinalDirectionE]) && (currentNode.Northwest.Column >= indexes[CardinalDirectionW]))
                            || ((currentNode.Northeast.Column <= indexes[CardinalDirectionE]) && (currentNode.Northeast.Column > indexes[CardinalDirectionW]))
                            || ((indexes[CardinalDirectionW] < currentNode.Northeast.Column) && (indexes[CardinalDirectionW] >= currentNode.Northwest.Column))
                            || ((indexes[CardinalDirectionE] <= currentNode.Northeast.Column) && (indexes[CardinalDirectionE] > currentNode.Northwest.Column)))) {
                        // The cell's row span and column span are each tested against the request;
                        // one overlapping unsplit cell is enough to run pass three.
                        useInterpolation = true;
                    }
                }
            }

            // Pass three replays the flags with its own counter, skips border flags as pass two
            // does, and interpolates only inside unsplit cells that overlap the request.
            if(useInterpolation) {
                final int[] VAIndex = {0};
                nodes.push(newRootTriangleNode);
                while(nodes.size() > 0) {
                    final GraphNode<TDataType> currentNode = nodes.pop();

                    final int childWidth = currentNode.BoundaryIndex[CardinalDirectionE] - currentNode.BoundaryIndex[CardinalDirectionW];
                    final int childHeight = currentNode.BoundaryIndex[CardinalDirectionS] - currentNode.BoundaryIndex[CardinalDirectionN];

                    // One-by-one cells have every post read already, so nothing needs
                    // interpolating there.
                    if(childHeight == 1 && childWidth == 1) {
                        continue;
                    }

                    final int[] splitBLTVertices = {0};
                    final int[] splitBTRVertices = {0};
                    final int[] splitBLTHeight = {0};
                    final int[] splitBTRHeight = {0};
                    setChildWidthHeight(childWidth, childHeight, splitBLTVertices, splitBTRVertices, splitBLTHeight, splitBTRHeight);

                    final int numBLTVertices = splitBLTVertices[0];
                    final int numBTRVertices = splitBTRVertices[0];
                    final int numBLTHeight = splitBLTHeight[0];
                    final int numBTRHeight = splitBTRHeight[0];

                    vertexOnOff = getVertexOnOff(VAIndex, pVAIndexes, length, reconDataPositions);

                    if(vertexOnOff) {
                        GraphNode<TDataType> newTriangleNode;
                        AGIProcessedDataTerrainNode<TDataType> northNode = null;
                        AGIProcessedDataTerrainNode<TDataType> eastNode = null;
                        AGIProcessedDataTerrainNode<TDataType> westNode = null;
                        AGIProcessedDataTerrainNode<TDataType> southNode = null;
                        AGIProcessedDataTerrainNode<TDataType> centerNode = null;

                        if(numBLTVertices != 0 && numBTRVertices != 0) {
                            final int columnIndex = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;
                            northNode = getNodeByCol(currentNode.Northwest, currentNode.Northeast, columnIndex);
                            southNode = getNodeByCol(currentNode.Southwest, currentNode.Southeast, columnIndex);
                        }

                        if(numBLTHeight != 0 && numBTRHeight != 0) {
                            final int rowIndex = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                            westNode = getNodeByRow(currentNode.Northwest, currentNode.Southwest, rowIndex);
                            eastNode = getNodeByRow(currentNode.Northeast, currentNode.Southeast, rowIndex);
                        }

                        if(numBLTVertices != 0 && numBTRVertices != 0 && numBLTHeight != 0 && numBTRHeight != 0) {
                            centerNode = getNodeByRow(northNode, southNode, currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight);
                        }

                        if(numBLTVertices != 0 && numBLTHeight != 0) {
                            // NW
                            newTriangleNode = new GraphNode<TDataType>();
                            newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                            newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;
                            newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];
                            newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;
                            newTriangleNode.Northwest = currentNode.Northwest;
                            newTriangleNode.Northeast = northNode;
                            newTriangleNode.Southeast = centerNode;
                            newTriangleNode.Southwest = westNode;
                            nodes.push(newTriangleNode);
                        }

                        if(numBTRVertices != 0 && numBLTHeight != 0) {
                            // NE
                            newTriangleNode = new GraphNode<TDataType>();
                            newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionN];
                            newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];
                            newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;
                            newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionN] + numBLTHeight;

                            if(centerNode != null) {
                                newTriangleNode.Northwest = northNode;
                                newTriangleNode.Southwest = centerNode;
                            }
                            else {
                                newTriangleNode.Northwest = currentNode.Northwest;
                                newTriangleNode.Southwest = westNode;
                            }

                            newTriangleNode.Northeast = currentNode.Northeast;
                            newTriangleNode.Southeast = eastNode;
                            nodes.push(newTriangleNode);
                        }

                        if(numBTRVertices != 0 && numBTRHeight != 0) {
                            // SE
                            newTriangleNode = new GraphNode<TDataType>();
                            newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                            newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionE];
                            newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                            newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionE] - numBTRVertices;

                            if(centerNode != null) {
                                newTriangleNode.Northwest = centerNode;
                                newTriangleNode.Northeast = eastNode;
                                newTriangleNode.Southwest = southNode;
                            }
                            else if(eastNode != null) {
                                newTriangleNode.Northwest = westNode;
                                newTriangleNode.Northeast = eastNode;
                                newTriangleNode.Southwest = currentNode.Southwest;
                            }
                            else {
                                newTriangleNode.Northwest = northNode;
                                newTriangleNode.Northeast = currentNode.Northeast;
                                newTriangleNode.Southwest = southNode;
                            }

                            newTriangleNode.Southeast = currentNode.Southeast;
                            nodes.push(newTriangleNode);
                        }

                        if(numBLTVertices != 0 && numBTRHeight != 0) {
                            // SW
                            newTriangleNode = new GraphNode<TDataType>();
                            newTriangleNode.BoundaryIndex[CardinalDirectionS] = currentNode.BoundaryIndex[CardinalDirectionS];
                            newTriangleNode.BoundaryIndex[CardinalDirectionW] = currentNode.BoundaryIndex[CardinalDirectionW];
                            newTriangleNode.BoundaryIndex[CardinalDirectionN] = currentNode.BoundaryIndex[CardinalDirectionS] - numBTRHeight;
                            newTriangleNode.BoundaryIndex[CardinalDirectionE] = currentNode.BoundaryIndex[CardinalDirectionW] + numBLTVertices;

                            if(centerNode != null) {
                                newTriangleNode.Northwest = westNode;
                                newTriangleNode.Northeast = centerNode;
                                newTriangleNode.Southeast = southNode;
                            }
                            else {
                                newTriangleNode.Northwest = currentNode.Northwest;
                                newTriangleNode.Northeast = northNode;
                                newTriangleNode.Southeast = southNode;
                            }

                            newTriangleNode.Southwest = currentNode.Southwest;
                            nodes.push(newTriangleNode);
                        }
                    }
                    else{
                        // Border flags are skipped here exactly as in pass two so the flag
                        // positions stay in step.
                        if(numBLTVertices != 0) {
                            if(currentNode.BoundaryIndex[CardinalDirectionN] == currentSrcChunk.ChunkBoundary[CardinalDirectionN]) {
                                ++VAIndex[0];
                            }

                            if(currentNode.BoundaryIndex[CardinalDirectionS] == currentSrcChunk.ChunkBoundary[CardinalDirectionS]) {
                                ++VAIndex[0];
                            }
                        }

                        if(numBLTHeight > 0) {
                            if(currentNode.BoundaryIndex[CardinalDirectionW] == currentSrcChunk.ChunkBoundary[CardinalDirectionW]) {
                                ++VAIndex[0];
                            }

                            if(currentNode.BoundaryIndex[CardinalDirectionE] == currentSrcChunk.ChunkBoundary[CardinalDirectionE]) {
                                ++VAIndex[0];
                            }
                        }

                        // Cells whose row span misses the request's rows are skipped, then those
                        // whose column span misses its columns.
                        if(!((currentNode.Southwest.Row <= indexes[CardinalDirectionS]) && (currentNode.Southwest.Row > indexes[CardinalDirectionN]))
                                && !((currentNode.Northwest.Row < indexes[CardinalDirectionS]) && (currentNode.Northwest.Row >= indexes[CardinalDirectionN]))
                                && !((indexes[CardinalDirectionS] <= currentNode.Southwest.Row) && (indexes[CardinalDirectionS] > currentNode.Northwest.Row))
                                && !((indexes[CardinalDirectionN] < currentNode.Southwest.Row) && (indexes[CardinalDirectionN] >= currentNode.Northwest.Row))) {
                            continue;
                        }

                        if(!((currentNode.Northwest.Column < indexes[CardinalDirectionE]) && (currentNode.Northwest.Column >= indexes[CardinalDirectionW]))
                                && !((currentNode.Northeast.Column <= indexes[CardinalDirectionE]) && (currentNode.Northeast.Column > indexes[CardinalDirectionW]))
                                && !((indexes[CardinalDirectionW] < currentNode.Northeast.Column) && (indexes[CardinalDirectionW] >= currentNode.Northwest.Column))
                                && !((indexes[CardinalDirectionE] <= currentNode.Northeast.Column) && (indexes[CardinalDirectionE] > currentNode.Northwest.Column))) {
                            continue;
                        }

                        this.interpolateMissingAltitudes(currentNode, currentSrcChunk, indexExtent, postBuffer, indexes);
                    }
                }
            }
        }

        @Nonnull
        private AGIProcessedDataTerrainNode<TDataType> getNodeByCol(@Nonnull final AGIProcessedDataTerrainNode<TDataType> northwest, final AGIProcessedDataTerrainNode<TDataType> northeast, final int columnIndex) {
            // Walks east from northwest along NextColumn and stops at northeast or at a node in
            // columnIndex, returning it; a result equal to northeast means no node with that
            // column lies between them. The scratch node is the start only when northwest has no
            // east link yet.
            AGIProcessedDataTerrainNode<TDataType> node = this.initializeTerrainNode();
            if(northwest.NextColumn != null) {
                node = northwest.NextColumn;
            }

            while((node != northeast) && (node.Column != columnIndex)) {
                node = node.NextColumn;
            }

            return node;
        }

        @Nonnull
        private AGIProcessedDataTerrainNode<TDataType> getNodeByRow(@Nonnull final AGIProcessedDataTerrainNode<TDataType> northwest, final AGIProcessedDataTerrainNode<TDataType> southwest, final int rowIndex) {
            // Same walk southward along NextRow from northwest, stopping at southwest or at a node
            // in rowIndex.
            AGIProcessedDataTerrainNode<TDataType> node = this.initializeTerrainNode();
            if(northwest.NextRow != null) {
                node = northwest.NextRow;
            }

            while((node != southwest) && (node.Row != rowIndex)) {
                node = node.NextRow;
            }

            return node;
        }

        /**
         * Fills the posts of an unsplit cell that had no altitude read, limited to the request.
         * Edges are interpolated linearly between their corners, skipping any existing midpoint;
         * the interior comes from two planes through the corners, one on each side of the NW–SE
         * diagonal.
         */
        private void interpolateMissingAltitudes(@Nonnull final GraphNode<TDataType> currentNode, @Nonnull final FileChunkWithBoundary currentSrcChunk, @Nonnull final RasterTerrainIndexExtent indexExtent, @Nonnull final PostBuffer<TDataType> postBuffer, @Nonnull final int[] indexes) {
            // The four index locals hold the cell's west column, east column, north row and south
            // row, in that order; the four altitudes are those of the NW, NE, SE and SW corners.
            final int startingNorthIndex = currentNode.Northwest.Column;
            final int startingSouthIndex = currentNode.Northeast.Column;
            final int startingWestIndex = currentNode.Northwest.Row;
            final int startingEastIndex = currentNode.Southwest.Row;

            final double startingNorthAltitude = this.getAltitude(currentNode.Northwest);
            final double startingSouthAltitude = this.getAltitude(currentNode.Northeast);
            final double startingWestAltitude = this.getAltitude(currentNode.Southeast);
            final double startingEastAltitude = this.getAltitude(currentNode.Southwest);

            // top and bottom
            final int southCurrentColumnIndex = (indexes[CardinalDirectionW] > startingNorthIndex + 1)? indexes[CardinalDirectionW] : startingNorthIndex + 1;
            final int southCurrentColumnEnd = (indexes[CardinalDirectionE] < startingSouthIndex - 1)? indexes[CardinalDirectionE] + 1 : startingSouthIndex;

            // The north edge is filled when its row is in the request. The column of Northwest's
            // east link keeps its read value; with no midpoint that link is the NE corner, whose
            // column lies outside the loop.
            if(startingWestIndex >= indexes[CardinalDirectionN] && startingWestIndex <= indexes[CardinalDirectionS]) {
                final int nextColumn = currentNode.Northwest.NextColumn.Column;
                // Buffer index of the first column on this row, using the same row flip as
                // indexForGet.
                int Index = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - startingWestIndex) + indexes[CardinalDirectionN]) + (southCurrentColumnIndex - indexes[CardinalDirectionW]);

                for(int col = southCurrentColumnIndex; col < southCurrentColumnEnd; ++col, ++Index) {
                    if(col != nextColumn) {
                        postBuffer.setDouble(Index, interpolate(col, startingNorthIndex, startingNorthAltitude, startingSouthIndex, startingSouthAltitude));
                    }
                }
            }

            if(startingEastIndex >= indexes[CardinalDirectionN] && startingEastIndex <= indexes[CardinalDirectionS]) {
                // The south edge is written only when it is the leaf's south boundary or the
                // request's south row; any other south edge is the north edge of a cell below.
                if(currentNode.BoundaryIndex[CardinalDirectionS] == currentSrcChunk.ChunkBoundary[CardinalDirectionS] || currentNode.BoundaryIndex[CardinalDirectionS] == indexes[CardinalDirectionS]) {
                    final int nextColumn = currentNode.Southwest.NextColumn.Column;
                    int Index = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - startingEastIndex) + indexes[CardinalDirectionN]) + (southCurrentColumnIndex - indexes[CardinalDirectionW]);

                    for(int col = southCurrentColumnIndex; col < southCurrentColumnEnd; ++col, ++Index) {
                        if(col != nextColumn) {
                            // The south edge runs from the SW corner's altitude to the SE
                            // corner's.
                            postBuffer.setDouble(Index, interpolate(col, startingNorthIndex, startingEastAltitude, startingSouthIndex, startingWestAltitude));
                        }
                    }
                }
            }

            // east and west
            final int eastCurrentRowIndex = (indexes[CardinalDirectionN] > startingWestIndex + 1)? indexes[CardinalDirectionN] : startingWestIndex + 1;
            final int eastCurrentRowEnd = (indexes[CardinalDirectionS] < startingEastIndex - 1)? indexes[CardinalDirectionS] + 1 : startingEastIndex;

            // The east edge always fills when its column is in the request; stepping south moves
            // down one buffer row, so the index drops by one row width per step.
            if(startingSouthIndex >= indexes[CardinalDirectionW] && startingSouthIndex <= indexes[CardinalDirectionE]) {
                final int nextRow = currentNode.Northeast.NextRow.Row;
                int Index = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - eastCurrentRowIndex) + indexes[CardinalDirectionN]) + (startingSouthIndex - indexes[CardinalDirectionW]);

                for(int row = eastCurrentRowIndex; row < eastCurrentRowEnd; ++row, Index -= indexExtent.getLongitudePosts()) {
                    if(row != nextRow) {
                        // Interpolates from the NE corner's altitude at the north row to the SE
                        // corner's at the south row.
                        postBuffer.setDouble(Index, interpolate(row, startingWestIndex, startingSouthAltitude, startingEastIndex, startingWestAltitude));
                    }
                }
            }

            if(startingNorthIndex >= indexes[CardinalDirectionW] && startingNorthIndex <= indexes[CardinalDirectionE]) {
                // The west edge, like the south edge, is written only on the leaf's west boundary
                // or the request's west column, and runs from the NW altitude to the SW altitude.
                if(currentNode.BoundaryIndex[CardinalDirectionW] == currentSrcChunk.ChunkBoundary[CardinalDirectionW] || currentNode.BoundaryIndex[CardinalDirectionW] == indexes[CardinalDirectionW]) {
                    final int nextRow = currentNode.Northwest.NextRow.Row;
                    int Index = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - eastCurrentRowIndex) + indexes[CardinalDirectionN]) + (startingNorthIndex - indexes[CardinalDirectionW]);

                    for(int row = eastCurrentRowIndex; row < eastCurrentRowEnd; ++row, Index -= indexExtent.getLongitudePosts()) {
                        if(row != nextRow) {
                            postBuffer.setDouble(Index, interpolate(row, startingWestIndex, startingNorthAltitude, startingEastIndex, startingEastAltitude));
                        }
                    }
                }
            }

            // Corners as points (column, row, altitude); triangle NW, NE, SE defines one plane and
            // triangle SE, SW, NW the other.
            final Cartesian northwest = new Cartesian(startingNorthIndex, startingWestIndex, startingNorthAltitude);
            final Cartesian northeast = new Cartesian(startingSouthIndex, startingWestIndex, startingSouthAltitude);
            final Cartesian southeast = new Cartesian(startingSouthIndex, startingEastIndex, startingWestAltitude);
            final Cartesian southwest = new Cartesian(startingNorthIndex, startingEastIndex, startingEastAltitude);

            // Each plane's unit normal n and offset d = -n·p are packed as W = d and X, Y, Z = n,
            // so a post's altitude is z = -(n.x·x + n.y·y + d) / n.z.
            final Cartesian nePositiveVec = (Cartesian.subtract(northwest, northeast)).cross(Cartesian.subtract(southeast, northeast));
            final Cartesian norm = Cartesian.multiply(nePositiveVec, 1.0 / Math.sqrt(nePositiveVec.dot(nePositiveVec)));
            final Quaternion northEastQuaternion = new Quaternion(-norm.dot(northeast), norm.getX(), norm.getY(), norm.getZ());

            final Cartesian swPositiveVec = (Cartesian.subtract(southeast, southwest)).cross(Cartesian.subtract(northwest, southwest));
            final Cartesian normSW = Cartesian.multiply(swPositiveVec, 1.0 / Math.sqrt(swPositiveVec.dot(swPositiveVec)));
            final Quaternion southWestQuaternion = new Quaternion(-normSW.dot(southwest), normSW.getX(), normSW.getY(), normSW.getZ());

            // The sign of (x - x0)·bDelta - (y - y0)·aDelta gives the side of the NW–SE diagonal:
            // in a 4 by 4 cell with NW at (0, 0), post (3, 1) gives 3·4 - 1·4 = 8 and takes the NE
            // plane, while (1, 3) gives -8 and takes the SW plane.
            final double aDelta = southeast.getX() - northwest.getX();
            final double bDelta = southeast.getY() - northwest.getY();

            // Interior rows and columns, clipped to the request and excluding the cell's own
            // edges.
            final int startingRow = (indexes[CardinalDirectionN] > startingWestIndex + 1)? indexes[CardinalDirectionN] : startingWestIndex + 1;
            final int endingRow = (indexes[CardinalDirectionS] < startingEastIndex - 1)? indexes[CardinalDirectionS] + 1 : startingEastIndex;
            final int startingColumn = (indexes[CardinalDirectionW] > startingNorthIndex + 1)? indexes[CardinalDirectionW] : startingNorthIndex + 1;
            final int endingColumn = (indexes[CardinalDirectionE] < startingSouthIndex - 1)? indexes[CardinalDirectionE] + 1 : startingSouthIndex;

            for(int y = startingRow; y < endingRow; ++y) {
                final double c = y - northwest.getY();
                // Buffer index of the first interior column on row y; it advances by one per
                // column.
                int pIndex = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - y) + indexes[CardinalDirectionN]) + (startingColumn - indexes[CardinalDirectionW]);
                for(int x = startingColumn; x < endingColumn; ++x, ++pIndex) {
                    final double crossProd = ((x - northwest.getX()) * bDelta) - (c * aDelta);

                    // Posts exactly on the diagonal use the SW plane; both planes contain the
                    // diagonal, so either gives the same value there.
                    if(crossProd > 0.0) {
                        postBuffer.setDouble(pIndex, ((northEastQuaternion.getX() * x) + (northEastQuaternion.getY() * y) + northEastQuaternion.getW()) / -(northEastQuaternion.getZ()));
                    }
                    else {
                        postBuffer.setDouble(pIndex, ((southWestQuaternion.getX() * x) + (southWestQuaternion.getY() * y) + southWestQuaternion.getW()) / -(southWestQuaternion.getZ()));
                    }
                }
            }
        }

        /**
         * On a node's first visit, reads the next altitude, stores it on the node for later
         * interpolation and writes it to postBuffer when the node lies inside the request; returns
         * the next altitude index, unchanged for a node already read.
         */
        private int indexForGet(@Nonnull final AGIProcessedDataTerrainNode<TDataType> node, @Nonnull final byte[] bufferPosData, final int length, int indexAltitude, @Nonnull final RasterTerrainIndexExtent indexExtent, @Nonnull final PostBuffer<TDataType> postBuffer, @Nonnull final int[] indexes) {
            if(node.VertexIndex == 0) {
                node.VertexIndex = 1;
                final TDataType elevation = this.readAltitude(bufferPosData, length, indexAltitude);
                node.Altitude = elevation;

                if(node.Row >= indexes[CardinalDirectionN] && node.Row <= indexes[CardinalDirectionS] && node.Column >= indexes[CardinalDirectionW] && node.Column <= indexes[CardinalDirectionE]) {
                    // Rows count from the north while the buffer stores southern rows first: with
                    // 7 latitude and 5 longitude posts, north row 2 and west column 3, node (2, 4)
                    // maps to 5·(6 - 2 + 2) + 1 = 31, the second post of the top buffer row.
                    final int pIndex = indexExtent.getLongitudePosts() * ((indexExtent.getLatitudePosts() - 1 - node.Row) + indexes[CardinalDirectionN]) + (node.Column - indexes[CardinalDirectionW]);
                    postBuffer.set(pIndex, elevation);
                }

                // The index advances even for nodes outside the request, because altitudes are
                // stored for the whole leaf in visiting order.
                ++indexAltitude;
            }

            return indexAltitude;
        }

        /**
         * Returns altitude number indexAltitude from the start of the inflated bytes, where
         * altitudes form a packed array; each subclass scales the index by its byte size and
         * throws when the value would run past length.
         */
        protected abstract TDataType readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude);

        /**
         * Moves from value0 toward value1 by offset / interval: 10 and 20 with interval 4 and
         * offset 1 give 12.5; offsets outside 0 to interval extrapolate.
         */
        private static double interpolate(final double value0, final double value1, final double interval, final double offset) {
            return value0 + (value1 - value0) * offset / interval;
        }

        // linear interpolation of value between (x0, y0) and (x1, y1)
        private static double interpolate(final double value, final double x0, final double y0, final double x1, final double y1) {
            // For example, value 3 between (2, 10) and (6, 30) gives 10 + 20·1/4 = 15.
            return interpolate(y0, y1, x1 - x0, value - x0);
        }

        /**
         * Rewrites the outermost posts where the request reaches the terrain's edge. Each edge
         * post, excluding a corner when the adjacent edge is also reached, is extrapolated along
         * the line through itself at the outer bound and its inner neighbour at the inner bound;
         * corners are then estimated from their three neighbours.
         */
        private void extendBorders(@Nonnull final RasterTerrainIndexExtent indexExtent, @Nonnull final TTerrainPosts terrainPosts) {
            // West edge: x = OuterMinLon + westernOffset, which equals InnerMinLon -
            // deltaLongitude. With outer bound 0, inner bound 0.05, spacing 0.1, edge post 100 and
            // inner neighbour 110, x is -0.05 and the post becomes 100 + 10·(-0.05 / 0.05) = 90.
            if(indexExtent.getWest() == 0) {
                int south = 0;
                if(indexExtent.getSouth() == 0) {
                    ++south;
                }

                // The northern end stops one short when the request also reaches the terrain's top
                // row, leaving that corner to the corner step below.
                int north = indexExtent.getLatitudePosts();
                if(indexExtent.getNorth() == this.m_terrain.getLatitudePosts() - 1) {
                    --north;
                }

                for(int y = south; y < north; ++y) {
                    this.setPost(terrainPosts, 0, y, interpolate(this.m_header.OuterMinLon + this.m_terrain.getWesternPostOffsetNativeUnits(), this.m_header.OuterMinLon, this.getPostDouble(terrainPosts, 0, y), this.m_header.InnerMinLon, this.getPostDouble(terrainPosts, 1, y)));
                }
            }

            // East edge: the mirror of the west edge, extrapolating to OuterMaxLon -
            // easternOffset, which equals InnerMaxLon + deltaLongitude.
            if(indexExtent.getEast() == this.m_terrain.getLongitudePosts() - 1) {
                int south = 0;
                if(indexExtent.getSouth() == 0) {
                    ++south;
                }

                int north = indexExtent.getLatitudePosts();
                if(indexExtent.getNorth() == this.m_terrain.getLatitudePosts() - 1) {
                    --north;
                }

                final int east = indexExtent.getLongitudePosts() - 1;

                for(int y = south; y < north; ++y) {
                    this.setPost(terrainPosts, east, y, interpolate(this.m_header.OuterMaxLon - this.m_terrain.getEasternPostOffsetNativeUnits(), this.m_header.OuterMaxLon, this.getPostDouble(terrainPosts, east, y), this.m_header.InnerMaxLon, this.getPostDouble(terrainPosts, east - 1, y)));
                }
            }

            // South and north edges do the same in latitude, with grid row 0 at the south and row
            // latitudePosts - 1 at the north.
            if(indexExtent.getSouth() == 0) {
                int west = 0;
                if(indexExtent.getWest() == 0) {
                    ++west;
                }

                int east = indexExtent.getLongitudePosts();
                if(indexExtent.getEast() == this.m_terrain.getLongitudePosts() - 1) {
                    --east;
                }

                for(int x = west; x < east; ++x) {
                    this.setPost(terrainPosts, x, 0, interpolate(this.m_header.OuterMinLat + this.m_terrain.getSouthernPostOffsetNativeUnits(), this.m_header.OuterMinLat, this.getPostDouble(terrainPosts, x, 0), this.m_header.InnerMinLat, this.getPostDouble(terrainPosts, x, 1)));
                }
            }

            if(indexExtent.getNorth() == this.m_terrain.getLatitudePosts() - 1) {
                int west = 0;
                if(indexExtent.getWest() == 0) {
                    ++west;
                }

                int east = indexExtent.getLongitudePosts();
                if(indexExtent.getEast() == this.m_terrain.getLongitudePosts() - 1) {
                    --east;
                }

                final int north = indexExtent.getLatitudePosts() - 1;

                for(int x = west; x < east; ++x) {
                    this.setPost(terrainPosts, x, north, interpolate(this.m_header.OuterMaxLat - this.m_terrain.getNorthernPostOffsetNativeUnits(), this.m_header.OuterMaxLat, this.getPostDouble(terrainPosts, x, north), this.m_header.InnerMaxLat, this.getPostDouble(terrainPosts, x, north - 1)));
                }
            }

            // Corners run last so they read edge posts already rewritten. The south-west corner
            // blends post (1, 1) toward (0, 1) by the west border width, then toward (0, 0) over
            // the south border, then combines with (1, 0), through three interpolate calls; the
            // other corners repeat this with their own neighbours and border widths.
            if(indexExtent.getWest() == 0 && indexExtent.getSouth() == 0) {
                final double alt00 = this.getPostDouble(terrainPosts, 0, 0);
                final double alt01 = this.getPostDouble(terrainPosts, 1, 0);
                final double alt10 = this.getPostDouble(terrainPosts, 0, 1);
                final double alt11 = this.getPostDouble(terrainPosts, 1, 1);

                final double westInterval = this.m_header.InnerMinLon - this.m_header.OuterMinLon;
                final double alt0 = interpolate(alt11, alt10, this.m_terrain.getDeltaLongitude(), westInterval);
                final double alt1 = interpolate(alt0, alt00, this.m_header.InnerMinLat - this.m_header.OuterMinLat, this.m_terrain.getDeltaLatitude());
                final double alt = interpolate(alt01, alt1, westInterval, this.m_terrain.getDeltaLongitude());
                this.setPost(terrainPosts, 0, 0, alt);
            }

            // North-west corner: the same three-step blend using the west and north border widths.
            if(indexExtent.getWest() == 0 && indexExtent.getNorth() == this.m_terrain.getLatitudePosts() - 1) {
                final double alt00 = this.getPostDouble(terrainPosts, 0, indexExtent.getLatitudePosts() - 1);
                final double alt01 = this.getPostDouble(terrainPosts, 1, indexExtent.getLatitudePosts() - 1);
                final double alt10 = this.getPostDouble(terrainPosts, 0, indexExtent.getLatitudePosts() - 2);
                final double alt11 = this.getPostDouble(terrainPosts, 1, indexExtent.getLatitudePosts() - 2);

                final double westInterval = this.m_header.InnerMinLon - this.m_header.OuterMinLon;
                final double northInterval = this.m_header.OuterMaxLat - this.m_header.InnerMaxLat;
                final double alt0 = interpolate(alt11, alt10, this.m_terrain.getDeltaLongitude(), westInterval);
                final double alt1 = interpolate(alt0, alt00, northInterval, this.m_terrain.getDeltaLatitude());
                final double alt = interpolate(alt01, alt1, westInterval, this.m_terrain.getDeltaLongitude());
                this.setPost(terrainPosts, 0, indexExtent.getLatitudePosts() - 1, alt);
            }

            // North-east corner, using the east and north border widths.
            if(indexExtent.getEast() == this.m_terrain.getLongitudePosts() - 1 && indexExtent.getNorth() == this.m_terrain.getLatitudePosts() - 1) {
                final double alt00 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 1, indexExtent.getLatitudePosts() - 1);
                final double alt01 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 1, indexExtent.getLatitudePosts() - 2);
                final double alt10 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 2, indexExtent.getLatitudePosts() - 2);
                final double alt11 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 2, indexExtent.getLatitudePosts() - 1);

                final double eastInterval = this.m_header.OuterMaxLon - this.m_header.InnerMaxLon;
                final double northInterval = this.m_header.OuterMaxLat - this.m_header.InnerMaxLat;
                final double alt0 = interpolate(alt10, alt01, this.m_terrain.getDeltaLongitude(), eastInterval);
                final double alt1 = interpolate(alt0, alt00, northInterval, this.m_terrain.getDeltaLatitude());
                final double alt = interpolate(alt11, alt1, eastInterval, this.m_terrain.getDeltaLongitude());
                this.setPost(terrainPosts, indexExtent.getLongitudePosts() - 1, indexExtent.getLatitudePosts() - 1, alt);
            }

            // South-east corner, using the east and south border widths.
            if(indexExtent.getEast() == this.m_terrain.getLongitudePosts() - 1 && indexExtent.getSouth() == 0) {
                final double alt00 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 1, 0);
                final double alt01 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 2, 0);
                final double alt10 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 2, 1);
                final double alt11 = this.getPostDouble(terrainPosts, indexExtent.getLongitudePosts() - 1, 1);

                final double eastInterval = this.m_header.OuterMaxLon - this.m_header.InnerMaxLon;
                final double southInterval = this.m_header.InnerMinLat - this.m_header.OuterMinLat;
                final double alt0 = interpolate(alt10, alt11, this.m_terrain.getDeltaLongitude(), eastInterval);
                final double alt1 = interpolate(alt0, alt00, southInterval, this.m_terrain.getDeltaLatitude());
                final double alt = interpolate(alt01, alt1, eastInterval, this.m_terrain.getDeltaLongitude());
                this.setPost(terrainPosts, indexExtent.getLongitudePosts() - 1, 0, alt);
            }
        }
    }

    /**
     * Flat typed store for the requested posts, indexed as in indexForGet; setDouble converts
     * interpolated values with the owning handler's rounding.
     */
    private static abstract class PostBuffer<TDataType> {
        public abstract TDataType get(final int index);
        public abstract void set(final int index, final TDataType value);
        public abstract void setDouble(final int index, final double value);
    }

    /**
     * Handler for signed 16-bit altitudes, two bytes each, held as short.
     */
    private static final class PostHandlerInt16 extends PostHandler<Short, TerrainPostsInt16> {
        public PostHandlerInt16(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Short> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferInt16(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsInt16 initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            // Each handler passes its type's largest value, here 32767, to the TerrainPosts
            // constructor along with the terrain and the extent.
            return new TerrainPostsInt16(this.getTerrain(), indexExtent, (short)32767);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Short> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Short>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Short> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Short>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsInt16 terrainPosts, @Nonnull final PostBuffer<Short> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            // The buffer is row-major with the southern row first, while Posts is indexed
            // [longitude][latitude], so i walks columns within latitude row j.
            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Short> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsInt16 terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsInt16 terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = round(value);
        }

        @Override
        protected Short readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 2n, and the check keeps both of its bytes inside the
            // inflated length: length 200 allows n up to 99.
            final int tempIndex = indexAltitude << 1;

            if(tempIndex >= 0 && tempIndex <= length - 2) {
                return s_bitConverter.toInt16(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        /**
         * Adds 0.5 and truncates toward zero: 12.5 becomes 13 and 12.4 becomes 12, while -2.7
         * becomes -2.
         */
        private static short round(final double value) {
            return (short)(value + 0.5);
        }

        /**
         * A short array of latitudePosts × longitudePosts entries, all zero until written.
         */
        private static final class PostBufferInt16 extends PostBuffer<Short> {
            private short[] m_buffer;

            public PostBufferInt16(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new short[latitudePosts * longitudePosts];
            }

            @Override
            public Short get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Short value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, round(value));
            }
        }
    }

    /**
     * Handler for signed 32-bit altitudes, four bytes each, held as int.
     */
    private static final class PostHandlerInt32 extends PostHandler<Integer, TerrainPostsInt32> {
        public PostHandlerInt32(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Integer> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferInt32(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsInt32 initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            return new TerrainPostsInt32(this.getTerrain(), indexExtent, Integer.MAX_VALUE);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Integer> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Integer>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Integer> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Integer>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsInt32 terrainPosts, @Nonnull final PostBuffer<Integer> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Integer> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsInt32 terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsInt32 terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = round(value);
        }

        @Override
        protected Integer readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 4n and must end within the inflated length: length 400
            // allows n up to 99.
            final int tempIndex = indexAltitude << 2;

            if(tempIndex >= 0 && tempIndex <= length - 4) {
                return s_bitConverter.toInt32(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        /**
         * Same half-up rounding as the 16-bit handler, narrowed to int.
         */
        private static int round(final double value) {
            return (int)(value + 0.5);
        }

        private static final class PostBufferInt32 extends PostBuffer<Integer> {
            private int[] m_buffer;

            public PostBufferInt32(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new int[latitudePosts * longitudePosts];
            }

            @Override
            public Integer get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Integer value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, round(value));
            }
        }
    }

    /**
     * Handler for 32-bit float altitudes, four bytes each; its round only narrows to float and
     * keeps fractions.
     */
    private static final class PostHandlerFloat extends PostHandler<Float, TerrainPostsFloat> {
        public PostHandlerFloat(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Float> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferFloat(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsFloat initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            return new TerrainPostsFloat(this.getTerrain(), indexExtent, Float.MAX_VALUE);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Float> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Float>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Float> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Float>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsFloat terrainPosts, @Nonnull final PostBuffer<Float> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Float> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsFloat terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsFloat terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = round(value);
        }

        @Override
        protected Float readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 4n and must end within the inflated length.
            final int tempIndex = indexAltitude << 2;

            if(tempIndex >= 0 && tempIndex <= length - 4) {
                return s_bitConverter.toSingle(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        private static float round(final double value) {
            return (float)value;
        }

        private static final class PostBufferFloat extends PostBuffer<Float> {
            private float[] m_buffer;

            public PostBufferFloat(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new float[latitudePosts * longitudePosts];
            }

            @Override
            public Float get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Float value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, round(value));
            }
        }
    }

    /**
     * Handler for 64-bit float altitudes, eight bytes each; values are stored with no rounding.
     */
    private static final class PostHandlerDouble extends PostHandler<Double, TerrainPostsDouble> {
        public PostHandlerDouble(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Double> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferDouble(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsDouble initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            return new TerrainPostsDouble(this.getTerrain(), indexExtent, Double.MAX_VALUE);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Double> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Double>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Double> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Double>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsDouble terrainPosts, @Nonnull final PostBuffer<Double> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Double> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsDouble terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsDouble terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = value;
        }

        @Override
        protected Double readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 8n: length 800 allows n from 0 to 99.
            final int tempIndex = indexAltitude << 3;

            if(tempIndex >= 0 && tempIndex <= length - 8) {
                return s_bitConverter.toDouble(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        private static final class PostBufferDouble extends PostBuffer<Double> {
            private double[] m_buffer;

            public PostBufferDouble(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new double[latitudePosts * longitudePosts];
            }

            @Override
            public Double get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Double value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, value);
            }
        }
    }

    /**
     * Handler for unsigned 16-bit altitudes, held as int so values up to 65535 stay positive.
     */
    private static final class PostHandlerUInt16 extends PostHandler<Integer, TerrainPostsUInt16> {
        public PostHandlerUInt16(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Integer> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferUInt16(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsUInt16 initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            return new TerrainPostsUInt16(this.getTerrain(), indexExtent, Integer.MAX_VALUE);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Integer> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Integer>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Integer> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Integer>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsUInt16 terrainPosts, @Nonnull final PostBuffer<Integer> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Integer> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsUInt16 terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsUInt16 terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = round(value);
        }

        @Override
        protected Integer readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 2n and must end within the inflated length.
            final int tempIndex = indexAltitude << 1;

            if(tempIndex >= 0 && tempIndex <= length - 2) {
                return s_bitConverter.toUInt16(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        /**
         * Same half-up rounding, to int.
         */
        private static int round(final double value) {
            return (int)(value + 0.5);
        }

        private static final class PostBufferUInt16 extends PostBuffer<Integer> {
            private int[] m_buffer;

            public PostBufferUInt16(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new int[latitudePosts * longitudePosts];
            }

            @Override
            public Integer get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Integer value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, round(value));
            }
        }
    }

    /**
     * Handler for unsigned 32-bit altitudes, held as long so values above Integer.MAX_VALUE stay
     * positive.
     */
    private static final class PostHandlerUInt32 extends PostHandler<Long, TerrainPostsUInt32> {
        public PostHandlerUInt32(@Nonnull final AGIProcessedDataTerrain terrain, @Nonnull final PDTTHeader header) {
            super(terrain, header);
        }

        @Override
        protected PostBuffer<Long> initializePostBuffer(final int latitudePosts, final int longitudePosts) {
            return new PostBufferUInt32(latitudePosts, longitudePosts);
        }

        @Override
        protected TerrainPostsUInt32 initializePosts(@Nonnull final RasterTerrainIndexExtent indexExtent) {
            return new TerrainPostsUInt32(this.getTerrain(), indexExtent, Long.MAX_VALUE);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Long> initializeTerrainNode(final int row, final int column){
            return new AGIProcessedDataTerrainNode<Long>(row, column);
        }

        @Override
        protected AGIProcessedDataTerrainNode<Long> initializeTerrainNode(){
            return new AGIProcessedDataTerrainNode<Long>();
        }

        @Override
        protected void populatePostsFromPostBuffer(@Nonnull final TerrainPostsUInt32 terrainPosts, @Nonnull final PostBuffer<Long> postBuffer, final int latitudePosts, final int longitudePosts) {
            int postBufferIndex = 0;

            for(int j = 0; j < latitudePosts; ++j) {
                for(int i = 0; i < longitudePosts; ++i, ++postBufferIndex) {
                    terrainPosts.Posts[i][j] = postBuffer.get(postBufferIndex);
                }
            }
        }

        @Override
        protected double getAltitude(@Nonnull final AGIProcessedDataTerrainNode<Long> terrainNode) {
            return terrainNode.Altitude;
        }

        @Override
        protected double getPostDouble(@Nonnull final TerrainPostsUInt32 terrainPosts, final int longitudePosts, final int latitudePosts) {
            return terrainPosts.Posts[longitudePosts][latitudePosts];
        }

        @Override
        protected void setPost(@Nonnull final TerrainPostsUInt32 terrainPosts, final int longitudePosts, final int latitudePosts, final double value) {
            terrainPosts.Posts[longitudePosts][latitudePosts] = round(value);
        }

        @Override
        protected Long readAltitude(@Nonnull final byte[] bufferPosData, final int length, final int indexAltitude) {
            // Altitude n starts at byte 4n and must end within the inflated length.
            final int tempIndex = indexAltitude << 2;

            if(tempIndex >= 0 && tempIndex <= length - 4) {
                return s_bitConverter.toUInt32(bufferPosData, tempIndex);
            }
            else {
                throw new InvalidDataException(Localization.getPdttChunkCorrupt());
            }
        }

        /**
         * Same half-up rounding, to long.
         */
        private static long round(final double value) {
            return (long)(value + 0.5);
        }

        private static final class PostBufferUInt32 extends PostBuffer<Long> {
            private long[] m_buffer;

            public PostBufferUInt32(final int latitudePosts, final int longitudePosts) {
                super();
                this.m_buffer = new long[latitudePosts * longitudePosts];
            }

            @Override
            public Long get(final int index) {
                return this.m_buffer[index];
            }

            @Override
            public void set(final int index, final Long value) {
                this.m_buffer[index] = value;
            }

            @Override
            public void setDouble(final int index, final double value) {
                this.set(index, round(value));
            }
        }
    }
}
