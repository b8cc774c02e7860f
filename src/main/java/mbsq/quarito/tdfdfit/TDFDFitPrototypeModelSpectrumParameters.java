package mbsq.quarito.tdfdfit;

import java.util.List;

/**
 * The active fitting model: its component names in model order, simple lines first, then
 * parametric and numeric patterns. getInstance() is null while no model is active.
 */
public class TDFDFitPrototypeModelSpectrumParameters
{
    private static TDFDFitPrototypeModelSpectrumParameters s_instance;

    private final List<String> m_spectralComponentsNames;
    private final int m_numberOfSimpleLines;
    private final int m_numberOfParametricPatterns;
    private final int m_numberOfNumericPatterns;

    public TDFDFitPrototypeModelSpectrumParameters( List<String> names, int simpleLines,
                                                    int parametricPatterns, int numericPatterns )
    {
        m_spectralComponentsNames = List.copyOf( names );
        m_numberOfSimpleLines = simpleLines;
        m_numberOfParametricPatterns = parametricPatterns;
        m_numberOfNumericPatterns = numericPatterns;
    }

    public static TDFDFitPrototypeModelSpectrumParameters getInstance()
    {
        return s_instance;
    }

    /** Makes the given model the active one; null means no active model. */
    public static void setInstance( TDFDFitPrototypeModelSpectrumParameters instance )
    {
        s_instance = instance;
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
