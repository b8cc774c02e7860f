/*
 * Shows one spectrum at a time, loaded on a background SwingWorker either from a DICOM object
 * (setDataset) or from a raw Siemens file (setManualFile). Both entry points go through load,
 * which cancels any earlier worker, resets the controls and tells the selection listener that
 * nothing is selected; the worker's done() then fills the voxel box, enables the controls, plots
 * and notifies the listeners. The voxel box lists sorted voxel keys in DICOM mode and just replots
 * on change. In manual mode it lists signal names and reloads the chosen signal. The m_updating
 * flag silences the box's action listener while code changes its items.
 */
package mbsq.spectrim.svsmrsqc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import mbsq.quarito.xyplot.Curve;
import mbsq.quarito.xyplot.XYPlot;
import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.io.dicom.DicomHeader;
import mbsq.spectrim.spectra.Spectra;

import org.dcm4che2.data.DicomObject;

public class SpectrumPanel extends JPanel
{
    /**
     * The selection listener gets the loaded data and the selected voxel name, or null and null
     * whenever the plot is cleared or a load starts or fails. All three boxes stay disabled until
     * a load succeeds.
     */
    public SpectrumPanel( JFrame parent, BiConsumer<CSIData, String> selectionListener )
    {
        super( new BorderLayout( 4, 4 ) );
        m_selectionListener = selectionListener;
        m_plot = new XYPlot( I18n.text( "qc.spectrum.title" ), parent );
        m_plot.setTextFontSize( 12 );
        m_plot.setXTitle( "ppm" );
        m_plot.setYTitle( I18n.text( "qc.spectrum.amplitude" ) );
        // Starts in the ppm view; updatePlot keeps the axis reversed only for the ppm domain and
        // turns it back to normal order for the time domain.
        m_plot.setDisplayXReversed( true );
        plotMessage( "qc.spectrum.empty" );
        JPanel controls = new JPanel( new GridLayout( 2, 1, 0, 4 ) );
        JPanel voxelControls = new JPanel( new FlowLayout( FlowLayout.LEFT, 6, 0 ) );
        voxelControls.add( m_voxelLabel );
        voxelControls.add( m_voxelBox );
        JPanel signalControls = new JPanel( new FlowLayout( FlowLayout.LEFT, 6, 0 ) );
        signalControls.add( m_domainBox );
        signalControls.add( m_modeBox );
        controls.add( voxelControls );
        controls.add( signalControls );
        m_voxelBox.setEnabled( false );
        m_voxelBox.setPreferredSize( new Dimension( 240, m_voxelBox.getPreferredSize().height ) );
        m_domainBox.setEnabled( false );
        m_modeBox.setEnabled( false );
        SwingFormI18n.bindOptions( m_domainBox, "qc.spectrum.fd", "qc.spectrum.td" );
        SwingFormI18n.bindOptions( m_modeBox, "qc.spectrum.absorption", "qc.spectrum.dispersion", "qc.spectrum.magnitude" );
        SwingFormI18n.bindTooltip( m_domainBox, "qc.spectrum.domain" );
        SwingFormI18n.bindTooltip( m_modeBox, "qc.spectrum.mode" );
        // The items here are voxel or signal names taken from the data, so this box gets the
        // skip-localization property, unlike the two boxes bound to text keys above.
        m_voxelBox.putClientProperty( "spectrim.i18n.skipLocalization", Boolean.TRUE );
        m_voxelBox.addActionListener( event ->
        {
            // removeAllItems, addItem and setSelectedIndex in clearSelection and done() fire this
            // listener, so without the flag each of those calls would trigger a reload or a
            // replot.
            if ( !m_updating )
            {
                // In manual mode each signal is read on demand: picking entry 2 starts a new load
                // of readSignal(2) from the same source. done() then keeps the existing list
                // because the source is unchanged.
                if ( m_manualDataset != null )
                {
                    int index = m_voxelBox.getSelectedIndex();
                    // Copied into locals because the callable runs later on the worker thread,
                    // after the field may have changed.
                    SiemensRawDataset source = m_manualDataset;
                    load( () -> new LoadedSpectrum( source.readSignal( index ), source, index ) );
                }
                else
                {
                    updatePlot();
                    m_selectionListener.accept( m_data, (String)m_voxelBox.getSelectedItem() );
                }
            }
        } );
        // Domain and mode changes only replot; updatePlot returns at once while no data is loaded.
        m_domainBox.addActionListener( event -> updatePlot() );
        m_modeBox.addActionListener( event -> updatePlot() );
        add( controls, BorderLayout.NORTH );
        add( m_plot, BorderLayout.CENTER );
    }

