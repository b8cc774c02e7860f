package mbsq.spectrim.grid;

import mbsq.quarito.imagegraphicobjects.Point3D;
import mbsq.spectrim.geometricobjects.Cube3D;

/**
 * The spatial grid of a CSI acquisition: m_gridSizeDir1 x m_gridSizeDir2 x m_gridSizeDir3 voxels,
 * starting at the low corner of voxel (0,0,0) and stepping by one voxel edge along each direction.
 */
public class CSIGrid
{
    public int m_gridSizeDir1;
    public int m_gridSizeDir2;
    public int m_gridSizeDir3;

    private final Point3D m_corner;
    private final Point3D m_dir1;
    private final Point3D m_dir2;
    private final Point3D m_dir3;

    public CSIGrid( int size1, int size2, int size3, Point3D corner, Point3D dir1, Point3D dir2, Point3D dir3 )
    {
        m_gridSizeDir1 = size1;
        m_gridSizeDir2 = size2;
        m_gridSizeDir3 = size3;
        m_corner = corner;
        m_dir1 = dir1;
        m_dir2 = dir2;
        m_dir3 = dir3;
    }

    public Cube3D getVoxel( int i, int j, int k )
    {
        Point3D corner = new Point3D(
                m_corner.m_x1 + i * m_dir1.m_x1 + j * m_dir2.m_x1 + k * m_dir3.m_x1,
                m_corner.m_x2 + i * m_dir1.m_x2 + j * m_dir2.m_x2 + k * m_dir3.m_x2,
                m_corner.m_x3 + i * m_dir1.m_x3 + j * m_dir2.m_x3 + k * m_dir3.m_x3 );
        return new Cube3D( corner, m_dir1, m_dir2, m_dir3 );
    }
}
