package agi.foundation.terrain;

/**
 * A rectangle in a plane whose x grows east and y grows north. Its edges belong to it.
 */
public final class PartitionExtent
{
    public PartitionExtent(double minX, double minY, double maxX, double maxY)
    {
        m_minX = minX;
        m_minY = minY;
        m_maxX = maxX;
        m_maxY = maxY;
    }

    public boolean isPointInside(double x, double y)
    {
        return x >= m_minX && x <= m_maxX && y >= m_minY && y <= m_maxY;
    }

    /**
     * Tells whether the two rectangles share any point, an edge or a corner included.
     */
    public boolean intersects(PartitionExtent other)
    {
        return other.m_minX <= m_maxX && other.m_maxX >= m_minX && other.m_minY <= m_maxY && other.m_maxY >= m_minY;
    }

    public PartitionExtent getSouthWest()
    {
        return new PartitionExtent(m_minX, m_minY, midX(), midY());
    }

    public PartitionExtent getNorthWest()
    {
        return new PartitionExtent(m_minX, midY(), midX(), m_maxY);
    }

    public PartitionExtent getSouthEast()
    {
        return new PartitionExtent(midX(), m_minY, m_maxX, midY());
    }

    public PartitionExtent getNorthEast()
    {
        return new PartitionExtent(midX(), midY(), m_maxX, m_maxY);
    }

    private double midX()
    {
        return (m_minX + m_maxX) / 2;
    }

    private double midY()
    {
        return (m_minY + m_maxY) / 2;
    }

    private final double m_minX;
    private final double m_minY;
    private final double m_maxX;
    private final double m_maxY;
}