    /**
     * Switches to DICOM mode and drops both manual-mode callbacks, so a previous manual file's
     * listeners are not called for this load.
     */
    public void setDataset( File file, DicomObject object )
    {
        m_manualDataset = null;
        m_failureListener = null;
        m_metadataListener = null;
        clearSelection();
        load( () ->
        {
            DicomHeader header = DicomHandler.getHeader( object );
            // Vendor-specific data is read into the header only when the object's SOP class UID
            // equals this constant; otherwise CSIData is built from the plain header.
            if ( "1.3.12.2.1107.5.9.1".equals( DicomHandler.getSOPClassUID( object ) ) )
            {
                DicomHandler.readSiemensData( object, header );
            }
            return new LoadedSpectrum( new CSIData( header, file.getAbsolutePath() ), null, 0 );
        } );
    }

    /**
     * Opens the raw file and reads signal 0 in the background. loaded receives that signal's
     * metadata on success; failed receives the unwrapped cause on error.
     */
    public void setManualFile( File file, Consumer<DicomObject> loaded, Consumer<Throwable> failed )
    {
        m_manualDataset = null;
        m_failureListener = failed;
        m_metadataListener = loaded;
        clearSelection();
        load( () ->
        {
            SiemensRawDataset source = SiemensRawDataset.open( file );
            return new LoadedSpectrum( source.readSignal( 0 ), source, 0 );
        } );
    }

    /**
     * Clears the list under the m_updating guard, which leaves the item count at zero so that
     * done() rebuilds the list for the new source.
     */
    private void clearSelection()
    {
        m_updating = true;
        m_voxelBox.removeAllItems();
        m_updating = false;
    }

