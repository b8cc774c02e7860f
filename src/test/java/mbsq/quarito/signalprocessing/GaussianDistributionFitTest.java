package mbsq.quarito.signalprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import mbsq.quarito.xyplot.XYPlotFrame;

/**
 * Tests the Gaussian fit on noise-free data and the all-zero result it gives when chi-square is
 * NaN. It also tests that GAUSSJ inverts a matrix in place and rejects a singular one. Finally it
 * runs the demo entry point, which must open an XYPlotFrame whose plot shows the start and fitted
 * curves.
 */
class GaussianDistributionFitTest
{
    private static final double[] X = { -4, -3, -2, -1, 0, 1.1, 2, 3, 4 };

    @Test
    void fitRecoversKnownParametersFromExactData()
    {
        // The target values are computed by the class itself from the parameters {10, 1, -2}. The
        // fit, started from {25, 3, -2.8}, must recover those parameters within 1e-4 and reproduce
        // the same samples.
        double[] y = new GaussianDistributionFit().evaluateFunction( X, new double[] { 10, 1, -2 } );
        GaussianDistributionFit fit = new GaussianDistributionFit( X, y, new double[] { 25, 3, -2.8 } );
        assertArrayEquals( new double[] { 10, 1, -2 }, fit.fit(), 1e-4 );
        assertArrayEquals( y, fit.getModelFunction(), 1e-4 );
    }

    @Test
    void fitReturnsZerosWhenChiSquareIsNaN()
    {
        // All samples are 0 except one NaN, which makes chi-square NaN, and fit must then return
        // three zeros.
        double[] y = new double[X.length];
        y[3] = Double.NaN;
        assertArrayEquals( new double[] { 0, 0, 0 }, new GaussianDistributionFit( X, y, new double[] { 1, 1, 0 } ).fit() );
    }

    @Test
    void gaussjInvertsMatrixAndRejectsSingularOne()
    {
        // Zero first pivot, so the inversion needs the row and column interchanges.
        double[] a = { 0, 2, 1, 1, 1, 0, 3, 0, 1 };
        double[] original = a.clone();
        // The n x n matrix is stored row by row in one array of length n * n and is overwritten
        // with its inverse.
        new GAUSSJ().gaussj( a, 3 );
        // Multiplying the saved original by the result must give the identity within 1e-12 for
        // each of the 9 entries.
        for ( int i = 0; i < 3; i++ )
        {
            for ( int j = 0; j < 3; j++ )
            {
                double sum = 0;
                for ( int k = 0; k < 3; k++ )
                {
                    sum += original[3 * i + k] * a[3 * k + j];
                }
                assertEquals( i == j ? 1.0 : 0.0, sum, 1e-12 );
            }
        }
        // The second row {2, 4} is twice the first row {1, 2}, so the matrix has no inverse and an
        // ArithmeticException is expected.
        assertThrows( ArithmeticException.class, () -> new GAUSSJ().gaussj( new double[] { 1, 2, 2, 4 }, 2 ) );
    }

    @Test
    void demoShowsStartTrueAndFittedCurves() throws Exception
    {
        // The demo creates the frame itself, so it is found among all frames as the first
        // XYPlotFrame on screen.
        GaussianDistributionFit.main( new String[0] );
        XYPlotFrame frame = (XYPlotFrame)Arrays.stream( Frame.getFrames() )
                .filter( f -> f instanceof XYPlotFrame && f.isShowing() ).findFirst().orElseThrow();
        try
        {
            assertEquals( "Gaussian fit", frame.getTitle() );
            BufferedImage image = new BufferedImage( 640, 480, BufferedImage.TYPE_INT_RGB );
            SwingUtilities.invokeAndWait( () ->
            {
                // The content pane and its first component are given a 640 x 480 size so that the
                // plot paints into the off-screen image of the same size.
                frame.getContentPane().setSize( 640, 480 );
                frame.getContentPane().getComponent( 0 ).setSize( 640, 480 );
                frame.getContentPane().getComponent( 0 ).paint( image.getGraphics() );
            } );
            // The true curve lies under the fitted one, so red (start) and blue (fit) must show.
            assertTrue( contains( image, Color.red ) );
            assertTrue( contains( image, Color.blue ) );
        }
        finally
        {
            frame.dispose();
        }
    }

    /**
     * Only an exact RGB match counts, so shaded or blended pixels of that colour are missed.
     */
    private static boolean contains( BufferedImage image, Color color )
    {
        for ( int x = 0; x < image.getWidth(); x++ )
        {
            for ( int y = 0; y < image.getHeight(); y++ )
            {
                if ( image.getRGB( x, y ) == color.getRGB() )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
