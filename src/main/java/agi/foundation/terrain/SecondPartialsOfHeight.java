/*
 * Holds three immutable second partials of height: twice by longitude, twice by latitude, and
 * mixed. The static getters return two shared instances, one all NaN for no answer and one all
 * zero, rather than new objects each time. getIsUndefined detects the no-answer case by testing
 * each value with isNaN, because NaN never compares equal to itself.
 */
package agi.foundation.terrain;

/**
 * The second partial derivatives of height with respect to longitude and latitude.
 */
public final class SecondPartialsOfHeight
{
    public SecondPartialsOfHeight(double longitudeLongitudePartial, double latitudeLatitudePartial, double longitudeLatitudeMixedPartial)
    {
        m_longitudeLongitudePartial = longitudeLongitudePartial;
        m_latitudeLatitudePartial = latitudeLatitudePartial;
        m_longitudeLatitudeMixedPartial = longitudeLatitudeMixedPartial;
    }

    /**
     * Gets the partials that stand for no answer; all are NaN.
     */
    public static SecondPartialsOfHeight getUndefined()
    {
        return s_undefined;
    }

    public static SecondPartialsOfHeight getZero()
    {
        return s_zero;
    }

    public double getLongitudeLongitudePartial()
    {
        return m_longitudeLongitudePartial;
    }

    public double getLatitudeLatitudePartial()
    {
        return m_latitudeLatitudePartial;
    }

    public double getLongitudeLatitudeMixedPartial()
    {
        return m_longitudeLatitudeMixedPartial;
    }

    /**
     * Tells whether any partial is NaN.
     */
    public boolean getIsUndefined()
    {
        // A single NaN makes the whole set undefined, so a set whose only NaN is the mixed partial
        // also reports true.
        return Double.isNaN(m_longitudeLongitudePartial) || Double.isNaN(m_latitudeLatitudePartial)
                || Double.isNaN(m_longitudeLatitudeMixedPartial);
    }

    private final double m_longitudeLongitudePartial;
    private final double m_latitudeLatitudePartial;
    private final double m_longitudeLatitudeMixedPartial;

    /**
     * Both shared instances are created once when the class loads, and each getter returns the
     * same one on every call.
     */
    private static final SecondPartialsOfHeight s_undefined = new SecondPartialsOfHeight(Double.NaN, Double.NaN, Double.NaN);
    private static final SecondPartialsOfHeight s_zero = new SecondPartialsOfHeight(0.0, 0.0, 0.0);
}
