package mbsq.spectrim.model;

import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.io.dicom.DicomHeaderLine;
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

    // dataset description

    public String getPatientName()
    {
        return headerValue( PATIENT_NAME );
    }

    public String getStudyDate()
    {
        return headerValue( STUDY_DATE );
    }

    public String getSeriesNumber()
    {
        return headerValue( SERIES_NUMBER );
    }

    public String getSeriesDescription()
    {
        return headerValue( SERIES_DESCRIPTION );
    }

    /** A value of the dataset's DICOM header; "" when absent. */
    private String headerValue( String key )
    {
        DicomHeaderLine line = m_csiData == null || m_csiData.getHeader() == null ? null : m_csiData.getHeader().get( key );
        return line == null || line.Value == null ? "" : line.Value.trim();
    }

    private static final String PATIENT_NAME = "(0010,0010)";
    private static final String STUDY_DATE = "(0008,0020)";
    private static final String SERIES_NUMBER = "(0020,0011)";
    private static final String SERIES_DESCRIPTION = "(0008,103E)";

    // voxel selection and image viewer

    private final java.util.ArrayList<String> m_selectedVoxels = new java.util.ArrayList<>();
    private final ImageViewer m_imageViewer = new ImageViewer();
    private String m_currentVoxel;

    /**
     * The voxels selected in the image viewer, as "x_y_z"; the list itself, so adding to it selects.
     */
    public java.util.ArrayList<String> getSelectedVoxels()
    {
        return m_selectedVoxels;
    }

    /**
     * Makes voxel x, y, z the one the viewer shows; the selection stays as it is.
     */
    public void selectVoxel( int x, int y, int z, int frame )
    {
        m_currentVoxel = x + "_" + y + "_" + z;
    }

    public ImageViewer getImageViewer()
    {
        return m_imageViewer;
    }

    /**
     * The image viewer's part that the model's users switch: whether mouse clicks change the selection.
     */
    public static class ImageViewer
    {
        private boolean m_mouseSelectionActive = true;

        public void setMouseSelectionActive( boolean active )
        {
            m_mouseSelectionActive = active;
        }
    }

    // acquisition members
    private mbsq.spectrim.grid.CSIGrid m_csiGrid;
    private ColorMap m_colorMap;
    // How the loaded spectroscopy was acquired: frequency and bandwidth in Hz, the time-domain step
    // in s, TE and TR in ms, the centre chemical shift in ppm, the SID path and the number of
    // spectral samples. Nothing in this program records them yet, so they stay unknown (NaN).
    private double m_resonanceFrequency = Double.NaN;
    private double m_bandwidth = Double.NaN;
    private double m_tdStep = Double.NaN;
    private String m_nucleus;
    private double m_te = Double.NaN;
    private double m_tr = Double.NaN;
    private double m_ppmReference = Double.NaN;
    private String m_spectroscopyFile;
    private int m_spectraVectorSize;

    public void setCSIGrid( mbsq.spectrim.grid.CSIGrid csiGrid )
    {
        m_csiGrid = csiGrid;
    }

    public void setColorMap( ColorMap colorMap )
    {
        m_colorMap = colorMap;
    }

    public mbsq.spectrim.grid.CSIGrid getCSIGrid()
    {
        return m_csiGrid;
    }

    public ColorMap getColorMap()
    {
        return m_colorMap;
    }

    public double getResonanceFrequency()
    {
        return m_resonanceFrequency;
    }

    public double getBandwidth()
    {
        return m_bandwidth;
    }

    public double getTDstep()
    {
        return m_tdStep;
    }

    public String getNucleus()
    {
        return m_nucleus;
    }

    public double getTE()
    {
        return m_te;
    }

    public double getTR()
    {
        return m_tr;
    }

    public double getPPMReference()
    {
        return m_ppmReference;
    }

    public String getSpectroscopyFile()
    {
        return m_spectroscopyFile;
    }

    public int getSpectraVectorSize()
    {
        return m_spectraVectorSize;
    }
}
