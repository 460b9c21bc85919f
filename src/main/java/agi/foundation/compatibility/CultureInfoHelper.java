package agi.foundation.compatibility;

import java.util.Locale;

/**
 * Cultures for formatting and parsing.
 */
public final class CultureInfoHelper
{
    private CultureInfoHelper()
    {
    }

    /**
     * Gets the culture-independent locale.
     */
    public static Locale getInvariantCulture()
    {
        return Locale.ROOT;
    }
}
