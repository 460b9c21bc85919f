package agi.foundation;

public final class StkComponentsTerrainReaders
{
    /**
     * The class only carries version constants and has no instances.
     */
    private StkComponentsTerrainReaders()
    {
    }

    /** STK Components TerrainReaders internal version. */
    public static final String Version = "21.1.408.0";

    /** STK Components TerrainReaders public version. */
    public static final String DisplayVersion = "2021 r1";
}
