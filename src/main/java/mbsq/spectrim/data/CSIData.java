package mbsq.spectrim.data;

import mbsq.spectrim.spectra.Spectra;

/**
 * The spectroscopic dataset of one acquisition.
 */
public class CSIData
{
    private Spectra m_spectra;

    public Spectra getSpectra()
    {
        return m_spectra;
    }

    // construction from DICOM, RDA and TWIX (issue 7)

    // acquisition members (issue 11)
}
