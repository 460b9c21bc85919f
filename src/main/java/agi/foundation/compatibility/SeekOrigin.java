package agi.foundation.compatibility;

/**
 * The point that a seek offset is measured from.
 */
public enum SeekOrigin implements Enumeration
{
    BEGIN(0),
    CURRENT(1);

    private SeekOrigin(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private final int value;
}
