package agi.foundation.compatibility;

/**
 * Specifies the access a file is opened with.
 */
public enum FileAccess implements Enumeration
{
    READ(1);

    private FileAccess(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private final int value;
}
