package agi.foundation.terrain;

import agi.foundation.ComponentLibrary;
import agi.foundation.TypeLiteral;
import agi.foundation.compatibility.ArgumentException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.BinaryReader;
import agi.foundation.compatibility.Comparison;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.MemoryStream;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.CartographicExtent;

import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Represents a tile of data for a quantized-mesh tile in Ellipsoid-optimized format.
 */
public class QuantizedMeshTerrainTile
{
    /**
     * Protected, so tiles come from readFromStream or a subclass. Every tile passes the license
     * check before its extent is stored.
     */
    protected QuantizedMeshTerrainTile(@Nonnull CartographicExtent boundingExtent) {
        if (boundingExtent == null)
            throw new ArgumentNullException("boundingExtent");

        ComponentLibrary.getTerrainReaders().validateLicense();

        m_boundingExtent = boundingExtent;
    }

    /**
     * Gets the tile's extent.
     */
    @Nonnull public final CartographicExtent getBoundingExtent() { return m_boundingExtent; }

    /**
     * Gets the approximate heap memory size in bytes that this <see cref="QuantizedMeshTerrainTile"/> instance and its contents use.
     */
    public final long getSize() {
        // Fixed amount for the header fields and counts
        long size = 128;

        // 3 short-arrays for number of vertices
        size += getNumberOfVertices() * Short.BYTES * 3;

        // Only the index arrays of the width in use are counted. An array that is null adds
        // nothing.
        if (!getRequires32BitIndices()) {
            // 1 short-array with length of 3 * number of triangles
            size += getIndices16() != null ? (long)getIndices16().length * Short.BYTES : 0;

            // 4 optional short-arrays of variable length
            if (getWestEdgeIndices16() != null)
                size += getWestEdgeIndices16().length * Short.BYTES;
            if (getSouthEdgeIndices16() != null)
                size += getSouthEdgeIndices16().length * Short.BYTES;
            if (getEastEdgeIndices16() != null)
                size += getEastEdgeIndices16().length * Short.BYTES;
            if (getNorthEdgeIndices16() != null)
                size += getNorthEdgeIndices16().length * Short.BYTES;
        }
        else {
            // 1 int-array with length of 3 * number of triangles
            size += getIndices32() != null ? (long)getIndices32().length * Integer.BYTES : 0;

            // 4 optional arrays of variable length
            if (getWestEdgeIndices32() != null)
                size += getWestEdgeIndices32().length * Integer.BYTES;
            if (getSouthEdgeIndices32() != null)
                size += getSouthEdgeIndices32().length * Integer.BYTES;
            if (getEastEdgeIndices32() != null)
                size += getEastEdgeIndices32().length * Integer.BYTES;
            if (getNorthEdgeIndices32() != null)
                size += getNorthEdgeIndices32().length *  Integer.BYTES;
        }

        return size;
    }

    /**
     * Gets a value indicating whether the terrain data in this tile requires 32-bit indices.
     */
    public final boolean getRequires32BitIndices() {
        // Above 65536 vertices an index no longer fits in an unsigned 16-bit value, so the
        // triangle and edge indices all switch to 32-bit. At exactly 65536 vertices the tile still
        // uses 16-bit indices.
        return getNumberOfVertices() > SixtyFourKilobytes;
    }

