package agi.foundation.celestial;

/**
 * A natural body such as the Earth.
 */
public abstract class CentralBody
{
    protected CentralBody(Ellipsoid shape)
    {
        m_shape = shape;
    }

    /**
     * Gets the shape of the body.
     */
    public final Ellipsoid getShape()
    {
        return m_shape;
    }

    /**
     * Gets the reference frame fixed to the body.
     */
    public final ReferenceFrame getFixedFrame()
    {
        return m_fixedFrame;
    }

    private final Ellipsoid m_shape;
    private final ReferenceFrame m_fixedFrame = new ReferenceFrame();
}
