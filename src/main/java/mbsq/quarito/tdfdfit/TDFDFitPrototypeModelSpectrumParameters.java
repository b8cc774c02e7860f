package mbsq.quarito.tdfdfit;

import java.util.List;

/**
 * The active fitting model: its component names in model order, simple lines first, then
 * parametric and numeric patterns. getInstance() is null while no model is active; no fitting
 * window in this program activates one.
 */
public class TDFDFitPrototypeModelSpectrumParameters
{
    private static TDFDFitPrototypeModelSpectrumParameters s_instance;

    private List<String> m_spectralComponentsNames;
    private int m_numberOfSimpleLines;
    private int m_numberOfParametricPatterns;
    private int m_numberOfNumericPatterns;

    public static TDFDFitPrototypeModelSpectrumParameters getInstance()
    {
        return s_instance;
    }

    public List<String> getSpectralComponentsNames()
    {
        return m_spectralComponentsNames;
    }

    public int getNumberOfSimpleLines()
    {
        return m_numberOfSimpleLines;
    }

    public int getNumberOfParametricPatterns()
    {
        return m_numberOfParametricPatterns;
    }

    public int getNumberOfNumericPatterns()
    {
        return m_numberOfNumericPatterns;
    }
}