    /**
     * Read a <see cref="QuantizedMeshTerrainTile"/> from the given <paramref name="stream"/>.
     * 
     * @param boundingExtent The bounding extent of the tile.
     * @param stream The stream containing the mesh data.
     */
    @Nonnull public static QuantizedMeshTerrainTile readFromStream(@Nonnull CartographicExtent boundingExtent, @Nonnull InputStream stream) {
        // The data is read strictly in order: header, zig-zag delta vertex data, alignment
        // padding, high-watermark triangle indices, then the west, south, east and north edge
        // lists. A bad count or an out-of-range index ends with the ArgumentException from
        // invalidTileData.
        if (boundingExtent == null)
            throw new ArgumentNullException("boundingExtent");
        if (stream == null)
            throw new ArgumentNullException("stream");

        // Creating the tile first runs the license check, before any byte of the stream is
        // consumed.
        QuantizedMeshTerrainTile target = new QuantizedMeshTerrainTile(boundingExtent);

        // Copy the stream into memory so that its position can be queried while reading.
        BinaryReader binaryReader = new BinaryReader(copyStream(stream));

        // The fixed header is 88 bytes: center (3 doubles), minimum and maximum height (2 floats),
        // bounding sphere center and radius (4 doubles), and horizon occlusion point (3 doubles).
        try {
            // Header.
            target.setCenter(new Cartesian(binaryReader.readDouble(), binaryReader.readDouble(), binaryReader.readDouble()));
            target.setMinimumHeight(binaryReader.readSingle());
            target.setMaximumHeight(binaryReader.readSingle());

            target.setBoundingSphereCenter(new Cartesian(binaryReader.readDouble(), binaryReader.readDouble(), binaryReader.readDouble()));
            target.setBoundingSphereRadius(binaryReader.readDouble());

            target.setHorizonOcclusionPoint(new Cartesian(binaryReader.readDouble(), binaryReader.readDouble(), binaryReader.readDouble()));

            // Vertex Data.
            target.setNumberOfVertices(binaryReader.readUInt32());
            // The format stores all u values, then all v values, then all h values, so each array
            // is read whole before the next.
            int[] uValues = readUShorts(binaryReader, target.getNumberOfVertices());
            int[] vValues = readUShorts(binaryReader, target.getNumberOfVertices());
            int[] hValues = readUShorts(binaryReader, target.getNumberOfVertices());

            // The arrays are stored before decoding. The loop below rewrites the same arrays in
            // place, so the tile ends up holding the decoded values.
            target.setUValues(uValues);
            target.setVValues(vValues);
            target.setHValues(hValues);

            // Each stored value is the zig-zag encoded difference from the previous vertex, and
            // running sums give absolute values. Example: raw u values 0, 2, 1 decode to deltas 0,
            // 1, -1 and positions 0, 1, 0.
            int u = 0;
            int v = 0;
            int h = 0;
            for (long i = 0; i < target.getNumberOfVertices(); ++i) {
                u += decodeZigZag(uValues[(int)i]);
                v += decodeZigZag(vValues[(int)i]);
                h += decodeZigZag(hValues[(int)i]);

                uValues[(int)i] = u;
                vValues[(int)i] = v;
                hValues[(int)i] = h;
            }

            // Index Data.
            long byteAlignment = !target.getRequires32BitIndices() ? Short.BYTES : Integer.BYTES;
            // The index block starts on a 2- or 4-byte boundary. The 88-byte header, the 4-byte
            // count and 6 bytes per vertex always give an even position. Only a 32-bit tile with
            // an odd vertex count is misaligned. Example: 70001 vertices end at byte 420098, which
            // is 2 past a multiple of 4, so 2 bytes are skipped.
            long mod = StreamHelper.getPosition(binaryReader.getBaseStream()) % byteAlignment;
            if (mod != 0) {
                binaryReader.readBytes((int)(byteAlignment - mod));
            }
            // The triangle count times 3 is computed as a long. A result above Integer.MAX_VALUE
            // is rejected by readUShorts or readUInts.
            target.setNumberOfTriangles(binaryReader.readUInt32());
            if (!target.getRequires32BitIndices()) {
                // Only one of the two index arrays is ever non-null.
                target.setIndices32(null);
                target.setIndices16(readUShorts(binaryReader, target.getNumberOfTriangles() * 3));
                // Decoding must come before validation, because the raw values are watermark
                // offsets, not vertex numbers.
                decodeHighwatermarkInt16(target.getIndices16());
                validateIndices(target.getIndices16(), target.getNumberOfVertices());
            }
            else {
                target.setIndices16(null);
                target.setIndices32(readUInts(binaryReader, target.getNumberOfTriangles() * 3));
                decodeHighwatermarkInt32(target.getIndices32());
                validateIndices(target.getIndices32(), target.getNumberOfVertices());
            }

            // Edge Index Data.
            if (!target.getRequires32BitIndices()) {
                // The four edge lists appear in the file as west, south, east, north, so these
                // reads cannot be reordered.
                int[] westEdgeIndices16 = readEdgeIndices16(binaryReader);
                int[] southEdgeIndices16 = readEdgeIndices16(binaryReader);
                int[] eastEdgeIndices16 = readEdgeIndices16(binaryReader);
                int[] northEdgeIndices16 = readEdgeIndices16(binaryReader);

                // Validation must come before sorting. The comparators index into the u and v
                // arrays, so an out-of-range index would otherwise surface as an array exception
                // instead of invalid tile data.
                validateIndices(westEdgeIndices16, target.getNumberOfVertices());
                validateIndices(southEdgeIndices16, target.getNumberOfVertices());
                validateIndices(eastEdgeIndices16, target.getNumberOfVertices());
                validateIndices(northEdgeIndices16, target.getNumberOfVertices());

                // West and east edges are ordered by increasing v, and south and north edges by
                // increasing u, as the getters document.
                ArrayHelper.sort(westEdgeIndices16, new Comparison<Integer>(target, "compareByVValues16", int.class, int.class) {
                    @Override
                    public int invoke(Integer a, Integer b) {
                        return target.compareByVValues16(a, b);
                    }
                });
                ArrayHelper.sort(eastEdgeIndices16, new Comparison<Integer>(target, "compareByVValues16", int.class, int.class) {
                    @Override
                    public int invoke(Integer a, Integer b) {
                        return target.compareByVValues16(a, b);
                    }
                });
                ArrayHelper.sort(southEdgeIndices16, new Comparison<Integer>(target, "compareByUValues16", int.class, int.class) {
                    @Override
                    public int invoke(Integer a, Integer b) {
                        return target.compareByUValues16(a, b);
                    }
                });
                ArrayHelper.sort(northEdgeIndices16, new Comparison<Integer>(target, "compareByUValues16", int.class, int.class) {
                    @Override
                    public int invoke(Integer a, Integer b) {
                        return target.compareByUValues16(a, b);
                    }
                });

                target.setWestEdgeIndices16(westEdgeIndices16);
                target.setSouthEdgeIndices16(southEdgeIndices16);
                target.setEastEdgeIndices16(eastEdgeIndices16);
                target.setNorthEdgeIndices16(northEdgeIndices16);
            }
            else {
                // Same steps as the 16-bit branch, with 32-bit values.
                long[] westEdgeIndices32 = readEdgeIndices32(binaryReader);
                long[] southEdgeIndices32 = readEdgeIndices32(binaryReader);
                long[] eastEdgeIndices32 = readEdgeIndices32(binaryReader);
                long[] northEdgeIndices32 = readEdgeIndices32(binaryReader);

                validateIndices(westEdgeIndices32, target.getNumberOfVertices());
                validateIndices(southEdgeIndices32, target.getNumberOfVertices());
                validateIndices(eastEdgeIndices32, target.getNumberOfVertices());
                validateIndices(northEdgeIndices32, target.getNumberOfVertices());

                ArrayHelper.sort(westEdgeIndices32, new Comparison<Long>(target, "compareByVValues32", long.class, long.class) {
                    @Override
                    public int invoke(Long a, Long b) {
                        return target.compareByVValues32(a, b);
                    }
                });
                ArrayHelper.sort(eastEdgeIndices32, new Comparison<Long>(target, "compareByVValues32", long.class, long.class) {
                    @Override
                    public int invoke(Long a, Long b) {
                        return target.compareByVValues32(a, b);
                    }
                });
                ArrayHelper.sort(southEdgeIndices32, new Comparison<Long>(target, "compareByUValues32", long.class, long.class) {
                    @Override
                    public int invoke(Long a, Long b) {
                        return target.compareByUValues32(a, b);
                    }
                });
                ArrayHelper.sort(northEdgeIndices32, new Comparison<Long>(target, "compareByUValues32", long.class, long.class) {
                    @Override
                    public int invoke(Long a, Long b) {
                        return target.compareByUValues32(a, b);
                    }
                });

                target.setWestEdgeIndices32(westEdgeIndices32);
                target.setSouthEdgeIndices32(southEdgeIndices32);
                target.setEastEdgeIndices32(eastEdgeIndices32);
                target.setNorthEdgeIndices32(northEdgeIndices32);
            }
        }
        finally {
            // Runs on success and on failure, releasing the in-memory copy.
            DisposeHelper.dispose(binaryReader);
        }

        return target;
    }

