package agi.foundation.compatibility;

import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * Thrown when a file that must exist cannot be opened.
 */
public class UncheckedFileNotFoundException extends UncheckedIOException
{
    private static final long serialVersionUID = 1L;

    public UncheckedFileNotFoundException(FileNotFoundException cause)
    {
        super(cause.getMessage(), cause);
    }
}
