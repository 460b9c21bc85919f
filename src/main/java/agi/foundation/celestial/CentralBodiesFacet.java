package agi.foundation.celestial;

/**
 * The central bodies known to the library.
 */
public final class CentralBodiesFacet
{
    private CentralBodiesFacet()
    {
    }

    /**
     * Gets the facet of the current context; every call returns the same instance.
     */
    public static CentralBodiesFacet getFromContext()
    {
        return s_default;
    }

    public EarthCentralBody getEarth()
    {
        return m_earth;
    }

    /**
     * Gets the central body with the given name, or null when there is none.
     */
    public CentralBody getByName(String name)
    {
        return "Earth".equals(name) ? m_earth : null;
    }

    private final EarthCentralBody m_earth = new EarthCentralBody();

    private static final CentralBodiesFacet s_default = new CentralBodiesFacet();
}