    /**
     * Copies an arbitrary stream into a memory stream positioned at its start.
     * 
     * @param stream The stream to copy.
     * @return The copied stream.
     */
    @Nonnull private static MemoryStream copyStream(@Nonnull InputStream stream) {
        // Reads the whole input to its end. 8192 is only the starting capacity and 81920 is the
        // copy buffer size. The position is reset to 0 so reading starts at the first copied byte.
        MemoryStream target = new MemoryStream(8192);
        StreamHelper.copyTo(stream, target, 81920);
        target.setPosition(0);
        return target;
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2. Inputs here are unsigned 16-bit values, so >>> and >>
     * give the same result.
     */
    private static int decodeZigZag(int i) {
        return ((i >>> 1) ^ (-(i & 1)));
    }

    /**
     * Each value is a distance below the highest index seen so far plus one, and 0 introduces the
     * next new vertex. Example: 0, 0, 0, 2 decodes to 0, 1, 2, 1. Corrupt input can produce
     * negative results, which validateIndices rejects.
     */
    private static void decodeHighwatermarkInt16(@Nonnull int[] indices) {
        int highwatermark = 0;
        int count = indices.length;

        for (int i = 0; i < count; ++i)
        {
            int index = indices[i];
            indices[i] = highwatermark - index;
            if (index == 0)
                ++highwatermark;
        }
    }

    /**
     * Same decoding as decodeHighwatermarkInt16, over 32-bit values.
     */
    private static void decodeHighwatermarkInt32(@Nonnull long[] indices) {
        long highwatermark = 0;
        int count = indices.length;

        for (int i = 0; i < count; ++i)
        {
            long index = indices[i];
            indices[i] = highwatermark - index;
            if (index == 0)
                ++highwatermark;
        }
    }

    @Nonnull
    private static int[] readUShorts(BinaryReader reader, long count) {
        // Negative counts come from the signed edge counts. Counts above Integer.MAX_VALUE cannot
        // size a Java array.
        if (count < 0 || count > Integer.MAX_VALUE)
            throw invalidTileData();
        // The array starts at no more than 65536 entries and doubles only as values are actually
        // read. A huge count in a short stream therefore fails while reading, without a large
        // allocation first. Example: a count of 200000 grows 65536, 131072, 200000.
        int[] values = new int[(int)Math.min(count, SixtyFourKilobytes)];
        for (int i = 0; i < count; i++) {
            if (i == values.length)
                values = Arrays.copyOf(values, (int)Math.min(count, (long)values.length * 2));
            values[i] = reader.readUInt16();
        }
        return values;
    }

    @Nonnull
    private static long[] readUInts(BinaryReader reader, long count) {
        if (count < 0 || count > Integer.MAX_VALUE)
            throw invalidTileData();
        // Same growth strategy as readUShorts.
        long[] values = new long[(int)Math.min(count, SixtyFourKilobytes)];
        for (int i = 0; i < count; i++) {
            if (i == values.length)
                values = Arrays.copyOf(values, (int)Math.min(count, (long)values.length * 2));
            values[i] = reader.readUInt32();
        }
        return values;
    }

    /**
     * Every index must name an existing vertex, from 0 to numberOfVertices - 1. An empty array
     * passes.
     */
    private static void validateIndices(@Nonnull int[] indices, long numberOfVertices) {
        for (int index : indices) {
            if (index < 0 || index >= numberOfVertices)
                throw invalidTileData();
        }
    }

    private static void validateIndices(@Nonnull long[] indices, long numberOfVertices) {
        for (long index : indices) {
            if (index < 0 || index >= numberOfVertices)
                throw invalidTileData();
        }
    }

    @Nonnull
    private static ArgumentException invalidTileData() {
        // All format violations share this exception, reported against the stream argument.
        return new ArgumentException("The stream does not contain valid quantized-mesh data.", "stream");
    }

    @Nonnull
    private static int[] readEdgeIndices16(BinaryReader binaryReader) {
        // The count is read signed, so a negative value reaches readUShorts and is rejected there.
        int count = binaryReader.readInt();
        return readUShorts(binaryReader, count);
    }

    @Nonnull
    private static long[] readEdgeIndices32(BinaryReader binaryReader) {
        int count = binaryReader.readInt();
        return readUInts(binaryReader, count);
    }

    /**
     * Orders vertex indices by decoded u coordinate, and ties return 0. Relies on the indices
     * having been validated against the vertex count.
     */
    private final int compareByUValues16(int a, int b) {
        int aU = getUValues()[a];
        int bU = getUValues()[b];
        return aU < bU ? -1 : aU == bU ? 0 : 1;
    }

    private final int compareByVValues16(int a, int b) {
        int aV = getVValues()[a];
        int bV = getVValues()[b];
        return aV < bV ? -1 : aV == bV ? 0 : 1;
    }

    /**
     * The int casts keep the value because validateIndices already bounded each index by the
     * vertex count.
     */
    private final int compareByUValues32(long a, long b) {
        int aU = getUValues()[(int)a];
        int bU = getUValues()[(int)b];
        return aU < bU ? -1 : aU == bU ? 0 : 1;
    }

    private final int compareByVValues32(long a, long b) {
        int aV = getVValues()[(int)a];
        int bV = getVValues()[(int)b];
        return aV < bV ? -1 : aV == bV ? 0 : 1;
    }

    /**
     * Gets the terrain tiles center in ECEF coordinates.
     */
    @Nonnull public final Cartesian getCenter() { return center; }
    protected final void setCenter(@Nonnull Cartesian value) { center = value; }
    @Nonnull private Cartesian center = new Cartesian();

    /**
     * Gets the minimum height in the tile in meters above the WGS84 ellipsoid.
     */
    public final float getMinimumHeight() { return minimumHeight; }
    protected final void setMinimumHeight(float value) { minimumHeight = value; }
    private float minimumHeight;

    /**
     * Gets the maximum height in the tile in meters above the WGS84 ellipsoid.
     */
    public final float getMaximumHeight() { return maximumHeight; }
    protected final void setMaximumHeight(float value) { maximumHeight = value; }
    private float maximumHeight;

    /**
     * Gets the tile's bounding sphere center in ECEF coordinates.
     */
    @Nonnull public final Cartesian getBoundingSphereCenter() { return boundingSphereCenter; }
    protected final void setBoundingSphereCenter(@Nonnull Cartesian value) { boundingSphereCenter = value; }
    @Nonnull private Cartesian boundingSphereCenter = new Cartesian();

    /**
     * Gets the radius of the tile's bounding sphere.
     */
    public final double getBoundingSphereRadius() { return boundingSphereRadius; }
    protected final void setBoundingSphereRadius(double value) { boundingSphereRadius = value; }
    private double boundingSphereRadius;

    /**
     * Gets the tile's horizon occlusion point in ECEF coordinates.
     */
    @Nonnull public final Cartesian getHorizonOcclusionPoint() { return horizonOcclusionPoint; }
    protected final void setHorizonOcclusionPoint(@Nonnull Cartesian value) { horizonOcclusionPoint = value; }
    @Nonnull private Cartesian horizonOcclusionPoint = new Cartesian();

    /**
     * Gets the number of vertices in the quantized mesh.
     */
    public final long getNumberOfVertices() { return numberOfVertices; }
    protected final void setNumberOfVertices(long value) { numberOfVertices = value; }
    private long numberOfVertices;

    /**
     * Gets the u values of the quantized mesh (or the longitude for East-North-Up tiles).
     */
    public final int[] getUValues() { return uValues; }
    protected final void setUValues(int[] value) { uValues = value; }
    private int[] uValues;

    /**
     * Gets the v values of the quantized mesh (or the latitude for East-North-Up tiles).
     */
    public final int[] getVValues() { return vValues; }
    protected final void setVValues(int[] value) { vValues = value; }
    private int[] vValues;

    /**
     * Gets the h (height) values of the quantized mesh.
     */
    public final int[] getHValues() { return hValues; }
    protected final void setHValues(int[] value) { hValues = value; }
    private int[] hValues;

    /**
     * Gets the number of triangles in the mesh.
     */
    public final long getNumberOfTriangles() { return numberOfTriangles; }
    protected final void setNumberOfTriangles(long value) { numberOfTriangles = value; }
    private long numberOfTriangles;

    /**
     * Gets the triangle indices, as 16-bit values.  If 32-bit indices are required, <see cref="getIndices32()"/> is used instead.
     */
    public final int[] getIndices16() { return indices16; }
    protected final void setIndices16(int[] value) { indices16 = value; }
    private int[] indices16;

    /**
     * Gets the triangle indices, as 32-bit values.  If 16-bit indices are sufficient, <see cref="getIndices16()"/> is used instead.
     */
    public final long[] getIndices32() { return indices32; }
    protected final void setIndices32(long[] value) { indices32 = value; }
    private long[] indices32;

    /**
     * Gets the indices, as 16-bit values, of the triangles on the west edge of the tile. The indices are sorted by increasing V.
     * If 32-bit indices are required for the tile, <see cref="getWestEdgeIndices32()"/> is used instead.
     */
    public final int[] getWestEdgeIndices16() { return westEdgeIndices16; }
    protected final void setWestEdgeIndices16(int[] value) { westEdgeIndices16 = value; }
    private int[] westEdgeIndices16;

    /**
     * Gets the indices, as 16-bit values, of the triangles on the south edge of the tile. The indices are sorted by increasing U.
     * If 32-bit indices are required for the tile, <see cref="getSouthEdgeIndices32()"/> is used instead.
     */
    public final int[] getSouthEdgeIndices16() { return southEdgeIndices16; }
    protected final void setSouthEdgeIndices16(int[] value) { southEdgeIndices16 = value; }
    private int[] southEdgeIndices16;

    /**
     * Gets the indices, as 16-bit values, of the triangles on the east edge of the tile. The indices are sorted by increasing V.
     * If 32-bit indices are required for the tile, <see cref="getEastEdgeIndices32()"/> is used instead.
     */
    public final int[] getEastEdgeIndices16() { return eastEdgeIndices16; }
    protected final void setEastEdgeIndices16(int[] value) { eastEdgeIndices16 = value; }
    private int[] eastEdgeIndices16;

    /**
     * Gets the indices, as 16-bit values, of the triangles on the north edge of the tile. The indices are sorted by increasing U.
     * If 32-bit indices are required for the tile, <see cref="getNorthEdgeIndices32()"/> is used instead.
     */
    public final int[] getNorthEdgeIndices16() { return northEdgeIndices16; }
    protected final void setNorthEdgeIndices16(int[] value) { northEdgeIndices16 = value; }
    private int[] northEdgeIndices16;

    /**
     * Gets the indices, as 32-bit values, of the triangles on the west edge of the tile. The indices are sorted by increasing V.  If 16-bit indices are
     * sufficient, <see cref="getWestEdgeIndices16()"/> is used instead.
     */
    public final long[] getWestEdgeIndices32() { return westEdgeIndices32; }
    protected final void setWestEdgeIndices32(long[] value) { westEdgeIndices32 = value; }
    private long[] westEdgeIndices32;

    /**
     * Gets the indices, as 32-bit values, of the triangles on the south edge of the tile. The indices are sorted by increasing U.  If 16-bit indices are
     * sufficient, <see cref="getSouthEdgeIndices16()"/> is used instead.
     */
    public final long[] getSouthEdgeIndices32() { return southEdgeIndices32; }
    protected final void setSouthEdgeIndices32(long[] value) { southEdgeIndices32 = value; }
    private long[] southEdgeIndices32;

    /**
     * Gets the indices, as 32-bit values, of the triangles on the east edge of the tile. The indices are sorted by increasing V.  If 16-bit indices are
     * sufficient, <see cref="getEastEdgeIndices16()"/> is used instead.
     */
    public final long[] getEastEdgeIndices32() { return eastEdgeIndices32; }
    protected final void setEastEdgeIndices32(long[] value) { eastEdgeIndices32 = value; }
    private long[] eastEdgeIndices32;

    /**
     * Gets the indices, as 32-bit values, of the triangles on the north edge of the tile. The indices are sorted by increasing U.  If 16-bit indices are
     * sufficient, <see cref="getNorthEdgeIndices16()"/> is used instead.
     */
    public final long[] getNorthEdgeIndices32() { return northEdgeIndices32; }
    protected final void setNorthEdgeIndices32(long[] value) { northEdgeIndices32 = value; }
    private long[] northEdgeIndices32;

    /**
     * Quantized u and v run from 0 to 32767. The search tree below covers the same range.
     */
    public final short getMaxCoordinatePosition() { return Short.MAX_VALUE; }

    @Nonnull
    @Deprecated
    @Internal
    public final HierarchicalGridTree<Integer> getQuadTree() {

        // The tree is built at most once per tile. The lock stops concurrent callers from building
        // it twice and lets all of them see the finished tree.
        synchronized (m_lockObject) {

            if (m_quadTree == null) {

                // Built from whichever index width the tile uses.
                if (!getRequires32BitIndices())
                    m_quadTree = optimizeForSearch(getIndices16());
                else
                    m_quadTree = optimizeForSearch(getIndices32());
            }

            return m_quadTree;

        }

    }

    @Nonnull private final Object m_lockObject = new Object();

    @Nonnull
    private HierarchicalGridTree<Integer> optimizeForSearch(@Nonnull int[] indices) {
        if (indices == null)
            throw new ArgumentNullException("indices");

        // The root covers the full quantized range, 0 to 32767, in both u and v.
        HierarchicalGridTree<Integer> quadTree = new HierarchicalGridTree<Integer>(new TypeLiteral<Integer>() {}, new PartitionExtent(0, 0, Short.MAX_VALUE, Short.MAX_VALUE));

        int[] uValues = getUValues();
        int[] vValues = getVValues();

        int numberOfIndices = indices.length;
        // Indices come in triples, one per triangle. readFromStream always reads a multiple of 3.
        for (int i = 0; i < numberOfIndices; i += 3)
        {
            int index0 = indices[i + 0];
            int index1 = indices[i + 1];
            int index2 = indices[i + 2];

            int u0 = uValues[index0];
            int u1 = uValues[index1];
            int u2 = uValues[index2];

            int v0 = vValues[index0];
            int v1 = vValues[index1];
            int v2 = vValues[index2];

            // Each triangle is stored under its u/v bounding box, with its triangle number as the
            // value. Example: i = 6 gives triangle 2.
            quadTree.add(
                new PartitionExtent(Math.min(Math.min(u0, u1), u2),
                                    Math.min(Math.min(v0, v1), v2),
                                    Math.max(Math.max(u0, u1), u2),
                                    Math.max(Math.max(v0, v1), v2)), i / 3);
        }

        return quadTree;
    }

    @Nonnull
    private HierarchicalGridTree<Integer> optimizeForSearch(@Nonnull long[] indices) {
        if (indices == null)
            throw new ArgumentNullException("indices");

        // Same as the int[] overload. The casts rely on the indices validated at read time.
        HierarchicalGridTree<Integer> quadTree = new HierarchicalGridTree<Integer>(new TypeLiteral<Integer>() {}, new PartitionExtent(0, 0, Short.MAX_VALUE, Short.MAX_VALUE));

        int[] uValues = getUValues();
        int[] vValues = getVValues();

        int numberOfIndices = indices.length;
        for (int i = 0; i < numberOfIndices; i += 3)
        {
            long index0 = indices[i + 0];
            long index1 = indices[i + 1];
            long index2 = indices[i + 2];

            int u0 = uValues[(int)index0];
            int u1 = uValues[(int)index1];
            int u2 = uValues[(int)index2];

            int v0 = vValues[(int)index0];
            int v1 = vValues[(int)index1];
            int v2 = vValues[(int)index2];

            quadTree.add(
                new PartitionExtent(Math.min(Math.min(u0, u1), u2),
                                    Math.min(Math.min(v0, v1), v2),
                                    Math.max(Math.max(u0, u1), u2),
                                    Math.max(Math.max(v0, v1), v2)), i / 3);
        }

        return quadTree;
    }

    @Nonnull private CartographicExtent m_boundingExtent;

    private HierarchicalGridTree<Integer> m_quadTree;

    /**
     * 65536 is the largest vertex count that 16-bit indices can address. It is also the first
     * chunk size in readUShorts and readUInts.
     */
    private static final int SixtyFourKilobytes = 256 * 256;
}