    /**
     * Only one load is current at a time: the earlier worker is cancelled and replaced. The panel
     * shows a loading message and reports no selection until done() runs.
     */
    private void load( java.util.concurrent.Callable<LoadedSpectrum> reader )
    {
        if ( m_loader != null )
        {
            // The older worker's done() also checks this != m_loader, so a result that arrives
            // late is dropped even if cancelling came too late to stop the read.
            m_loader.cancel( true );
        }
        m_data = null;
        m_voxelBox.setEnabled( false );
        m_domainBox.setEnabled( false );
        m_modeBox.setEnabled( false );
        m_plot.deleteAllCurves();
        plotMessage( "qc.spectrum.loading" );
        m_selectionListener.accept( null, null );
        m_loader = new SwingWorker<>()
        {
            @Override
            protected LoadedSpectrum doInBackground() throws Exception
            {
                // Runs off the event thread. Data with no spectra or an empty spectra map is
                // turned into an exception here, so done() takes the failure path.
                LoadedSpectrum result = reader.call();
                CSIData data = result.data;
                if ( data.getSpectra() == null || data.getSpectra().getData().isEmpty() )
                {
                    throw new IllegalArgumentException( I18n.text( "qc.spectrum.missing" ) );
                }
                return result;
            }

            @Override
            protected void done()
            {
                // A stale or cancelled worker returns without touching the panel's state.
                if ( this != m_loader || isCancelled() )
                {
                    return;
                }
                try
                {
                    LoadedSpectrum result = get();
                    m_data = result.data;
                    m_updating = true;
                    // The list is rebuilt when the source changes (any DICOM load, or a new manual
                    // file) or when it is empty. Reselecting a signal of the same manual source
                    // keeps the list, so indices still match readSignal.
                    if ( m_manualDataset != result.source || m_voxelBox.getItemCount() == 0 )
                    {
                        m_voxelBox.removeAllItems();
                        ArrayList<String> names = result.source == null
                            ? new ArrayList<>( m_data.getSpectra().getData().keySet() )
                            : new ArrayList<>( result.source.getSignalNames() );
                        // Only DICOM voxel keys are sorted; manual signal names keep the source's
                        // order because the box index is passed to readSignal.
                        if ( result.source == null )
                        {
                            Collections.sort( names );
                        }
                        for ( String name : names )
                        {
                            m_voxelBox.addItem( name );
                        }
                    }
                    // Assigned only after the comparison above, which needs the previous source.
                    m_manualDataset = result.source;
                    SwingFormI18n.bindText( m_voxelLabel, result.source == null ? "qc.spectrum.voxel" : "qc.spectrum.signal" );
                    // result.index is always 0 for DICOM loads, which selects the first voxel in
                    // sorted order.
                    m_voxelBox.setSelectedIndex( result.index );
                    m_voxelBox.setToolTipText( (String)m_voxelBox.getSelectedItem() );
                    m_updating = false;
                    // The voxel box is enabled only when there is more than one entry to choose
                    // from.
                    m_voxelBox.setEnabled( m_voxelBox.getItemCount() > 1 );
                    m_domainBox.setEnabled( true );
                    m_modeBox.setEnabled( true );
                    updatePlot();
                    if ( result.source != null && m_metadataListener != null )
                    {
                        m_metadataListener.accept( result.source.getMetadata( result.index ) );
                    }
                    m_selectionListener.accept( m_data, getSelectedVoxel() );
                }
                catch ( Exception e )
                {
                    // get() wraps an exception from doInBackground in an ExecutionException; the
                    // cause is unwrapped so the message and the failure listener see the real
                    // error.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    m_data = null;
                    m_updating = false;
                    m_domainBox.setEnabled( false );
                    m_modeBox.setEnabled( false );
                    m_plot.deleteAllCurves();
                    m_selectionListener.accept( null, null );
                    plotMessage( "qc.spectrum.unavailable", cause.getMessage() );
                    System.err.println( "Cannot load QC spectrum: " + cause );
                    // The list is kept, so in manual mode another signal can still be picked after
                    // one fails to read.
                    m_voxelBox.setEnabled( m_voxelBox.getItemCount() > 1 );
                    if ( m_failureListener != null )
                    {
                        m_failureListener.accept( cause );
                    }
                }
            }
        };
        m_loader.execute();
    }

    /**
     * Box index 0 selects the ppm frequency domain and any other index selects time; the mode
     * index is used as an ordinal of Spectra.Mode, so the mode box's option order must match the
     * enum's declaration order. The float samples are widened to double for Curve.
     */
    private void updatePlot()
    {
        if ( m_updating || m_data == null || getSelectedVoxel() == null )
        {
            return;
        }
        Spectra spectra = m_data.getSpectra();
        Spectra.Domain domain = m_domainBox.getSelectedIndex() == 0 ? Spectra.Domain.FD_PPM : Spectra.Domain.TD;
        Spectra.Mode mode = Spectra.Mode.values()[m_modeBox.getSelectedIndex()];
        double[] x = spectra.getXAxis( domain );
        float[] values = spectra.getSpectrumData( getSelectedVoxel(), domain, mode );
        double[] y = new double[values.length];
        for ( int i = 0; i < values.length; i++ )
        {
            y[i] = values[i];
        }
        m_plot.deleteAllCurves();
        // Replaces any loading or error text with an empty message, so the info line is blank
        // while a curve is shown.
        plotMessage( "ui.value", "" );
        m_plot.setXTitle( domain == Spectra.Domain.TD ? I18n.text( "qc.spectrum.time" ) : "ppm" );
        m_plot.setDisplayXReversed( domain == Spectra.Domain.FD_PPM );
        m_plot.addCurve( new Curve( x, y, new java.awt.Color( 35, 132, 67 ), getSelectedVoxel() ), true );
    }

