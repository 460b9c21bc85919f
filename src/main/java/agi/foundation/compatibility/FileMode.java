package agi.foundation.compatibility;

/**
 * Specifies how a file is opened.
 */
public enum FileMode implements Enumeration
{
    OPEN(3);

    private FileMode(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private final int value;
}
