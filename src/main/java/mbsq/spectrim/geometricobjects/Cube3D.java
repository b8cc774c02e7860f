package mbsq.spectrim.geometricobjects;

import mbsq.quarito.imagegraphicobjects.Point3D;

/**
 * The corners of one voxel. p5 is the low corner, p6 lies along the first grid direction, p1
 * along the second, p8 along the third, and p3 is the corner opposite p5.
 */
public class Cube3D
{
    public Point3D p1;
    public Point3D p3;
    public Point3D p5;
    public Point3D p6;
    public Point3D p8;

    public Cube3D( Point3D corner, Point3D edge1, Point3D edge2, Point3D edge3 )
    {
        p5 = corner;
        p6 = add( corner, edge1 );
        p1 = add( corner, edge2 );
        p8 = add( corner, edge3 );
        p3 = add( add( p6, edge2 ), edge3 );
    }

    private static Point3D add( Point3D a, Point3D b )
    {
        return new Point3D( a.m_x1 + b.m_x1, a.m_x2 + b.m_x2, a.m_x3 + b.m_x3 );
    }
}
