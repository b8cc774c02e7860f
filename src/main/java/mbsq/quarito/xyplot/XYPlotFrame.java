package mbsq.quarito.xyplot;

import javax.swing.JFrame;

/**
 * A window holding one XYPlot. It shows itself when created and is disposed when closed.
 */
public class XYPlotFrame extends JFrame
{
    public XYPlotFrame( String title, JFrame parent )
    {
        super( title );
        m_plot = new XYPlot( title, this );
        getContentPane().add( m_plot );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        setSize( 640, 480 );
        setLocationRelativeTo( parent );
        setVisible( true );
    }

    public void addCurve( Curve curve, boolean repaint )
    {
        m_plot.addCurve( curve, repaint );
    }

    private final XYPlot m_plot;
}
