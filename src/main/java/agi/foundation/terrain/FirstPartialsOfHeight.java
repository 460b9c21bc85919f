package agi.foundation.terrain;

/**
 * The first partial derivatives of height with respect to longitude and latitude.
 */
public final class FirstPartialsOfHeight
{
    public FirstPartialsOfHeight(double longitudePartial, double latitudePartial)
    {
        m_longitudePartial = longitudePartial;
        m_latitudePartial = latitudePartial;
    }

    /**
     * Gets the partials that stand for no answer; both are NaN.
     */
    public static FirstPartialsOfHeight getUndefined()
    {
        return s_undefined;
    }

    public static FirstPartialsOfHeight getZero()
    {
        return s_zero;
    }

    public double getLongitudePartial()
    {
        return m_longitudePartial;
    }

    public double getLatitudePartial()
    {
        return m_latitudePartial;
    }

    /**
     * Tells whether either partial is NaN.
     */
    public boolean getIsUndefined()
    {
        return Double.isNaN(m_longitudePartial) || Double.isNaN(m_latitudePartial);
    }

    private final double m_longitudePartial;
    private final double m_latitudePartial;

    private static final FirstPartialsOfHeight s_undefined = new FirstPartialsOfHeight(Double.NaN, Double.NaN);
    private static final FirstPartialsOfHeight s_zero = new FirstPartialsOfHeight(0.0, 0.0);
}
