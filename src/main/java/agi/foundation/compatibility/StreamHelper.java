package agi.foundation.compatibility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Stream operations: reading, seeking, copying and decompressing.
 */
public final class StreamHelper
{
    private StreamHelper()
    {
    }

    /**
     * Reads up to {@code count} bytes; returns the number read, or -1 at the end of the stream.
     */
    public static int read(InputStream stream, byte[] buffer, int offset, int count)
    {
        try
        {
            return stream.read(buffer, offset, count);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Moves the stream's position and returns the new absolute position.
     */
    public static long seek(InputStream stream, long offset, SeekOrigin origin)
    {
        long target = origin == SeekOrigin.BEGIN ? offset : getPosition(stream) + offset;
        if (stream instanceof FileStream)
        {
            ((FileStream) stream).setPosition(target);
        }
        else if (stream instanceof MemoryStream)
        {
            ((MemoryStream) stream).setPosition(target);
        }
        else if (stream instanceof FileInputStream)
        {
            try
            {
                ((FileInputStream) stream).getChannel().position(target);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        else
        {
            throw new UnsupportedOperationException("The stream does not support seeking.");
        }
        return target;
    }

    /**
     * Gets the stream's absolute position.
     */
    public static long getPosition(InputStream stream)
    {
        if (stream instanceof FileStream)
        {
            return ((FileStream) stream).getPosition();
        }
        if (stream instanceof MemoryStream)
        {
            return ((MemoryStream) stream).getPosition();
        }
        if (stream instanceof FileInputStream)
        {
            try
            {
                return ((FileInputStream) stream).getChannel().position();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        throw new UnsupportedOperationException("The stream does not support seeking.");
    }

    /**
     * Copies the rest of the source into the destination, which is left positioned at its end.
     */
    public static void copyTo(InputStream source, MemoryStream destination, int bufferSize)
    {
        byte[] buffer = new byte[bufferSize];
        int n;
        while ((n = read(source, buffer, 0, bufferSize)) > 0)
        {
            destination.write(buffer, 0, n);
        }
    }

    /**
     * Wraps a stream of raw deflate data (no zlib header) in a decompressing stream.
     */
    public static InflaterInputStream createDeflateStream(InputStream stream)
    {
        final Inflater inflater = new Inflater(true);
        return new InflaterInputStream(stream, inflater)
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    super.close();
                }
                finally
                {
                    inflater.end();
                }
            }
        };
    }

    /**
     * Wraps a gzip stream in a decompressing stream.
     */
    public static GZIPInputStream createGZipStream(InputStream stream)
    {
        try
        {
            return new GZIPInputStream(stream);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
