/*
 * Draws its list of curves into the panel each time it is painted. The setters only store a value,
 * and only deleteAllCurves and addCurve(…, true) ask for a repaint. paintComponent lays out a
 * frame from the font's line height, scans every curve for its finite extent, maps data to pixels,
 * and draws the ticks, the curves and a legend. The info line is drawn last. tickStep and
 * tickLabel choose the tick spacing and how many decimals each label shows.
 */
package mbsq.quarito.xyplot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A plain Java2D line plot: title, axis titles, ticked axes scaled to all curves, the curves, their
 * names as a legend and an info line in the middle (used for "empty" or error notes). The x axis
 * can run right to left, as ppm axes do.
 */
public class XYPlot extends JPanel
{
    /**
     * parent is the frame the plot belongs to; the plot opens no windows of its own, so it is not
     * kept.
     */
    public XYPlot( String title, JFrame parent )
    {
        m_title = title;
        setBackground( Color.white );
        setPreferredSize( new java.awt.Dimension( 400, 300 ) );
    }

    public void setTextFontSize( int size )
    {
        // Takes effect on the next paint, and the frame margins grow with it, since they are
        // multiples of the line height.
        m_fontSize = size;
    }

    public void setTitle( String title )
    {
        m_title = title;
    }

    public void setXTitle( String title )
    {
        m_xTitle = title;
    }

    public void setYTitle( String title )
    {
        m_yTitle = title;
    }

    public void setInfoString( String info )
    {
        m_info = info;
    }

    public void setDisplayXReversed( boolean reversed )
    {
        m_xReversed = reversed;
    }

    public void deleteAllCurves()
    {
        m_curves.clear();
        repaint();
    }

    /**
     * Axes are rescaled to all curves on the next paint; repaint asks for that paint at once.
     */
    public void addCurve( Curve curve, boolean repaint )
    {
        // The curve's arrays are read again on every paint, so the plot always reflects what they
        // hold.
        m_curves.add( curve );
        if ( repaint )
        {
            repaint();
        }
    }

