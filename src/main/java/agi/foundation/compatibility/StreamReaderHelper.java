package agi.foundation.compatibility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Opens text readers over files and streams, decoding UTF-8 and dropping a leading byte order mark.
 */
public final class StreamReaderHelper
{
    private StreamReaderHelper()
    {
    }

    public static BufferedReader create(String path)
    {
        return create(new FileStream(path, FileMode.OPEN, FileAccess.READ));
    }

    public static BufferedReader create(InputStream stream)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        if (TextReaderHelper.peek(reader) == '\uFEFF')
        {
            TextReaderHelper.read(reader);
        }
        return reader;
    }

    /**
     * Tells whether the reader has no more characters.
     */
    public static boolean endOfStream(BufferedReader reader)
    {
        return TextReaderHelper.peek(reader) < 0;
    }
}
