package agi.foundation.compatibility;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response to a web request.
 */
public class WebResponse implements Closeable
{
    WebResponse(HttpURLConnection connection, InputStream body)
    {
        m_connection = connection;
        m_body = body;
    }

    /**
     * Gets the body of the response, decompressed where that was negotiated.
     */
    public InputStream getResponseStream()
    {
        return m_body;
    }

    @Override
    public void close()
    {
        DisposeHelper.dispose(m_body);
        m_connection.disconnect();
    }

    private final HttpURLConnection m_connection;
    private final InputStream m_body;
}
