package agi.foundation.compatibility;

/**
 * Rounding.
 */
public final class MathHelper
{
    private MathHelper()
    {
    }

    /**
     * Rounds to a whole number; with AWAY_FROM_ZERO a half rounds away from zero.
     */
    public static double round(double value, MidpointRounding mode)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return value;
        }
        double magnitude = Math.abs(value);
        double whole = Math.floor(magnitude);
        if (magnitude - whole >= 0.5)
        {
            whole += 1;
        }
        return Math.copySign(whole, value);
    }
}
