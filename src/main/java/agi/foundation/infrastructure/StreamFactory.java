package agi.foundation.infrastructure;

import java.io.InputStream;

/**
 * Opens streams on one source; each call opens a new, independent stream, which the caller closes.
 */
public abstract class StreamFactory
{
    public abstract InputStream openStream();
}