    @Override
    protected void paintComponent( Graphics g0 )
    {
        super.paintComponent( g0 );
        // Drawing happens on a copy, so the font, rotation, clip and stroke set here do not leak
        // into other painting. The copy is disposed on both return paths.
        Graphics2D g = (Graphics2D)g0.create();
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g.setFont( new Font( Font.SANS_SERIF, Font.PLAIN, m_fontSize ) );
        FontMetrics fm = g.getFontMetrics();
        int line = fm.getHeight();
        // With a line height of 15 on a 400×300 panel, the frame spans x 70..385 and y 30..255.
        int left = 4 * line + 10, right = getWidth() - line, top = 2 * line, bottom = getHeight() - 3 * line;
        g.setColor( Color.black );
        drawCentered( g, m_title, ( left + right ) / 2, line );
        drawCentered( g, m_xTitle, ( left + right ) / 2, getHeight() - line / 2 );
        Graphics2D rotated = (Graphics2D)g.create();
        rotated.rotate( -Math.PI / 2 );
        // After the −90° rotation, the point (−(top+bottom)/2, line) lands at x = line, halfway
        // down the frame, and the text reads bottom to top.
        drawCentered( rotated, m_yTitle, -( top + bottom ) / 2, line );
        rotated.dispose();
        // When the panel is too small for a frame, only the titles are drawn and the info line is
        // skipped.
        if ( right <= left || bottom <= top )
        {
            g.dispose();
            return;
        }
        g.drawRect( left, top, right - left, bottom - top );

        // If no curve has a finite point, min stays above max, and the axes, ticks and curves are
        // skipped while the info line is still drawn.
        double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
        for ( Curve curve : m_curves )
        {
            // Only pairs up to the shorter array's length are used.
            for ( int i = 0; i < Math.min( curve.m_x.length, curve.m_y.length ); i++ )
            {
                if ( Double.isFinite( curve.m_x[i] ) && Double.isFinite( curve.m_y[i] ) )
                {
                    xMin = Math.min( xMin, curve.m_x[i] );
                    xMax = Math.max( xMax, curve.m_x[i] );
                    yMin = Math.min( yMin, curve.m_y[i] );
                    yMax = Math.max( yMax, curve.m_y[i] );
                }
            }
        }
        if ( xMin <= xMax )
        {
            // A flat range is widened so a constant curve still gets an axis.
            if ( xMax == xMin )
            {
                xMin -= 1;
                xMax += 1;
            }
            if ( yMax == yMin )
            {
                yMin -= 1;
                yMax += 1;
            }
            // A 5 % margin keeps peaks off the frame.
            double x0 = xMin, x1 = xMax, y0 = yMin - ( yMax - yMin ) * 0.05, y1 = yMax + ( yMax - yMin ) * 0.05;
            double xScale = ( right - left ) / ( x1 - x0 ), yScale = ( bottom - top ) / ( y1 - y0 );
            int width = right - left;
            // When reversed, x0 maps to the right edge and x1 to the left.
            java.util.function.DoubleUnaryOperator px = x -> m_xReversed ? right - ( x - x0 ) * xScale : left + ( x - x0 ) * xScale;
            java.util.function.DoubleUnaryOperator py = y -> bottom - ( y - y0 ) * yScale;

            double xStep = tickStep( x1 - x0 ), yStep = tickStep( y1 - y0 );
            // Ticks are counted, not summed, so a step below the values' precision cannot loop for
            // ever.
            for ( int i = 0; i <= 10; i++ )
            {
                // The first tick is the smallest multiple of the step at or above x0. For x from 0
                // to 10, the step is 2 and the ticks are 0, 2, …, 10.
                double t = ( Math.ceil( x0 / xStep ) + i ) * xStep;
                // The 1e-9·step tolerance keeps a last tick that lands on x1, give or take a
                // rounding error.
                if ( t > x1 + xStep * 1e-9 )
                {
                    break;
                }
                int p = (int)Math.round( px.applyAsDouble( t ) );
                g.drawLine( p, bottom, p, bottom + 4 );
                drawCentered( g, tickLabel( t, xStep ), p, bottom + 4 + fm.getAscent() );
            }
            for ( int i = 0; i <= 10; i++ )
            {
                double t = ( Math.ceil( y0 / yStep ) + i ) * yStep;
                if ( t > y1 + yStep * 1e-9 )
                {
                    break;
                }
                int p = (int)Math.round( py.applyAsDouble( t ) );
                g.drawLine( left - 4, p, left, p );
                String label = tickLabel( t, yStep );
                // The label is right-aligned 6 px left of the frame, and its baseline is moved
                // down by half the ascent to centre it on the tick.
                g.drawString( label, left - 6 - fm.stringWidth( label ), p + fm.getAscent() / 2 );
            }

            // The clip is one pixel wider and taller than the frame, so the curves and legend stay
            // inside without cutting the frame's right and bottom lines.
            g.clipRect( left, top, width + 1, bottom - top + 1 );
            g.setStroke( new BasicStroke( 1.5f ) );
            int legendY = top + line;
            for ( Curve curve : m_curves )
            {
                Path2D.Double path = new Path2D.Double();
                boolean started = false;
                for ( int i = 0; i < Math.min( curve.m_x.length, curve.m_y.length ); i++ )
                {
                    // A non-finite point breaks the line, and the next finite point starts a new
                    // subpath.
                    if ( !Double.isFinite( curve.m_x[i] ) || !Double.isFinite( curve.m_y[i] ) )
                    {
                        started = false;
                        continue;
                    }
                    double cx = px.applyAsDouble( curve.m_x[i] ), cy = py.applyAsDouble( curve.m_y[i] );
                    if ( started )
                    {
                        path.lineTo( cx, cy );
                    }
                    else
                    {
                        path.moveTo( cx, cy );
                        started = true;
                    }
                }
                // A curve with no colour is drawn in black.
                g.setColor( curve.m_color == null ? Color.black : curve.m_color );
                g.draw( path );
                // Named curves are listed down from the top right, each in its own curve's colour.
                // Unnamed curves take no legend line.
                if ( curve.m_name != null && !curve.m_name.isEmpty() )
                {
                    g.drawString( curve.m_name, right - 6 - fm.stringWidth( curve.m_name ), legendY );
                    legendY += line;
                }
            }
        }
        g.setColor( Color.darkGray );
        drawCentered( g, m_info, ( left + right ) / 2, ( top + bottom ) / 2 );
        g.dispose();
    }

    /** Step of about five ticks over range, rounded to 1, 2 or 5 times a power of ten. */
    private static double tickStep( double range )
    {
        // For a range of 0.7: raw is 0.14, power is 0.1, fraction is 1.4, so the step is 0.1. For
        // a range of 30: raw is 6 and the step is 5.
        double raw = range / 5;
        double power = Math.pow( 10, Math.floor( Math.log10( raw ) ) );
        double fraction = raw / power;
        // The fraction lies in [1, 10). The cut points 1.5, 3.5 and 7.5 round it to the nearest of
        // 1, 2, 5 or 10.
        return ( fraction < 1.5 ? 1 : fraction < 3.5 ? 2 : fraction < 7.5 ? 5 : 10 ) * power;
    }

    private static String tickLabel( double value, double step )
    {
        // A step of 0.1 gives 1 decimal, 0.05 gives 2, and 5 or more gives 0.
        int decimals = Math.max( 0, (int)-Math.floor( Math.log10( step ) ) );
        // Math.abs keeps a tick that lands a rounding error off zero from printing as "-0".
        return String.format( java.util.Locale.ROOT, "%." + decimals + "f", Math.abs( value ) < step * 1e-9 ? 0.0 : value );
    }

    private static void drawCentered( Graphics2D g, String text, int x, int y )
    {
        // A title, axis title or info line that is null or empty draws nothing.
        if ( text != null && !text.isEmpty() )
        {
            g.drawString( text, x - g.getFontMetrics().stringWidth( text ) / 2, y );
        }
    }

    /**
     * Curves are drawn in the order they were added, so later ones are drawn over earlier ones.
     */
    private final List<Curve> m_curves = new ArrayList<Curve>();
    private String m_title;
    private String m_xTitle;
    private String m_yTitle;
    private String m_info;
    private boolean m_xReversed;
    private int m_fontSize = 12;
}
