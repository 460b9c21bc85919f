package agi.foundation;

/**
 * The licensed components of the library.
 */
public final class ComponentLibrary
{
    private ComponentLibrary()
    {
    }

    /**
     * Gets the licence of the terrain readers.
     */
    public static LicensedComponent getTerrainReaders()
    {
        return s_terrainReaders;
    }

    /**
     * A component whose use needs a licence.
     */
    public static final class LicensedComponent
    {
        private LicensedComponent(String name)
        {
            m_name = name;
        }

        /**
         * Checks that a licence for this component is available. None is available for this
         * project, so the check always refuses.
         * @throws SecurityException always.
         */
        public void validateLicense()
        {
            throw new SecurityException("No license for the " + m_name + " is available.");
        }

        private final String m_name;
    }

    private static final LicensedComponent s_terrainReaders = new LicensedComponent("terrain readers");
}
