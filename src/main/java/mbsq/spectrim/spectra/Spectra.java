package mbsq.spectrim.spectra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The spectra of a dataset, keyed by voxel "x_y_z".
 */
public class Spectra
{
    // spectra, axes and quality features

    /** Frequency domain on a ppm axis, or time domain in milliseconds. */
    public enum Domain
    {
        FD_PPM, TD
    }

    /** Real part, imaginary part or modulus; SpectrumPanel relies on this order. */
    public enum Mode
    {
        Absorption, Dispersion, Magnitude
    }

    /**
     * @param timeDomain complex time-domain signal per voxel "x_y_z", as {real, imaginary}.
     * @param widthHz spectral width in Hz (1 / dwell time).
     * @param frequencyHz spectrometer frequency in Hz.
     * @param referencePpm chemical shift of the receiver frequency, e.g. 4.7 for water.
     */
    public Spectra( Map<String, float[][]> timeDomain, double widthHz, double frequencyHz, double referencePpm )
    {
        m_data = new LinkedHashMap<>( timeDomain );
        m_widthHz = widthHz;
        m_frequencyHz = frequencyHz;
        m_referencePpm = referencePpm;
        int samples = m_data.isEmpty() ? 1 : m_data.values().iterator().next()[0].length;
        m_samples = samples;
        // Spectra are zero-filled to the next power of two for the FFT.
        m_fftSize = Integer.highestOneBit( Math.max( 1, samples - 1 ) ) << 1;
    }

    /** Time-domain signals per voxel "x_y_z", as {real, imaginary}. */
    public Map<String, float[][]> getData()
    {
        return m_data;
    }

    /** ppm values of the frequency points (ascending), or times in ms of the samples. */
    public double[] getXAxis( Domain domain )
    {
        if ( domain == Domain.TD )
        {
            double[] x = new double[m_samples];
            for ( int i = 0; i < x.length; i++ )
            {
                x[i] = i * 1000.0 / m_widthHz;
            }
            return x;
        }
        double[] x = new double[m_fftSize];
        for ( int k = 0; k < x.length; k++ )
        {
            x[k] = ppm( k );
        }
        return x;
    }

    public float[] getSpectrumData( String voxel, Domain domain, Mode mode )
    {
        double[][] c = domain == Domain.TD ? timeSignal( voxel ) : spectrum( voxel );
        float[] values = new float[c[0].length];
        for ( int i = 0; i < values.length; i++ )
        {
            values[i] = (float)( mode == Mode.Absorption ? c[0][i] : mode == Mode.Dispersion ? c[1][i] : Math.hypot( c[0][i], c[1][i] ) );
        }
        return values;
    }

    public List<String> getSpectralQualityFeaturesNames()
    {
        return FEATURE_NAMES;
    }

