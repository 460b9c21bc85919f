package agi.foundation.compatibility;

/**
 * Specifies how a value halfway between two others is rounded.
 */
public enum MidpointRounding implements Enumeration
{
    AWAY_FROM_ZERO(1);

    private MidpointRounding(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private final int value;
}
