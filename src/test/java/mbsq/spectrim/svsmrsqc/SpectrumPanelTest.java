/*
 * Builds one decaying single-line signal in four file forms and loads each through SpectrumPanel.
 * The forms are RDA, TWIX, a CSA-style DICOM object with private data elements, and a DICOM object
 * with standard spectroscopy elements. A loaded spectrum must peak within 0.02 ppm of 2.01 ppm,
 * give 47 finite quality features with 47 names, and carry the written patient name. Forms that
 * store the conjugate are written with sign -1, so the same peak is expected from every form. A
 * truncated RDA must produce its IOException instead of a spectrum.
 */
package mbsq.spectrim.svsmrsqc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.spectra.Spectra;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

/**
 * Loads made-up Siemens RDA, TWIX and DICOM spectra through the QC window's spectrum panel.
 */
class SpectrumPanelTest
{
    /** NAA at 2.01 ppm, 123.2 MHz, 2000 Hz, 1024 points, water reference 4.7 ppm. */
    static final double PEAK_PPM = 2.01, FREQUENCY_MHZ = 123.2, WIDTH_HZ = 2000.0;
    /**
     * 1024 points at 2000 Hz span 0.512 s of signal.
     */
    static final int SAMPLES = 1024;

    @TempDir
    Path m_folder;

    /** The decaying complex signal of one line at PEAK_PPM; sign -1 gives its conjugate. */
    static double[] fid( int i, double sign )
    {
        // t is in seconds; the line sits (2.01 - 4.7) * 123.2 = -331.408 Hz from the reference and
        // decays to 1/e by t = 0.1 s, which is sample 200.
        double t = i / WIDTH_HZ, hz = ( PEAK_PPM - 4.7 ) * FREQUENCY_MHZ, decay = Math.exp( -t / 0.1 );
        return new double[] { decay * Math.cos( 2 * Math.PI * hz * t ), sign * decay * Math.sin( 2 * Math.PI * hz * t ) };
    }

    /**
     * Loads the file as the window's "Load spectrum" button or its DICOM listener does, showing the
     * metadata in the signal information panel; returns the shown data or the failure.
     */
    private static Object load( File file, boolean dicom, SignalInformationPanel information ) throws Exception
    {
        // Completed once, either with the data passed to the panel's callback or, for manual
        // files, with whatever the failure callback receives.
        CompletableFuture<Object> result = new CompletableFuture<>();
        SwingUtilities.invokeAndWait( () ->
        {
            SpectrumPanel panel = new SpectrumPanel( null, ( data, voxel ) ->
            {
                // Callbacks with null data are ignored, so only a real dataset completes the
                // future.
                if ( data != null )
                {
                    result.complete( data );
                }
            } );
            if ( dicom )
            {
                // DICOM files are parsed first and handed over with the file; this path gives no
                // failure callback.
                panel.setDataset( file, DicomHandler.getDicomObject( file.getPath() ) );
            }
            else
            {
                panel.setManualFile( file, information::setDataset, result::complete );
            }
        } );
        // Blocks the test thread, never the event thread, for at most 60 seconds.
        return result.get( 60, TimeUnit.SECONDS );
    }

    /** The texts of the panel's fields. */
    private static List<String> fields( SignalInformationPanel information )
    {
        // The text fields are taken from the information panel's second child, in component order.
        return java.util.Arrays.stream( ( (javax.swing.JPanel)information.getComponent( 1 ) ).getComponents() )
            .filter( c -> c instanceof javax.swing.JTextField ).map( c -> ( (javax.swing.JTextField)c ).getText() ).toList();
    }

    private static void assertSpectrum( Object loaded, String patient )
    {
        CSIData data = (CSIData)loaded;
        Spectra spectra = data.getSpectra();
        String voxel = spectra.getData().keySet().iterator().next();
        double[] ppm = spectra.getXAxis( Spectra.Domain.FD_PPM );
        float[] magnitude = spectra.getSpectrumData( voxel, Spectra.Domain.FD_PPM, Spectra.Mode.Magnitude );
        int peak = 0;
        for ( int k = 0; k < magnitude.length; k++ )
        {
            // Argmax of the magnitude; a tie keeps the earlier index because the comparison is
            // strict.
            peak = magnitude[k] > magnitude[peak] ? k : peak;
        }
        // The peak's ppm position must be within 0.02 ppm of 2.01.
        assertEquals( PEAK_PPM, ppm[peak], 0.02 );
        List<Double> features = spectra.getSpectralQualityFeatures( voxel );
        assertEquals( 47, features.size() );
        assertEquals( 47, spectra.getSpectralQualityFeaturesNames().size() );
        assertTrue( features.stream().allMatch( Double::isFinite ) );
        assertEquals( patient, data.getModel().getPatientName() );
    }

