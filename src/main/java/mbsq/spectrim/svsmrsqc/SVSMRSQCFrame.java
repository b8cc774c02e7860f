/*
 * Builds a quality-control window for single-voxel spectra, fed either by an embedded DICOM
 * network listener or by a manually chosen RDA/DAT file. A renamed DICOM file reported by the
 * listener is loaded and kept only if its series description contains "semi" or "laser". It is
 * then passed to the signal-information and spectrum panels. The spectrum panel reports each
 * dataset or voxel change to the classifier panel, and the classifier reports its verdict back
 * through setClassifierQualityStatus. Every path ends in setQualityMessage, which owns the
 * coloured status label and the details text shared by all sources. dispose closes the help
 * dialog, both panels and the DICOM server before the frame itself.
 */
package mbsq.spectrim.svsmrsqc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import mbsq.quarito.dicom.DicomNetworkListenerPropertiesPanel;
import mbsq.spectrim.i18n.DisplayLanguageMenu;
import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.utilities.WindowPlacement;

import org.dcm4che2.data.DicomObject;

/**
 * Quality-control window combining a DICOM listener, case information, a Random Forest classifier
 * and a resizable spectrum panel.
 */
public class SVSMRSQCFrame extends JFrame implements ActionListener
{
	/**
	 * Creates the spectroscopy quality-control window.
	 * 
	 * @param parent parent frame used for window placement
	 */
	public SVSMRSQCFrame(final JFrame parent)
	{
		m_parent = parent;
		SwingFormI18n.installAutomaticLocalization();
		m_dicomListenerPanel = new DicomNetworkListenerPropertiesPanel(this);
		m_dicomListenerPanel.addActionListener(this);
		m_descriptionButton.putClientProperty("spectrim.i18n.skipLocalization", Boolean.TRUE);
		m_descriptionButton.putClientProperty("spectrim.i18n.forceLeftToRight", Boolean.TRUE);
		m_descriptionButton.addActionListener(event -> showDescription());
		m_dicomListenerPanel.addFooterAction(m_descriptionButton);

		m_signalInformationPanel = new SignalInformationPanel();
		// m_rfClassifierPanel is assigned before the spectrum panel is created, so the callback
		// below, which reads that field, finds it set even if SpectrumPanel invokes it during its
		// own construction.
		m_rfClassifierPanel = new RFClassifierPanel(this, this::setClassifierQualityStatus);
		// The callback forwards every dataset or voxel change to the classifier. A null dataset
		// also resets the quality display to WAITING with the no-signal message.
		m_spectrumPanel = new SpectrumPanel(this, (dataset, newVoxel) ->
		{
			m_rfClassifierPanel.setCurrentCase(dataset, newVoxel);
			if(dataset == null)
				setQualityMessage(QualityStatus.WAITING, I18n.message("qc.noSignal"));
		});
		m_datasetStatusLabel = SwingFormI18n.bindText(new JLabel(), "qc.dataset.none");
		m_qualityLabel = new JLabel();
		m_datasetDetailsTextArea = new JTextArea(3, 60);

		SwingFormI18n.bindTitle(this, "qc.title");
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(new DisplayLanguageMenu(this));
		setJMenuBar(menuBar);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setContentPane(buildContentPane());
		// Sets the first status only after buildContentPane has configured the quality label it
		// paints.
		setQualityMessage(QualityStatus.WAITING, I18n.message("qc.dataset.waiting"));
		setPreferredSize(new Dimension(1280, 760));
		setMinimumSize(new Dimension(940, 640));
		pack();
		// A proportional divider location depends on the split pane's current size, so it is set
		// only after pack() has sized the frame; 0.55 of a 1000-pixel-wide pane puts the divider
		// near pixel 550.
		m_splitPane.setDividerLocation(0.55d);

		WindowPlacement.beforeFirstShow(this, m_parent);
	}

	/** Assembles the persistent quality status, stacked workflow controls, and resizable spectrum panel. */
	private JPanel buildContentPane()
	{
		final JPanel contentPane = new JPanel(new BorderLayout(8, 8));
		contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		contentPane.add(buildQualityPanel(), BorderLayout.NORTH);

		// CasePanels follows the viewport width, so the stacked panels stretch horizontally and
		// scroll only vertically.
		final JPanel casePanels = new CasePanels();
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 8, 0);
		casePanels.add(m_signalInformationPanel, c);
		c.gridy++;
		casePanels.add(m_rfClassifierPanel, c);
		c.gridy++;
		// The empty filler panel takes all extra vertical space, keeping the two real panels
		// packed at the top instead of spread apart.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		casePanels.add(new JPanel(), c);
		final JScrollPane caseScrollPane = new JScrollPane(casePanels);
		caseScrollPane.setBorder(null);
		// A zero minimum size lets the split pane shrink this side without the scroll pane's
		// preferred size pushing back.
		caseScrollPane.setMinimumSize(new Dimension(0, 0));

