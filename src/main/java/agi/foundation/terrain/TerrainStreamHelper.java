/*
 * Reads bytes from an InputStream into a buffer, repeating reads until the requested count is
 * filled or the stream reports no more data. The counting read methods return how many bytes
 * arrived; the ensureRead methods call them and throw InvalidDataException when that count falls
 * short. Overloads without a message use the localized stream-ended-unexpectedly text, and
 * overloads without offset and length cover the whole buffer.
 */
package agi.foundation.terrain;

import agi.foundation.Localization;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.StreamHelper;
import agi.foundation.compatibility.annotations.Internal;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Helper functions for reading data from streams in the Terrain component.
 * <p>
 * <em> Warning: This class is internal, and can be modified or removed in future releases without notice.</em>
 * </p>
 *
 */
@Internal
@SuppressWarnings("deprecation")
@Deprecated
public final class TerrainStreamHelper {

    // This class has only static functions.
    private TerrainStreamHelper() {
    }

    @Deprecated
    @Internal
    public static void ensureRead(@Nonnull final InputStream stream, @Nonnull final byte[] buffer) {
        // Supplies the default localized message and delegates to the whole-buffer form.
        ensureRead(stream, buffer, Localization.getTerrainStreamEndedUnexpectedly());
    }

    @Deprecated
    @Internal
    public static void ensureRead(
            @Nonnull final InputStream stream,
            @Nonnull final byte[] buffer,
            final String errorMessage) {
        // A short count here means the stream ended before the buffer was full.
        final int bytesRead = read(stream, buffer);

        // For example, a 10-byte buffer from a stream holding 6 bytes gives 6, which throws.
        if (bytesRead != buffer.length) {
            throw new InvalidDataException(errorMessage);
        }
    }

    @Deprecated
    @Internal
    public static int read(@Nonnull final InputStream stream, @Nonnull final byte[] buffer) {
        // Fills the whole buffer from index 0.
        return read(stream, buffer, 0, buffer.length);
    }

    @Deprecated
    @Internal
    public static void ensureRead(
            @Nonnull final InputStream stream,
            @Nonnull final byte[] buffer,
            final int offset,
            final int length) {
        // Supplies the default localized message and delegates to the ranged form.
        ensureRead(stream, buffer, offset, length, Localization.getTerrainStreamEndedUnexpectedly());
    }

    @Deprecated
    @Internal
    public static void ensureRead(
            @Nonnull final InputStream stream,
            @Nonnull final byte[] buffer,
            final int offset,
            final int length,
            final String errorMessage) {
        final int bytesRead = read(stream, buffer, offset, length);

        // Compared with length, not buffer.length, because only the requested range must be
        // filled.
        if (bytesRead != length) {
            throw new InvalidDataException(errorMessage);
        }
    }

    @Deprecated
    @Internal
    public static int read(
            @Nonnull final InputStream stream,
            @Nonnull final byte[] buffer,
            final int offset,
            final int length) {
        // Counts bytes read so far; it is both the loop bound and the return value.
        int totalBytesRead = 0;

        int bytesRemaining = length;
        int bufferOffset = offset;

        // A do-while makes at least one read call, even when length is 0.
        do {
            // A single read may return fewer bytes than requested, which is why the call repeats
            // with the remaining count.
            final int bytesRead = StreamHelper.read(stream, buffer, bufferOffset, bytesRemaining);
            // A result of zero or less stops the loop, so a read returning 0 cannot make it spin.
            if (bytesRead <= 0) {
                // We have reached the end of the stream
                break;
            }

            // The offset advances and the remaining count shrinks by the same amount; requesting
            // 10 and getting 6 then 4 ends with total 10.
            totalBytesRead += bytesRead;
            bufferOffset += bytesRead;
            bytesRemaining -= bytesRead;
        } while (totalBytesRead < length);

        // May be less than length when the stream ended early; callers needing a full read use
        // ensureRead.
        return totalBytesRead;
    }
}
