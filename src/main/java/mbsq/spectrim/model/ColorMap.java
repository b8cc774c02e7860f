package mbsq.spectrim.model;

/**
 * The scalar map the viewer colours the CSI grid with: one value per voxel, NaN where the voxel
 * has none.
 */
public class ColorMap
{
    public boolean isTriChannel;

    private final String m_name;
    private final double[][][] m_values;

    public ColorMap( String name, double[][][] values )
    {
        m_name = name;
        m_values = values;
    }

    public boolean isActive()
    {
        return m_values != null;
    }

    public String getName()
    {
        return m_name;
    }

    /** The value of voxel (i,j,k), or null where the map holds none. */
    public double[] getMapValue( int i, int j, int k )
    {
        double value = m_values[i][j][k];
        return Double.isNaN( value ) ? null : new double[] { value };
    }
}
