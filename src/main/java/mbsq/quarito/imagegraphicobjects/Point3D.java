package mbsq.quarito.imagegraphicobjects;

/**
 * A point, or a vector, in patient coordinates (mm).
 */
public class Point3D
{
    public double m_x1;
    public double m_x2;
    public double m_x3;

    public Point3D( double x1, double x2, double x3 )
    {
        m_x1 = x1;
        m_x2 = x2;
        m_x3 = x3;
    }

    /** The vector from p to this point. */
    public Point3D subtractPoint( Point3D p )
    {
        return new Point3D( m_x1 - p.m_x1, m_x2 - p.m_x2, m_x3 - p.m_x3 );
    }
}
