package agi.foundation.compatibility;

/**
 * Specifies the compression a web response may be decoded from.
 */
public enum DecompressionMethods implements Enumeration
{
    GZIP(1);

    private DecompressionMethods(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private final int value;
}