    private File rda( String name, int samples ) throws Exception
    {
        // The header always states 1024 points whatever sample count is written, which is how a
        // short file is made.
        String header = ">>> Begin of header <<<\r\nPatientName: RDA^Test\r\nStudyDate: 20260101\r\nSeriesNumber: 7\r\n"
            + "ProtocolName: svs_se_30\r\nSeriesDescription: svs_se_30\r\nNucleus: 1H\r\nVectorSize: " + SAMPLES + "\r\n"
            + "DwellTime: 500\r\nMRFrequency: " + FREQUENCY_MHZ + "\r\nCSIMatrixSize[0]: 1\r\n>>> End of header <<<\r\n";
        // 16 bytes per point: a little-endian double for the real part, then one for the imaginary
        // part.
        ByteBuffer data = ByteBuffer.allocate( 16 * samples ).order( ByteOrder.LITTLE_ENDIAN );
        for ( int i = 0; i < samples; i++ )
        {
            data.putDouble( fid( i, 1 )[0] ).putDouble( fid( i, 1 )[1] );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write( header.getBytes( StandardCharsets.ISO_8859_1 ) );
        out.write( data.array() );
        return Files.write( m_folder.resolve( name ), out.toByteArray() ).toFile();
    }

    /** A VB TWIX file: one MeasYaps buffer, one ADC of two channels, the end marker. */
    private File twix() throws Exception
    {
        byte[] yaps = ( "### ASCCONV BEGIN ###\nsSpecPara.lVectorSize = " + SAMPLES + "\nsRXSPEC.alDwellTime[0] = 500000\n"
            + "sTXSPEC.asNucleusInfo[0].lFrequency = 123200000\nsTXSPEC.asNucleusInfo[0].tNucleus = \"1H\"\n"
            + "tPatientName = \"DAT^Test\"\ntProtocolName = \"svs_se_30\"\n### ASCCONV END ###\n" ).getBytes( StandardCharsets.ISO_8859_1 );
        // A VB header is larger than the 10000 bytes below which the first word would be read as
        // a VD directory.
        int headerSize = 10240;
        // 10240 header bytes, two channel blocks of 128 + 8192 bytes and a trailing 128-byte block
        // make 27008 bytes.
        ByteBuffer file = ByteBuffer.allocate( headerSize + 2 * ( 128 + 8 * SAMPLES ) + 128 ).order( ByteOrder.LITTLE_ENDIAN );
        // The first int is the header size, then a count of 1, the zero-terminated MeasYaps name,
        // the text length and the text; the position then jumps to the end of the header.
        file.putInt( headerSize ).putInt( 1 ).put( "MeasYaps\0".getBytes( StandardCharsets.ISO_8859_1 ) ).putInt( yaps.length ).put( yaps ).position( headerSize );
        for ( int channel = 0; channel < 2; channel++ )
        {
            int start = file.position();
            // Each channel block starts with the value 2 * (128 + 8 * 1024) = 16640, then has 1024
            // at offset 28 and 2 at offset 30.
            file.putInt( start, 2 * ( 128 + 8 * SAMPLES ) ).putShort( start + 28, (short)SAMPLES ).putShort( start + 30, (short)2 );
            // The channel index sits at offset 124, and the samples begin after the 128-byte block
            // header.
            file.putShort( start + 124, (short)channel ).position( start + 128 );
            for ( int i = 0; i < SAMPLES; i++ )
            {
                // TWIX stores the conjugate signal.
                file.putFloat( (float)fid( i, -1 )[0] ).putFloat( (float)fid( i, -1 )[1] );
            }
        }
        // Writes 1 twenty bytes into the trailing block, the end marker, without moving the
        // position; the whole array is written regardless.
        file.putLong( file.position() + 20, 1L );
        return Files.write( m_folder.resolve( "svs.dat" ), file.array() ).toFile();
    }

    @Test
    void rdaAndTwixFilesShowTheirPeakAndFeatures() throws Exception
    {
        SignalInformationPanel information = new SignalInformationPanel();
        assertSpectrum( load( rda( "svs.rda", SAMPLES ), false, information ), "RDA^Test" );
        // Lets event-thread work queued during loading finish before the fields are read.
        SwingUtilities.invokeAndWait( () -> { } );
        assertTrue( fields( information ).containsAll( List.of( "RDA^Test", "svs_se_30", "1024", "2000 Hz" ) ), fields( information ).toString() );
        assertSpectrum( load( twix(), false, information ), "DAT^Test" );
    }

    /** Complex float32 pairs of the signal (sign -1: its conjugate). */
    private static byte[] floats( double sign )
    {
        ByteBuffer data = ByteBuffer.allocate( 8 * SAMPLES ).order( ByteOrder.LITTLE_ENDIAN );
        for ( int i = 0; i < SAMPLES; i++ )
        {
            data.putFloat( (float)fid( i, sign )[0] ).putFloat( (float)fid( i, sign )[1] );
        }
        return data.array();
    }

    private File write( DicomObject object, String name ) throws Exception
    {
        // The UID suffix is the name length, so csa.dcm and mrs.dcm both get 1.2.3.4.7.
        object.putString( Tag.SOPInstanceUID, VR.UI, "1.2.3.4." + name.length() );
        object.initFileMetaInformation( UID.ExplicitVRLittleEndian );
        File file = m_folder.resolve( name ).toFile();
        try ( DicomOutputStream out = new DicomOutputStream( file ) )
        {
            out.writeDicomFile( object );
        }
        return file;
    }

    /** A CSA2 series header ("SV10") with the protocol entry "MrPhoenixProtocol". */
    private static byte[] csaSeriesHeader( String protocol )
    {
        byte[] text = ( protocol + "\0" ).getBytes( StandardCharsets.ISO_8859_1 );
        // 16 bytes hold the signature and two ints, 84 the 64-byte name and five ints, and 16 the
        // four length ints, followed by the text. Because + binds tighter than &, the text is
        // rounded up to a multiple of four.
        ByteBuffer csa = ByteBuffer.allocate( 16 + 84 + 16 + ( text.length + 3 & ~3 ) ).order( ByteOrder.LITTLE_ENDIAN );
        csa.put( "SV10\4\3\2\1".getBytes( StandardCharsets.ISO_8859_1 ) ).putInt( 1 ).putInt( 77 );
        // The name is zero-padded by moving the position to 16 + 64 rather than writing padding
        // bytes.
        csa.put( "MrPhoenixProtocol".getBytes( StandardCharsets.ISO_8859_1 ) ).position( 16 + 64 );
        csa.putInt( 1 ).put( "UN\0\0".getBytes( StandardCharsets.ISO_8859_1 ) ).putInt( 0 ).putInt( 1 ).putInt( 77 );
        csa.putInt( text.length ).putInt( text.length ).putInt( 77 ).putInt( text.length ).put( text );
        return csa.array();
    }

    @Test
    void dicomSpectroscopyObjectsShowTheirPeakAndFeatures() throws Exception
    {
        DicomObject siemens = new BasicDicomObject();
        siemens.putString( Tag.SOPClassUID, VR.UI, "1.3.12.2.1107.5.9.1" );
        siemens.putString( Tag.PatientName, VR.PN, "CSA^Test" );
        siemens.putString( 0x00290011, VR.LO, "SIEMENS CSA HEADER" );
        // The protocol text carries the same vector size, dwell time and frequency values as the
        // TWIX header.
        siemens.putBytes( 0x00291120, VR.OB, csaSeriesHeader( "### ASCCONV BEGIN ###\nsSpecPara.lVectorSize = " + SAMPLES
            + "\nsRXSPEC.alDwellTime[0] = 500000\nsTXSPEC.asNucleusInfo[0].lFrequency = 123200000\n### ASCCONV END ###" ) );
        siemens.putString( 0x7FE10010, VR.LO, "SIEMENS CSA NON-IMAGE" );
        // Siemens stores the conjugate signal, as in its raw data.
        siemens.putBytes( 0x7FE11010, VR.OB, floats( -1 ) );
        assertSpectrum( load( write( siemens, "csa.dcm" ), true, null ), "CSA^Test" );

        DicomObject standard = new BasicDicomObject();
        standard.putString( Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.4.2" );
        standard.putString( Tag.PatientName, VR.PN, "MRS^Test" );
        // The standard object carries the point count, width and frequency as elements, and the
        // signal is not conjugated.
        standard.putInt( Tag.DataPointColumns, VR.UL, SAMPLES );
        standard.putDouble( Tag.SpectralWidth, VR.FD, WIDTH_HZ );
        standard.putDouble( Tag.TransmitterFrequency, VR.FD, FREQUENCY_MHZ );
        standard.putBytes( Tag.SpectroscopyData, VR.OF, floats( 1 ) );
        assertSpectrum( load( write( standard, "mrs.dcm" ), true, null ), "MRS^Test" );
    }

    @Test
    void truncatedRdaGivesTheErrorNotASpectrum() throws Exception
    {
        // One point fewer than the header's 1024 is written.
        Object loaded = load( rda( "short.rda", SAMPLES - 1 ), false, new SignalInformationPanel() );
        assertTrue( loaded instanceof java.io.IOException, String.valueOf( loaded ) );
        // The failure arrives through the error callback as the future's value, not as an
        // exception from get.
        assertEquals( "RDA signal length does not match the SVS vector size", ( (Throwable)loaded ).getMessage() );
    }
}
