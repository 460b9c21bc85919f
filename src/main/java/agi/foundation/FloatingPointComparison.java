package agi.foundation;

/**
 * Divisions whose quotient, multiplied back, stays on a chosen side of the dividend.
 */
public final class FloatingPointComparison
{
    private FloatingPointComparison()
    {
    }

    /**
     * Gets the quotient nearest dividend / divisor for which quotient * divisor is at least the dividend.
     */
    public static double divideRoundTripIsGreaterOrEqual(double dividend, double divisor)
    {
        double quotient = dividend / divisor;
        while (quotient * divisor < dividend)
        {
            quotient = Math.nextUp(quotient);
        }
        return quotient;
    }

    /**
     * Gets the quotient nearest dividend / divisor for which quotient * divisor is at most the dividend.
     */
    public static double divideRoundTripIsLessOrEqual(double dividend, double divisor)
    {
        double quotient = dividend / divisor;
        while (quotient * divisor > dividend)
        {
            quotient = Math.nextDown(quotient);
        }
        return quotient;
    }
}
