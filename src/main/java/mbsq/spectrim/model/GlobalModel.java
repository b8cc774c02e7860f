package mbsq.spectrim.model;

import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.spectra.Spectra;

/**
 * The model of one loaded acquisition: its dataset, its spectra and what the windows select in it.
 */
public class GlobalModel
{
    private final CSIData m_csiData;

    public GlobalModel( CSIData csiData )
    {
        m_csiData = csiData;
    }

    public CSIData getCSIData()
    {
        return m_csiData;
    }

    public Spectra getSpectra()
    {
        return m_csiData == null ? null : m_csiData.getSpectra();
    }

    // dataset description (issue 7)

    // voxel selection and image viewer (issue 9)

    // acquisition members (issue 11)
}
