package mbsq.quarito.xyplot;

import java.awt.Color;

/**
 * One line of an XYPlot: x/y points joined in order, drawn in one colour, with an optional name
 * shown in the plot's legend.
 */
public class Curve
{
    public Curve( float[] x, float[] y, Color color )
    {
        this( toDouble( x ), toDouble( y ), color, null );
    }

    public Curve( double[] x, double[] y, Color color, String name )
    {
        m_x = x;
        m_y = y;
        m_color = color;
        m_name = name;
    }

    private static double[] toDouble( float[] values )
    {
        double[] result = new double[values.length];
        for ( int i = 0; i < values.length; i++ )
        {
            result[i] = values[i];
        }
        return result;
    }

    final double[] m_x;
    final double[] m_y;
    final Color m_color;
    final String m_name;
}