		final JPanel datasetPane = new JPanel(new BorderLayout(0, 8));
		datasetPane.add(caseScrollPane, BorderLayout.CENTER);
		datasetPane.add(m_dicomListenerPanel, BorderLayout.SOUTH);
		datasetPane.setMinimumSize(new Dimension(520, 0));
		m_spectrumPanel.setMinimumSize(new Dimension(280, 0));

		m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, datasetPane, m_spectrumPanel);
		// Extra width is shared 55/45, matching the initial divider position so resizing keeps the
		// proportion.
		m_splitPane.setResizeWeight(0.55d);
		m_splitPane.setOneTouchExpandable(true);

		final JPanel workspace = new JPanel(new BorderLayout(0, 4));
		m_showSpectrumBox = SwingFormI18n.bindText(new JCheckBox("", true), "qc.showSpectrum");
		// Hiding the spectrum also sets the divider width to 0 and moves it to location 1.0, so
		// the dataset pane takes the full width. Showing it again restores the 8-pixel divider at
		// 55 percent.
		m_showSpectrumBox.addActionListener(event ->
		{
			final boolean show = m_showSpectrumBox.isSelected();
			m_spectrumPanel.setVisible(show);
			m_splitPane.setDividerSize(show ? 8 : 0);
			m_splitPane.setDividerLocation(show ? 0.55d : 1.0d);
			m_splitPane.revalidate();
		});
		final JPanel sourceControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		sourceControls.add(m_showSpectrumBox);
		final JButton loadManual = SwingFormI18n.bindText(new JButton(UIManager.getIcon("FileView.directoryIcon")), "qc.loadManual");
		SwingFormI18n.bindTooltip(loadManual, "qc.loadManual.tooltip");
		loadManual.addActionListener(event -> chooseManualFile());
		sourceControls.add(loadManual);
		workspace.add(sourceControls, BorderLayout.NORTH);
		workspace.add(m_splitPane, BorderLayout.CENTER);
		contentPane.add(workspace, BorderLayout.CENTER);
		return contentPane;
	}

	/**
	 * Builds the quality panel with the status label and the dataset details.
	 */
	private JPanel buildQualityPanel()
	{
		final JPanel panel = new JPanel(new BorderLayout(8, 8));
		// An empty titled border is created first so bindBorder has a title to fill in with the
		// localized text.
		panel.setBorder(BorderFactory.createTitledBorder(""));
		SwingFormI18n.bindBorder(panel, "qc.dataset.quality");
		// JLabel is transparent by default; without opacity the status background colour set in
		// setQualityMessage would not be painted.
		m_qualityLabel.setOpaque(true);
		m_qualityLabel.setHorizontalAlignment(SwingConstants.CENTER);
		m_qualityLabel.setPreferredSize(new Dimension(240, 56));
		m_qualityLabel.setFont(m_qualityLabel.getFont().deriveFont(Font.BOLD, 20f));
		panel.add(m_qualityLabel, BorderLayout.WEST);

		final JPanel detailsPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 4, 0);
		detailsPanel.add(m_datasetStatusLabel, c);
		m_datasetDetailsTextArea.setEditable(false);
		m_datasetDetailsTextArea.setLineWrap(true);
		m_datasetDetailsTextArea.setWrapStyleWord(true);
		m_datasetDetailsTextArea.setOpaque(false);
		c.gridy = 1;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		detailsPanel.add(m_datasetDetailsTextArea, c);
		panel.add(detailsPanel, BorderLayout.CENTER);
		return panel;
	}

	/** Lazily builds and displays the local HTML description document. */
	private void showDescription()
	{
		// Closing the dialog disposes it, which makes isDisplayable false, so each reopen after a
		// close rebuilds the dialog and rereads the resource; an open dialog is only brought to
		// front.
		if(m_helpDialog == null || !m_helpDialog.isDisplayable())
		{
			final String html;
			// The resource name is resolved relative to this class's package.
			try(InputStream resource = SVSMRSQCFrame.class.getResourceAsStream("SVS-MRS-QC-help.html"))
			{
				// getResourceAsStream returns null for a missing resource; turning that into an
				// IOException lets one catch block report both missing and unreadable documents.
				if(resource == null)
					throw new IOException("Missing help document");
				html = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch(final IOException failure)
			{
				WindowPlacement.showMessage(this, "The local SVS-MRS-QC help document could not be loaded.");
				return;
			}
			final JEditorPane document = new JEditorPane("text/html", html);
			document.setEditable(false);
			document.setCaretPosition(0);
			// Makes the HTML render with the component's own font and colours rather than the HTML
			// default.
			document.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			document.putClientProperty("spectrim.i18n.skipLocalization", Boolean.TRUE);
			document.putClientProperty("spectrim.i18n.forceLeftToRight", Boolean.TRUE);
			document.getAccessibleContext().setAccessibleName("SVS-MRS-QC description");
			// Only in-page anchors such as "#usage" are followed, by scrolling to the named
			// reference; any other link activation is ignored.
			document.addHyperlinkListener(event ->
			{
				if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getDescription() != null && event.getDescription().startsWith("#"))
					document.scrollToReference(event.getDescription().substring(1));
			});
			final JScrollPane scroll = new JScrollPane(document);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setPreferredSize(new Dimension(760, 540));
			final JButton close = new JButton("Close");
			close.putClientProperty("spectrim.i18n.skipLocalization", Boolean.TRUE);
			close.putClientProperty("spectrim.i18n.forceLeftToRight", Boolean.TRUE);
			final JPanel commands = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			commands.add(close);
			final JPanel content = new JPanel(new BorderLayout(0, 8));
			content.setBorder(new EmptyBorder(10, 10, 10, 10));
			content.putClientProperty("spectrim.i18n.skipLocalization", Boolean.TRUE);
			content.add(scroll, BorderLayout.CENTER);
			content.add(commands, BorderLayout.SOUTH);
			// The dialog is non-modal, so the main window stays usable while the description is
			// open.
			m_helpDialog = new JDialog(this, "Description of SVS-MRS-QC", false);
			m_helpDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			m_helpDialog.setContentPane(content);
			m_helpDialog.getRootPane().setDefaultButton(close);
			// Escape and the Close button both dispose the dialog, which triggers the rebuild path
			// on the next showDescription call.
			m_helpDialog.getRootPane().registerKeyboardAction(event -> m_helpDialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
			close.addActionListener(event -> m_helpDialog.dispose());
			m_helpDialog.setMinimumSize(new Dimension(480, 360));
			m_helpDialog.pack();
			WindowPlacement.beforeFirstShow(m_helpDialog, this);
		}
		m_helpDialog.setVisible(true);
		m_helpDialog.toFront();
	}

	/** Prompts for a manually supplied RDA or DAT spectrum file. */
	private void chooseManualFile()
	{
		// m_lastManualDirectory is null before the first load, in which case JFileChooser opens in
		// the user's default directory.
		final JFileChooser chooser = new JFileChooser(m_lastManualDirectory);
		SwingFormI18n.bindChooser(chooser, "qc.loadManual.title", "qc.loadManual.filter", "rda", "dat");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Removing the accept-all filter restricts the choice to the RDA/DAT filter bound above.
		chooser.setAcceptAllFileFilterUsed(false);
		if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			loadManualFile(chooser.getSelectedFile());
	}

	/** Loads one manually selected spectrum file into the spectrum panel. */
	public void loadManualFile(final File selectedFile)
	{
		// Remembers the folder so the next chooser opens where this file was found.
		m_lastManualDirectory = selectedFile.getAbsoluteFile().getParentFile();
		// Clears the previous dataset's details before loading so stale information is not shown
		// if loading fails.
		m_signalInformationPanel.setDataset(null);
		SwingFormI18n.bindText(m_datasetStatusLabel, "qc.dataset.loading", selectedFile.getName());
		setQualityStatus(QualityStatus.WAITING, selectedFile.getAbsolutePath());
		// Loading reports back through two callbacks. Success updates only the signal information
		// and status line; the quality label keeps the WAITING state set above. Failure clears the
		// information and shows the failure message as the detail text.
		m_spectrumPanel.setManualFile(selectedFile, metadata -> {
			m_signalInformationPanel.setDataset(metadata);
			SwingFormI18n.bindText(m_datasetStatusLabel, "qc.dataset.loaded", selectedFile.getName());
		}, failure -> {
			m_signalInformationPanel.setDataset(null);
			SwingFormI18n.bindText(m_datasetStatusLabel, "qc.dataset.failed", selectedFile.getName());
			setQualityStatus(QualityStatus.WAITING, failure.getMessage());
		});
	}

	/** Closes the help dialog and panels and stops the DICOM server before disposing the window. */
	@Override
	public void dispose()
	{
		// m_helpDialog is null if the description was never opened.
		if(m_helpDialog != null)
			m_helpDialog.dispose();
		m_spectrumPanel.close();
		m_rfClassifierPanel.close();
		// Stopping the DICOM server here means closing the window also ends network reception.
		m_dicomListenerPanel.stopDicomServer();
		super.dispose();
	}

	/** Handles close requests (id 0) and renamed DICOM files (id 1) emitted by the embedded DICOM panel. */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Event ids other than the two handled cases are ignored.
		switch(e.getID())
		{
			case DicomNetworkListenerPropertiesPanel.HIDE_FRAME_ID:
				// Only hides the frame; dispose is not called, so the panels stay open and the
				// DICOM server keeps running.
				setVisible(false);
				break;
			case DicomNetworkListenerPropertiesPanel.NOTIFY_DICOM_FILE_RENAMED_ID:
				handleRenamedDicomFile(e.getSource());
				break;
		}
	}

	/**
	 * Shows the given status together with plain detail text.
	 */
	public void setQualityStatus(final QualityStatus status, final String details)
	{
		// A null detail string is shown as empty text rather than failing, wrapped as a plain
		// value message.
		setQualityMessage(status, I18n.message("ui.value", details == null ? "" : details));
	}

	private void setClassifierQualityStatus(final QualityStatus status, final String rawDetails)
	{
		// Once the classifier panel exists, its own composed message replaces the raw details. The
		// raw text is used only while the field is still null, as when the callback fires during
		// RFClassifierPanel construction.
		setQualityMessage(status, m_rfClassifierPanel == null ? I18n.message("ui.value", rawDetails) : m_rfClassifierPanel.qualityMessage());
	}

	private void setQualityMessage(final QualityStatus status, final I18n.Message details)
	{
		// A null status is displayed as WAITING, so the label always has a key and colours.
		final QualityStatus displayStatus = status == null ? QualityStatus.WAITING : status;
		SwingFormI18n.bindText(m_qualityLabel, displayStatus.m_displayTextKey);
		m_qualityLabel.setBackground(displayStatus.getBackground());
		m_qualityLabel.setForeground(displayStatus.getForeground());
		SwingFormI18n.bindText(m_datasetDetailsTextArea, details);
	}

	/**
	 * Processes a DICOM file renamed by the listener.
	 */
	private void handleRenamedDicomFile(final Object source)
	{
		// Each check below returns silently, so events for non-files, non-DICOM files and
		// non-matching series leave the current display unchanged.
		final File dicomFile = toDicomFile(source);
		if(dicomFile == null)
			return;

		final DicomObject dicomObject = getDicomObject(dicomFile);
		if(dicomObject == null)
			return;

		final String seriesDescription = DicomHandler.getSeriesDescription(dicomObject);
		if(!isTargetSeriesDescription(seriesDescription))
			return;

		final String seriesInstanceUid = DicomHandler.getSeriesInstanceUID(dicomObject);
		m_signalInformationPanel.setDataset(dicomObject);
		m_spectrumPanel.setDataset(dicomFile, dicomObject);
		SwingFormI18n.bindText(m_datasetStatusLabel, "qc.dataset.detected");
		// A detected dataset starts at MAYBE_OK with its series description, series UID and path
		// as details.
		setQualityMessage(QualityStatus.MAYBE_OK, I18n.message("qc.dataset.details", seriesDescription, seriesInstanceUid, dicomFile.getAbsolutePath()));
		// The popup appears once per new series. Further files of the same series update the
		// panels without notifying again, and a null UID never notifies. Example: files of series
		// A, A, B give popups for the first A and for B only.
		if(seriesInstanceUid != null && !seriesInstanceUid.equals(m_lastDetectedSeriesInstanceUID))
		{
			m_lastDetectedSeriesInstanceUID = seriesInstanceUid;
			WindowPlacement.showMessage(this, I18n.text("qc.dataset.notification", seriesDescription, dicomFile.getAbsolutePath()));
		}
	}

	/**
	 * Converts the action-event source to a file when the publisher supplies one.
	 */
	private File toDicomFile(final Object source)
	{
		if(source instanceof File)
			return (File) source;
		if(source instanceof String)
			return new File((String) source);
		return null;
	}

	/**
	 * Convenience method that returns a dicom object loaded from the specified file
	 * if and only if the file is a dicom file. Otherwise null is returned.
	 */
	private DicomObject getDicomObject(final File dicomFile)
	{
		// Missing paths and directories are rejected before DicomHandler is asked to test the
		// file.
		if(dicomFile != null && dicomFile.isFile())
		{
			if(DicomHandler.isDicom(dicomFile))
				return DicomHandler.getDicomObject(dicomFile.getAbsolutePath());
		}
		return null;
	}

	/**
	 * Determines whether the DICOM series description contains "semi" or "laser", ignoring case.
	 */
	private static boolean isTargetSeriesDescription(final String seriesDescription)
	{
		if(seriesDescription == null)
			return false;
		// Locale.US keeps lowercasing independent of the default locale, for example the Turkish
		// dotless i; "Semi-LASER SVS" becomes "semi-laser svs" and matches.
		final String description = seriesDescription.toLowerCase(Locale.US);
		return description.contains("semi") || description.contains("laser");
	}

	/**
	 * Vertical stack that always matches the scroll-pane viewport width.
	 */
	private static class CasePanels extends JPanel implements Scrollable
	{
		CasePanels()
		{
			super(new GridBagLayout());
		}

		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// Tracking the viewport width makes the panel resize with the scroll pane and never
			// shows a horizontal scrollbar.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			// Not tracking height lets the panel keep its preferred height and scroll vertically
			// when taller than the viewport.
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction)
		{
			// Arrow and wheel scrolling move 20 pixels per unit regardless of orientation or
			// direction.
			return 20;
		}

		@Override
		public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction)
		{
			// A page scroll moves the visible height less a 20-pixel overlap, but at least 20. A
			// 300-pixel view moves 280, and a 15-pixel view moves 20.
			return Math.max(20, visibleRect.height - 20);
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Main method for operation as stand alone application
	 */
	public static void main(final String[] args)
	{
		// The frame is built and shown on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// The saved language is applied before the frame is constructed, so its first
				// texts already use it.
				DisplayLanguageMenu.applySavedLanguage();
				final SVSMRSQCFrame frame = new SVSMRSQCFrame(null);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Overall data quality judgement with its display colours.
	 */
	public enum QualityStatus
	{
		/**
		 * Each status carries its label key and the background and foreground colours for the
		 * quality label; MAYBE_OK uses black text on its yellow background.
		 */
		WAITING("qc.status.waiting", new Color(160, 160, 160), Color.WHITE),
		OK("qc.status.ok", new Color(35, 132, 67), Color.WHITE),
		MAYBE_OK("qc.status.maybe", new Color(224, 184, 62), Color.BLACK),
		TOO_POOR("qc.status.poor", new Color(180, 49, 43), Color.WHITE);

		private QualityStatus(final String displayTextKey, final Color background, final Color foreground)
		{
			m_displayTextKey = displayTextKey;
			m_background = background;
			m_foreground = foreground;
		}

		/**
		 * Returns the human-readable status shown in the quality panel.
		 */
		public String getDisplayText()
		{
			// The text is looked up on every call, so it follows the current display language.
			return I18n.text(m_displayTextKey);
		}

		/**
		 * Returns the background colour used to visualize the current status.
		 */
		public Color getBackground()
		{
			return m_background;
		}

		/**
		 * Returns the foreground colour used to visualize the current status.
		 */
		public Color getForeground()
		{
			return m_foreground;
		}

		private final String m_displayTextKey;
		private final Color m_background;
		private final Color m_foreground;
	}

	private final JButton m_descriptionButton = new JButton("Description of SVS-MRS-QC");
	private JDialog m_helpDialog;

	private final JFrame m_parent;
	private final SignalInformationPanel m_signalInformationPanel;
	private final RFClassifierPanel m_rfClassifierPanel;
	private final SpectrumPanel m_spectrumPanel;
	private JSplitPane m_splitPane;
	private JCheckBox m_showSpectrumBox;
	private final JLabel m_datasetStatusLabel;
	private final JLabel m_qualityLabel;
	private final JTextArea m_datasetDetailsTextArea;
	private final DicomNetworkListenerPropertiesPanel m_dicomListenerPanel;
	/**
	 * Starts as an empty string so the first non-null series UID counts as new and triggers the
	 * notification.
	 */
	private String m_lastDetectedSeriesInstanceUID = "";
	/**
	 * Null until the first manual file has been loaded.
	 */
	private File m_lastManualDirectory;
	
	private static final long serialVersionUID = -3187355338224237518L;
}
