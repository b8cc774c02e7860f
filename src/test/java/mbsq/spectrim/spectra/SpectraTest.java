/*
 * Builds Spectra from single-voxel signals, each a two-row float array, and checks that the
 * quality feature list has 47 entries and every one is finite.
 */
package mbsq.spectrim.spectra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpectraTest
{
    /** The classifier refuses non-finite features: silence, a two-point and an extreme signal give 47 finite values. */
    @Test
    void featuresAreFiniteForAnyFiniteSignal()
    {
        float big = Float.MAX_VALUE;
        // The signals are 512 zero points, a two-point impulse, and Float.MAX_VALUE swings with
        // the subnormal 1e-45f.
        for ( float[][] signal : new float[][][] { new float[2][512], { { 1f, 0f }, { 0f, 0f } },
            { { big, -big, big, 1e-45f }, { -big, big, 0f, big } } } )
        {
            List<Double> features = new Spectra( Map.of( "0_0_0", signal ), 2000.0, 123.2e6, 4.7 ).getSpectralQualityFeatures( "0_0_0" );
            assertEquals( 47, features.size() );
            assertTrue( features.stream().allMatch( Double::isFinite ), features.toString() );
        }
    }
}
