/*
 * Folds hash codes in order, starting at 17 and adding each after multiplying by 31; none gives
 * 17.
 */
package agi.foundation.infrastructure;

/**
 * Combines hash codes, in order.
 */
public final class HashCode
{
    private HashCode()
    {
    }

    public static int combine(int... hashCodes)
    {
        int result = 17;
        for (int hashCode : hashCodes)
        {
            result = 31 * result + hashCode;
        }
        return result;
    }
}
