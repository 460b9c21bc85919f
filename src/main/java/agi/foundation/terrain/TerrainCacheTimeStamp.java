package agi.foundation.terrain;

/**
 * A moment at which a cached region was used.
 */
public final class TerrainCacheTimeStamp
{
    private TerrainCacheTimeStamp(long nanoseconds)
    {
        m_nanoseconds = nanoseconds;
    }

    static TerrainCacheTimeStamp now()
    {
        return new TerrainCacheTimeStamp(System.nanoTime());
    }

    /**
     * Tells whether the left moment comes strictly before the right one.
     */
    public static boolean lessThan(TerrainCacheTimeStamp left, TerrainCacheTimeStamp right)
    {
        return left.m_nanoseconds - right.m_nanoseconds < 0;
    }

    private final long m_nanoseconds;
}
