package mbsq.quarito.tdfdfit;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The fitted parameters of one model component: amplitude, frequency offset (spectral points),
 * zero-order phase (degrees), Lorentzian and Gaussian widths (spectral points).
 */
public class TDFDFittingParameters
{
    private String m_componentName;
    private int m_number;
    private double m_amplitude;
    private double m_offset;
    private double m_phase;
    private double m_lwidth;
    private double m_gwidth;

    /** Reads one component: its name, number, then the five parameters as doubles. */
    void readFromDataInputStream( DataInputStream in ) throws IOException
    {
        m_componentName = in.readUTF();
        m_number = in.readInt();
        m_amplitude = in.readDouble();
        m_offset = in.readDouble();
        m_phase = in.readDouble();
        m_lwidth = in.readDouble();
        m_gwidth = in.readDouble();
    }

    public String getComponentName()
    {
        return m_componentName;
    }

    public int getNumber()
    {
        return m_number;
    }

    public double getAmplitude()
    {
        return m_amplitude;
    }

    public double getOffset()
    {
        return m_offset;
    }

    public double getPhase()
    {
        return m_phase;
    }

    public double getLwidth()
    {
        return m_lwidth;
    }

    public double getGwidth()
    {
        return m_gwidth;
    }
}
