package agi.foundation.compatibility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Character reads on a text reader.
 */
public final class TextReaderHelper
{
    private TextReaderHelper()
    {
    }

    /**
     * Gets the next character without consuming it, or -1 at the end.
     */
    public static int peek(BufferedReader reader)
    {
        try
        {
            reader.mark(1);
            int c = reader.read();
            reader.reset();
            return c;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the next character, or -1 at the end.
     */
    public static int read(BufferedReader reader)
    {
        try
        {
            return reader.read();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the next line, or null at the end.
     */
    public static String readLine(BufferedReader reader)
    {
        try
        {
            return reader.readLine();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
