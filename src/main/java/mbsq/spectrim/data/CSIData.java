package mbsq.spectrim.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;

import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.io.dicom.DicomHeader;
import mbsq.spectrim.io.dicom.DicomHeaderLine;
import mbsq.spectrim.model.GlobalModel;
import mbsq.spectrim.spectra.Spectra;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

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

    // construction from DICOM, RDA and TWIX

    /**
     * Builds the spectra of the DICOM MR spectroscopy object in the file: the FID of a Siemens CSA
     * non-image object in (7FE1,1010), described by the ASCCONV keys of the header, or the
     * SpectroscopyData of a standard MR Spectroscopy object. Voxels are stored one after the other,
     * x fastest.
     */
    public CSIData( DicomHeader header, String path ) throws IOException
    {
        m_header = header;
        m_model = new GlobalModel( this );
        DicomObject object = DicomHandler.getDicomObject( path );
        if ( object == null )
        {
            throw new IOException( "Cannot read the DICOM file " + path );
        }
        byte[] siemensData = object.getBytes( SIEMENS_CSA_DATA );
        byte[] data = siemensData != null ? siemensData : object.getBytes( Tag.SpectroscopyData );
        if ( data == null || data.length < 8 )
        {
            throw new IOException( "The DICOM file holds no spectroscopy data" );
        }
        double widthHz = object.getDouble( Tag.SpectralWidth, 0.0 );
        double frequencyHz = object.getDouble( Tag.TransmitterFrequency, 0.0 ) * 1.0e6;
        int points = object.getInt( Tag.DataPointColumns, 0 );
        int columns = object.getInt( Tag.Columns, 1 );
        int rows = object.getInt( Tag.Rows, 1 );
        if ( siemensData != null )
        {
            // The Siemens protocol gives the dwell in ns, doubled when the oversampling was
            // removed, and the frequency in Hz.
            double dwell = number( "sRXSPEC.alDwellTime[0]" );
            if ( widthHz <= 0.0 && dwell > 0.0 )
            {
                widthHz = 1.0e9 / ( dwell * ( "0x1".equalsIgnoreCase( value( "sSpecPara.ucRemoveOversampling" ) ) ? 2.0 : 1.0 ) );
            }
            frequencyHz = frequencyHz > 0.0 ? frequencyHz : number( "sTXSPEC.asNucleusInfo[0].lFrequency" );
            points = points > 0 ? points : (int)number( "sSpecPara.lVectorSize" );
            columns = Math.max( 1, (int)number( "sSpecPara.lFinalMatrixSizeRead" ) );
            rows = Math.max( 1, (int)number( "sSpecPara.lFinalMatrixSizePhase" ) );
        }
        if ( widthHz <= 0.0 || frequencyHz <= 0.0 )
        {
            throw new IOException( "Missing spectral width or spectrometer frequency" );
        }
        float[] values = new float[data.length / 4];
        ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN ).asFloatBuffer().get( values );
        points = points > 0 && values.length >= 2 * points ? points : values.length / 2;
        LinkedHashMap<String, float[][]> signals = new LinkedHashMap<>();
        for ( int voxel = 0; voxel < values.length / ( 2 * points ); voxel++ )
        {
            float[][] signal = new float[2][points];
            for ( int i = 0; i < points; i++ )
            {
                signal[0][i] = values[2 * ( voxel * points + i )];
                // Siemens stores the complex conjugate, as in its raw data.
                signal[1][i] = ( siemensData != null ? -1 : 1 ) * values[2 * ( voxel * points + i ) + 1];
            }
            signals.put( voxel % columns + "_" + voxel / columns % rows + "_" + voxel / ( columns * rows ), signal );
        }
        m_spectra = new Spectra( signals, widthHz, frequencyHz, 4.7 );
    }

    private CSIData( DicomHeader header, Spectra spectra )
    {
        m_header = header;
        m_spectra = spectra;
        m_model = new GlobalModel( this );
    }

    /**
     * A single-voxel dataset "0_0_0" from a complex time-domain signal, as read from RDA and TWIX
     * files.
     */
    public static CSIData fromTimeDomain( DicomHeader header, String path, float[] re, float[] im, double widthHz,
        double frequencyHz, double referencePpm ) throws IOException
    {
        LinkedHashMap<String, float[][]> signals = new LinkedHashMap<>();
        signals.put( "0_0_0", new float[][] { re, im } );
        return new CSIData( header, new Spectra( signals, widthHz, frequencyHz, referencePpm ) );
    }

    public DicomHeader getHeader()
    {
        return m_header;
    }

    /** The model of this dataset, with its patient, study and series. */
    public GlobalModel getModel()
    {
        return m_model;
    }

    private String value( String key )
    {
        DicomHeaderLine line = m_header == null ? null : m_header.get( key );
        return line == null || line.Value == null ? null : line.Value.replace( "\"", "" ).trim();
    }

    /** A header number; absent or unreadable values give 0. */
    private double number( String key )
    {
        try
        {
            String v = value( key );
            return v == null ? 0.0 : v.startsWith( "0x" ) ? Long.parseLong( v.substring( 2 ), 16 ) : Double.parseDouble( v );
        }
        catch ( NumberFormatException e )
        {
            return 0.0;
        }
    }

    /** Siemens spectroscopy data element (7FE1,1010) of CSA non-image objects. */
    private static final int SIEMENS_CSA_DATA = 0x7FE11010;

    private final DicomHeader m_header;
    private final GlobalModel m_model;
}