    /**
     * The 47 quality features of a voxel, in the order of getSpectralQualityFeaturesNames(). Every
     * value is finite for a finite signal: ratios with a zero denominator give 0. Amplitudes are
     * relative to the spectrum's maximum or to its noise, so the features do not depend on scaling.
     */
    public ArrayList<Double> getSpectralQualityFeatures( String voxel )
    {
        double[][] s = spectrum( voxel );
        double[][] t = timeSignal( voxel );
        int n = s[0].length;
        double[] re = s[0], im = s[1], mag = new double[n];
        for ( int k = 0; k < n; k++ )
        {
            mag[k] = Math.hypot( re[k], im[k] );
        }
        double max = max( mag, 0, n );
        // Noise: the outer tenth of the spectrum on each side, where no 1H metabolite resonates.
        int edge = Math.max( 1, n / 10 );
        double[] noise = new double[2 * edge];
        for ( int i = 0; i < edge; i++ )
        {
            noise[i] = re[i];
            noise[edge + i] = re[n - 1 - i];
        }
        double noiseMean = mean( noise );
        double noiseSd = Math.sqrt( moment( noise, noiseMean, 2 ) );
        int[] metabolites = band( 0.5, 4.2 );
        int[] water = band( 4.4, 5.0 );
        double total = sum( mag, 0, n );
        ArrayList<Double> f = new ArrayList<>();

        // signal: peak heights over noise
        f.add( ratio( max, noiseSd ) );
        for ( double[] b : BANDS )
        {
            int[] r = band( b[0], b[1] );
            f.add( ratio( max( mag, r[0], r[1] ), noiseSd ) );
        }
        // line width (Hz) of the largest metabolite peak, of NAA, Cr and water
        f.add( fwhm( mag, metabolites ) );
        f.add( fwhm( mag, band( BANDS[0][0], BANDS[0][1] ) ) );
        f.add( fwhm( mag, band( BANDS[1][0], BANDS[1][1] ) ) );
        f.add( fwhm( mag, water ) );
        // peak positions: largest metabolite peak, and the shifts of NAA, Cr and Cho from their
        // expected ppm
        f.add( ppm( argmax( mag, metabolites ) ) );
        for ( int i = 0; i < 3; i++ )
        {
            f.add( ppm( argmax( mag, band( BANDS[i][0], BANDS[i][1] ) ) ) - BANDS[i][2] );
        }
        // band areas as fractions of the whole spectrum
        for ( double[] b : BANDS )
        {
            int[] r = band( b[0], b[1] );
            f.add( ratio( sum( mag, r[0], r[1] ), total ) );
        }
        f.add( ratio( sum( mag, metabolites[0], metabolites[1] ), total ) );
        // noise statistics
        f.add( ratio( noiseSd, max ) );
        f.add( ratio( noiseMean, max ) );
        f.add( ratio( moment( noise, noiseMean, 3 ), Math.pow( noiseSd, 3 ) ) );
        f.add( ratio( moment( noise, noiseMean, 4 ), Math.pow( noiseSd, 4 ) ) );
        // baseline of the absorption in the metabolite region: offset, slope, curvature, roughness
        double[] fit = quadraticFit( re, metabolites );
        f.add( ratio( median( re, metabolites ), max ) );
        f.add( ratio( fit[1], max ) );
        f.add( ratio( fit[2], max ) );
        double rough = 0.0;
        for ( int k = metabolites[0] + 1; k < metabolites[1] - 1; k++ )
        {
            rough += Math.abs( re[k - 1] - 2 * re[k] + re[k + 1] );
        }
        f.add( ratio( ratio( rough, metabolites[1] - metabolites[0] ), max ) );
        // residual of the magnitude after a moving-average smoothing
        double residualSquares = 0.0, residualMax = 0.0;
        int w = Math.max( 1, n / 256 );
        double[] cumulative = new double[n + 1];
        for ( int k = 0; k < n; k++ )
        {
            cumulative[k + 1] = cumulative[k] + mag[k];
        }
        for ( int k = 0; k < n; k++ )
        {
            int from = Math.max( 0, k - w ), to = Math.min( n, k + w + 1 );
            double residual = Math.abs( mag[k] - ( cumulative[to] - cumulative[from] ) / ( to - from ) );
            residualSquares += residual * residual;
            residualMax = Math.max( residualMax, residual );
        }
        double residualRms = Math.sqrt( residualSquares / n );
        f.add( ratio( residualRms, max ) );
        f.add( ratio( residualMax, max ) );
        f.add( ratio( residualRms, noiseSd ) );
        // phase: dispersion share and negative absorption share in the metabolite region
        double absRe = 0.0, absIm = 0.0, negative = 0.0;
        for ( int k = metabolites[0]; k < metabolites[1]; k++ )
        {
            absRe += Math.abs( re[k] );
            absIm += Math.abs( im[k] );
            negative += Math.max( 0.0, -re[k] );
        }
        f.add( ratio( absIm, absRe + absIm ) );
        f.add( ratio( negative, absRe ) );
        // time domain: first point, decay and early energy
        int samples = t[0].length;
        double[] tMag = new double[samples];
        double energy = 0.0, early = 0.0;
        for ( int i = 0; i < samples; i++ )
        {
            tMag[i] = Math.hypot( t[0][i], t[1][i] );
            energy += tMag[i] * tMag[i];
            early += i < samples / 4 ? tMag[i] * tMag[i] : 0.0;
        }
        double tMax = max( tMag, 0, samples );
        int tail = Math.max( 1, samples / 10 );
        int half = 0;
        while ( half < samples && tMag[half] >= tMax / 2 )
        {
            half++;
        }
        f.add( ratio( tMag[0], tMax ) );
        f.add( ratio( sum( tMag, samples - tail, samples ) / tail, tMax ) );
        f.add( ratio( half, samples ) );
        f.add( ratio( early, energy ) );
        // shape of the magnitude spectrum
        double entropy = 0.0, logSum = 0.0;
        for ( int k = 0; k < n; k++ )
        {
            double p = ratio( mag[k], total );
            entropy -= p > 0.0 ? p * Math.log( p ) : 0.0;
            logSum += Math.log( ratio( mag[k], max ) + 1e-12 );
        }
        f.add( ratio( entropy, Math.log( n ) ) );
        f.add( ratio( Math.exp( logSum / n ), ratio( total, n * max ) + 1e-12 ) );
        double centroid = 0.0, area = sum( mag, metabolites[0], metabolites[1] );
        for ( int k = metabolites[0]; k < metabolites[1]; k++ )
        {
            centroid += ppm( k ) * ratio( mag[k], area );
        }
        f.add( centroid );
        int peaks = 0;
        for ( int k = Math.max( 1, metabolites[0] ); k < Math.min( n - 1, metabolites[1] ); k++ )
        {
            peaks += mag[k] > mag[k - 1] && mag[k] >= mag[k + 1] && mag[k] > 5 * noiseSd ? 1 : 0;
        }
        f.add( (double)peaks );
        int[] inside = band( 0.2, 5.0 );
        double outside = Math.max( max( mag, 0, inside[0] ), max( mag, inside[1], n ) );
        f.add( ratio( outside, max( mag, metabolites[0], metabolites[1] ) ) );
        double lipid = sum( mag, band( BANDS[5][0], BANDS[5][1] )[0], band( BANDS[5][0], BANDS[5][1] )[1] );
        double naa = sum( mag, band( BANDS[0][0], BANDS[0][1] )[0], band( BANDS[0][0], BANDS[0][1] )[1] );
        f.add( ratio( lipid, lipid + naa ) );
        // A guard for overflowing intermediate values of extreme signals.
        f.replaceAll( v -> Double.isFinite( v ) ? v : 0.0 );
        return f;
    }

