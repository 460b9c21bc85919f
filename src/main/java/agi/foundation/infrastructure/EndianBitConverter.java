/*
 * Reads 16-, 32- and 64-bit integers and floats from a byte array at a start index, in one fixed
 * byte order, by wrapping the array in a ByteBuffer set to that order. The private constructor
 * leaves the two static instances, one big-endian and one little-endian, as the only ones. The
 * unsigned readers reuse the signed ones and mask the result.
 */
package agi.foundation.infrastructure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes values from bytes in a fixed byte order.
 */
public final class EndianBitConverter
{
    private EndianBitConverter(ByteOrder order)
    {
        m_order = order;
    }

    public static EndianBitConverter getBigEndian()
    {
        return s_bigEndian;
    }

    public static EndianBitConverter getLittleEndian()
    {
        return s_littleEndian;
    }

    public short toInt16(byte[] value, int startIndex)
    {
        return wrap(value).getShort(startIndex);
    }

    public int toUInt16(byte[] value, int startIndex)
    {
        // Masking the sign-extended short gives 0 to 65535; bytes FF FE big-endian read as -2, and
        // -2 & 0xFFFF is 65534.
        return toInt16(value, startIndex) & 0xFFFF;
    }

    public int toInt32(byte[] value, int startIndex)
    {
        return wrap(value).getInt(startIndex);
    }

    public long toUInt32(byte[] value, int startIndex)
    {
        // The long mask keeps all 32 bits unsigned, so -1 becomes 4294967295.
        return toInt32(value, startIndex) & 0xFFFFFFFFL;
    }

    public long toInt64(byte[] value, int startIndex)
    {
        return wrap(value).getLong(startIndex);
    }

    public float toSingle(byte[] value, int startIndex)
    {
        return wrap(value).getFloat(startIndex);
    }

    public double toDouble(byte[] value, int startIndex)
    {
        return wrap(value).getDouble(startIndex);
    }

    /**
     * Each call wraps the array anew; the absolute get throws IndexOutOfBoundsException when fewer
     * bytes than the value's width follow startIndex.
     */
    private ByteBuffer wrap(byte[] value)
    {
        return ByteBuffer.wrap(value).order(m_order);
    }

    private final ByteOrder m_order;

    private static final EndianBitConverter s_bigEndian = new EndianBitConverter(ByteOrder.BIG_ENDIAN);
    private static final EndianBitConverter s_littleEndian = new EndianBitConverter(ByteOrder.LITTLE_ENDIAN);
}
