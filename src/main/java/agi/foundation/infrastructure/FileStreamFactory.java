/*
 * Keeps a file name, mode and access, and opens a new FileStream with them each time
 * openFileStream or openStream is called. No file is touched at construction, and each returned
 * stream belongs to the caller, who closes it.
 */
package agi.foundation.infrastructure;

import agi.foundation.compatibility.FileAccess;
import agi.foundation.compatibility.FileMode;
import agi.foundation.compatibility.FileStream;

import java.io.InputStream;

/**
 * Opens a new {@link FileStream} on a file on each call.
 */
public class FileStreamFactory extends StreamFactory
{
    public FileStreamFactory(String fileName, FileMode mode, FileAccess access)
    {
        m_fileName = fileName;
        m_mode = mode;
        m_access = access;
    }

    public FileStream openFileStream()
    {
        return new FileStream(m_fileName, m_mode, m_access);
    }

    @Override
    public InputStream openStream()
    {
        return openFileStream();
    }

    private final String m_fileName;
    private final FileMode m_mode;
    private final FileAccess m_access;
}