    /** Zero-filled FFT of the voxel's signal, zero frequency in the middle: ascending ppm. */
    private double[][] spectrum( String voxel )
    {
        double[][] t = timeSignal( voxel );
        int n = m_fftSize;
        double[] re = new double[n], im = new double[n];
        for ( int i = 0; i < t[0].length; i++ )
        {
            // Bit-reversed order for the in-place radix-2 FFT below.
            int j = Integer.reverse( i ) >>> ( 32 - Integer.numberOfTrailingZeros( n ) );
            re[j] = t[0][i];
            im[j] = t[1][i];
        }
        for ( int len = 2; len <= n; len <<= 1 )
        {
            double angle = -2 * Math.PI / len;
            for ( int start = 0; start < n; start += len )
            {
                for ( int k = 0; k < len / 2; k++ )
                {
                    double c = Math.cos( angle * k ), s = Math.sin( angle * k );
                    int a = start + k, b = a + len / 2;
                    double bRe = re[b] * c - im[b] * s, bIm = re[b] * s + im[b] * c;
                    re[b] = re[a] - bRe;
                    im[b] = im[a] - bIm;
                    re[a] += bRe;
                    im[a] += bIm;
                }
            }
        }
        double[][] shifted = new double[2][n];
        for ( int k = 0; k < n; k++ )
        {
            shifted[0][( k + n / 2 ) % n] = re[k];
            shifted[1][( k + n / 2 ) % n] = im[k];
        }
        return shifted;
    }

    private double[][] timeSignal( String voxel )
    {
        float[][] signal = m_data.get( voxel );
        double[][] t = new double[2][signal[0].length];
        for ( int i = 0; i < signal[0].length; i++ )
        {
            t[0][i] = signal[0][i];
            t[1][i] = signal[1][i];
        }
        return t;
    }

    /** ppm of frequency point k: (k - n/2) * width / n Hz from the reference. */
    private double ppm( int k )
    {
        return m_referencePpm + ( k - m_fftSize / 2 ) * m_widthHz / m_fftSize / ( m_frequencyHz / 1.0e6 );
    }

    /** Frequency points [from, to) between two ppm values; empty (from == to) if none. */
    private int[] band( double lowPpm, double highPpm )
    {
        int from = 0, to = 0;
        for ( int k = 0; k < m_fftSize; k++ )
        {
            double p = ppm( k );
            from += p < lowPpm ? 1 : 0;
            to += p <= highPpm ? 1 : 0;
        }
        return new int[] { from, Math.max( from, to ) };
    }

    /** Full width at half maximum in Hz of the highest peak within the band; 0 for an empty band. */
    private double fwhm( double[] mag, int[] band )
    {
        if ( band[1] <= band[0] )
        {
            return 0.0;
        }
        int peak = argmax( mag, band );
        double half = mag[peak] / 2;
        int left = peak, right = peak;
        while ( left > 0 && mag[left - 1] > half )
        {
            left--;
        }
        while ( right < mag.length - 1 && mag[right + 1] > half )
        {
            right++;
        }
        return ( right - left + 1 ) * m_widthHz / m_fftSize;
    }

    private static int argmax( double[] values, int[] band )
    {
        int best = Math.min( band[0], values.length - 1 );
        for ( int k = band[0]; k < band[1]; k++ )
        {
            best = values[k] > values[best] ? k : best;
        }
        return best;
    }

    private static double max( double[] values, int from, int to )
    {
        double max = 0.0;
        for ( int k = from; k < to; k++ )
        {
            max = Math.max( max, values[k] );
        }
        return max;
    }

