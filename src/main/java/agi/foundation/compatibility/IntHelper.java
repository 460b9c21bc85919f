package agi.foundation.compatibility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats integers.
 */
public final class IntHelper
{
    private IntHelper()
    {
    }

    private static final Pattern INTEGER = Pattern.compile("[\\t\\n\\u000B\\f\\r ]*([+-]?\\d+)[\\t\\n\\u000B\\f\\r \\u0000]*");

    /**
     * Parses an integer with optional surrounding white space and a leading sign.
     */
    public static int parse(String s, Locale provider)
    {
        if (s == null)
        {
            throw new ArgumentNullException("s");
        }
        int[] result = new int[1];
        if (!tryParse(s, NumberStyles.INTEGER, provider, result))
        {
            throw new NumberFormatException("Input string was not in a correct format: " + s);
        }
        return result[0];
    }

    public static boolean tryParse(String s, int[] result)
    {
        return tryParse(s, NumberStyles.INTEGER, CultureInfoHelper.getInvariantCulture(), result);
    }

    public static boolean tryParse(String s, NumberStyles style, Locale provider, int[] result)
    {
        result[0] = 0;
        Matcher matcher = s == null ? null : INTEGER.matcher(s);
        if (matcher == null || !matcher.matches())
        {
            return false;
        }
        try
        {
            result[0] = Integer.parseInt(matcher.group(1));
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /**
     * Formats with a pattern such as "000", which pads with zeros to its length.
     */
    public static String toString(int value, String format, Locale provider)
    {
        return new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }
}
