/*
 * Holds four doubles w, x, y and z, set once by the constructor and read back through one getter
 * each; nothing checks, normalizes or changes them after construction.
 */
package agi.foundation.coordinates;

/**
 * Four values w, x, y and z, stored as given.
 */
public final class Quaternion
{
    public Quaternion(double w, double x, double y, double z)
    {
        m_w = w;
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public double getW()
    {
        return m_w;
    }

    public double getX()
    {
        return m_x;
    }

    public double getY()
    {
        return m_y;
    }

    public double getZ()
    {
        return m_z;
    }

    private final double m_w;
    private final double m_x;
    private final double m_y;
    private final double m_z;
}