    private static double sum( double[] values, int from, int to )
    {
        double sum = 0.0;
        for ( int k = from; k < to; k++ )
        {
            sum += values[k];
        }
        return sum;
    }

    private static double mean( double[] values )
    {
        return ratio( sum( values, 0, values.length ), values.length );
    }

    private static double moment( double[] values, double mean, int order )
    {
        double sum = 0.0;
        for ( double v : values )
        {
            sum += Math.pow( v - mean, order );
        }
        return ratio( sum, values.length );
    }

    private static double median( double[] values, int[] band )
    {
        if ( band[1] <= band[0] )
        {
            return 0.0;
        }
        double[] sorted = Arrays.copyOfRange( values, band[0], band[1] );
        Arrays.sort( sorted );
        return sorted[sorted.length / 2];
    }

    /** Least-squares a + b x + c x^2 over the band, x running from -1 to 1; {a, b, c}. */
    private static double[] quadraticFit( double[] values, int[] band )
    {
        double[][] m = new double[3][4];
        int count = band[1] - band[0];
        for ( int k = band[0]; k < band[1]; k++ )
        {
            double x = count < 2 ? 0.0 : 2.0 * ( k - band[0] ) / ( count - 1 ) - 1.0;
            double[] p = { 1.0, x, x * x };
            for ( int i = 0; i < 3; i++ )
            {
                for ( int j = 0; j < 3; j++ )
                {
                    m[i][j] += p[i] * p[j];
                }
                m[i][3] += p[i] * values[k];
            }
        }
        // Gaussian elimination; a singular system (too few points) leaves its coefficients 0.
        double[] c = new double[3];
        for ( int i = 0; i < 3; i++ )
        {
            for ( int r = i + 1; r < 3; r++ )
            {
                double factor = ratio( m[r][i], m[i][i] );
                for ( int j = i; j < 4; j++ )
                {
                    m[r][j] -= factor * m[i][j];
                }
            }
        }
        for ( int i = 2; i >= 0; i-- )
        {
            double v = m[i][3];
            for ( int j = i + 1; j < 3; j++ )
            {
                v -= m[i][j] * c[j];
            }
            c[i] = Math.abs( m[i][i] ) < 1e-9 ? 0.0 : v / m[i][i];
        }
        return c;
    }

    private static double ratio( double a, double b )
    {
        double r = b == 0.0 ? 0.0 : a / b;
        return Double.isFinite( r ) ? r : 0.0;
    }

    /** Metabolite bands: low ppm, high ppm, expected peak ppm. */
    private static final double[][] BANDS = {
        { 1.9, 2.1, 2.01 }, // NAA
        { 2.9, 3.1, 3.03 }, // creatine
        { 3.1, 3.3, 3.20 }, // choline
        { 3.45, 3.65, 3.56 }, // myo-inositol
        { 2.1, 2.5, 2.35 }, // glutamate + glutamine
        { 0.8, 1.5, 1.30 }, // lipids and lactate
        { 4.4, 5.0, 4.70 } // water
    };

    private static final List<String> FEATURE_NAMES = List.of(
        "snrMax", "snrNAA", "snrCr", "snrCho", "snrMI", "snrGlx", "snrLipid", "snrWater",
        "fwhmMaxHz", "fwhmNAAHz", "fwhmCrHz", "fwhmWaterHz",
        "peakPpm", "shiftNAAPpm", "shiftCrPpm", "shiftChoPpm",
        "areaNAA", "areaCr", "areaCho", "areaMI", "areaGlx", "areaLipid", "areaWater", "areaMetabolites",
        "noiseSd", "noiseMean", "noiseSkewness", "noiseKurtosis",
        "baselineOffset", "baselineSlope", "baselineCurvature", "baselineRoughness",
        "residualRms", "residualMax", "residualToNoise",
        "dispersionShare", "negativeAbsorption",
        "tdFirstPoint", "tdTail", "tdHalfDecay", "tdEarlyEnergy",
        "spectralEntropy", "spectralFlatness", "centroidPpm", "peakCount",
        "outOfBandPeak", "lipidToNAA" );

    private final LinkedHashMap<String, float[][]> m_data;
    private final double m_widthHz;
    private final double m_frequencyHz;
    private final double m_referencePpm;
    private final int m_samples;
    private final int m_fftSize;

    // grid size
    /** The grid size {nx, ny, nz}: one more than the largest x, y and z of the voxel keys "x_y_z". */
    public int[] getGridSize()
    {
        int[] size = new int[3];
        for ( String voxel : m_data.keySet() )
        {
            String[] index = voxel.split( "_" );
            for ( int i = 0; i < 3; i++ )
            {
                size[i] = Math.max( size[i], Integer.parseInt( index[i] ) + 1 );
            }
        }
        return size;
    }
}
