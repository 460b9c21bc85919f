package agi.foundation.compatibility;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Releases what an object holds, as the end of a using block does.
 */
public final class DisposeHelper
{
    private DisposeHelper()
    {
    }

    /**
     * Closes the object; a null object is ignored.
     */
    public static void dispose(AutoCloseable disposable)
    {
        if (disposable == null)
        {
            return;
        }
        try
        {
            disposable.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