    private void plotMessage( String key, Object... arguments )
    {
        m_plotMessage = I18n.message( key, arguments );
        refreshPlotText();
    }

    /**
     * Rebuilds every localized plot text from its key; it runs as the locale listener and when the
     * panel is shown, so the current message is kept as a key with arguments, not as text.
     */
    private void refreshPlotText()
    {
        m_plot.setTitle( I18n.text( "qc.spectrum.title" ) );
        m_plot.setYTitle( I18n.text( "qc.spectrum.amplitude" ) );
        m_plot.setXTitle( m_domainBox.getSelectedIndex() == 1 ? I18n.text( "qc.spectrum.time" ) : "ppm" );
        m_plot.setInfoString( m_plotMessage == null ? "" : m_plotMessage.text() );
        m_plot.repaint();
    }

    /**
     * The locale listener is registered only while the panel is displayable and removed again in
     * removeNotify.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        I18n.addLocaleChangeListener( m_localeListener );
        refreshPlotText();
    }

    @Override
    public void removeNotify()
    {
        I18n.removeLocaleChangeListener( m_localeListener );
        super.removeNotify();
    }

    /**
     * In DICOM mode this is the box's item. In manual mode the loaded CSIData holds one signal's
     * spectra, so its first key is returned, and null while nothing is loaded.
     */
    public String getSelectedVoxel()
    {
        return m_manualDataset == null ? (String)m_voxelBox.getSelectedItem() 
            : m_data == null ? null
            : m_data.getSpectra().getData().keySet().iterator().next();
    }

    /**
     * Cancelling makes the worker's done() return early through its isCancelled check.
     */
    public void close()
    {
        if ( m_loader != null )
        {
            m_loader.cancel( true );
        }
    }

    /**
     * Stored once because each evaluation of a method reference makes a new object, and
     * removeLocaleChangeListener needs the same instance that was added.
     */
    private final Runnable m_localeListener = this::refreshPlotText;
    private final XYPlot m_plot;
    private final JComboBox<String> m_voxelBox = new JComboBox<>();
    private final JComboBox<String> m_domainBox = new JComboBox<>( new String[] { "FD (ppm)", "TD (ms)" } );
    private final JComboBox<String> m_modeBox = new JComboBox<>( new String[] { "Absorption", "Dispersion", "Magnitude" } );
    private final BiConsumer<CSIData, String> m_selectionListener;
    /**
     * The latest started worker; done() compares itself with this field to tell whether it is
     * still current.
     */
    private SwingWorker<LoadedSpectrum, Void> m_loader;
    /**
     * Non-null exactly when the panel shows a raw manual file; several methods branch on this to
     * tell the two modes apart.
     */
    private SiemensRawDataset m_manualDataset;
    private Consumer<Throwable> m_failureListener;
    private Consumer<DicomObject> m_metadataListener;
    private I18n.Message m_plotMessage;

    /**
     * source is null for DICOM loads. index is the signal index in manual mode and 0 otherwise,
     * and done() selects that entry in the voxel box.
     */
    private record LoadedSpectrum( CSIData data, SiemensRawDataset source, int index )
    {
    }
    private final JLabel m_voxelLabel = SwingFormI18n.bindText( new JLabel(), "qc.spectrum.voxel" );
    private CSIData m_data;
    /**
     * True while code changes the voxel box, so its listener and updatePlot do nothing.
     */
    private boolean m_updating;

    private static final long serialVersionUID = 1L;
}
