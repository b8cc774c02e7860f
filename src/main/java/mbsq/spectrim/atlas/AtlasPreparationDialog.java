/*
 * Guides an operator through scanning an examination directory for DICOM image series, SID spectra
 * files and saved fit files, checking the MRSI grid against the anatomy, and then exporting native
 * NIfTI volumes, NIfTI-MRS spectra or MNI152 registration results. Each long step runs in a
 * SwingWorker kept in `task`. Its done() method runs on the event thread, where it fills the combo
 * boxes or stores `prepared`, and then calls busy or finished to switch controls on and off. A
 * non-null `prepared` is what enables the export, spectra and register buttons, and
 * invalidatePreparation clears it whenever an input changes. The `updating` flag mutes combo
 * listeners while lists are refilled, so the expected order is scan, then prepare, then export or
 * register.
 */
package mbsq.spectrim.atlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import mbsq.quarito.imagegraphicobjects.Point3D;
import mbsq.spectrim.geometricobjects.Cube3D;
import mbsq.spectrim.grid.CSIGrid;
import mbsq.spectrim.model.GlobalModel;
import mbsq.spectrim.utilities.WindowPlacement;

public final class AtlasPreparationDialog extends JFrame {

    /**
     * May be null, as when launched from main; every use checks for null before calling get().
     */
    private final Supplier<GlobalModel> modelSupplier;
    /**
     * Captured once at construction from the current model and the mounted examination. Scan uses
     * it to prefer the SID already loaded, and spectraMetadata resolves against it.
     */
    private final NiftiMrsMetadata.Snapshot acquisitionMetadata;
    /**
     * Units snapshot taken at construction; fittedMapUnits falls back to it when the live model no
     * longer matches the prepared data and selected fit.
     */
    private final SavedFitUnits fittingUnits;

    private final JTextField directory = new JTextField(45);
    private final JTextField outputDirectory = new JTextField(45);
    private final JButton browseOutput = new JButton("Browse...");
    private final JButton defaultOutput = new JButton("Use AtlasResults");
    /**
     * True after the user picks a folder through selectOutputDirectory, so directory edits stop
     * overwriting the output path; the Use AtlasResults button sets it back to false.
     */
    private boolean customOutputDirectory;
    /**
     * Filled by scan with non-dummy series only, while reference receives every series, dummy or
     * not.
     */
    private final JComboBox<DicomGeometrySeries> anatomy = new JComboBox<>();
    private final JComboBox<DicomGeometrySeries> reference = new JComboBox<>();
    private final JComboBox<Path> sid = new JComboBox<>();
    /**
     * Index 0 always holds a null entry meaning no fit; the found .tfr paths follow it.
     */
    private final JComboBox<Path> savedFit = new JComboBox<>();
    private final JButton register = new JButton("Register and map to MNI152...");
    private final JButton exportSpectra = new JButton("Export full spectra (NIfTI-MRS)...");
    private final JButton openResults = new JButton("Open atlas results...");
    private final JButton groupTable = new JButton("Group regional table...");
    private final JComboBox<DicomGeometrySeries.Convention> convention
        = new JComboBox<>(DicomGeometrySeries.Convention.values());
    private final JComboBox<NativeAtlasPreparation.Contrast> contrast
        = new JComboBox<>(NativeAtlasPreparation.Contrast.values());
    private final GridOverlayPanel overlay = new GridOverlayPanel();
    private final JTextArea report = new JTextArea();
    private final JSlider slices = new JSlider();
    private final JLabel status = new JLabel("Select the examination directory containing the anatomy, dummy DICOMs and SID files.");
    private final AtlasTaskProgress taskProgress = new AtlasTaskProgress();
    private final JButton browse = new JButton("Browse...");
    private final JButton scan = new JButton("Scan examination");
    private final JButton prepare = new JButton("Verify geometry and preview");
    private final JButton export = new JButton("Export native NIfTI...");
    private final JButton cancel = new JButton("Cancel task");
    private final JCheckBox reviewed = new JCheckBox("I have reviewed the native grid alignment");
    private final JCheckBox includeMap = new JCheckBox("Include the current viewer scalar map");
    private final JTextField units = new JTextField("unspecified", 12);
    private final JTextField measuredSlices = new JTextField(20);

    /**
     * Latest worker started; Cancel and window close call cancel(true) on it. Only one reference
     * is kept, so each new task replaces the previous one.
     */
    private SwingWorker<?, ?> task;
    /**
     * Result of the last successful geometry check; null means the inputs are unverified. The
     * export, spectra and register buttons are enabled only while it is non-null, so their
     * handlers rely on it being set.
     */
    private NativeAtlasPreparation.Prepared prepared;
    /**
     * Set while combo contents change from code, so the combo listeners neither reset the
     * convention nor invalidate the preparation.
     */
    private boolean updating;
    /**
     * Set only when the constructor receives an existing examination directory; addNotify consumes
     * it once to start the automatic scan.
     */
    private boolean initialScanPending;

    /**
     * Opens the window without a mounted examination, so the user must browse for one.
     */
    public static void showFor(Window owner, Supplier<GlobalModel> modelSupplier) {
        showFor(owner, modelSupplier, null);
    }

    /**
     * Lets WindowPlacement position the frame relative to the owner before it first appears.
     */
    public static void showFor(Window owner, Supplier<GlobalModel> modelSupplier,
                               Path examinationDirectory) {
        AtlasPreparationDialog dialog = new AtlasPreparationDialog(owner, modelSupplier,
                                                                   examinationDirectory);
        WindowPlacement.beforeFirstShow(dialog, owner);
        dialog.setVisible(true);
    }

    public AtlasPreparationDialog(final Window owner, final Supplier<GlobalModel> modelSupplier) {
        this(owner, modelSupplier, null);
    }

    public AtlasPreparationDialog(final Window owner, final Supplier<GlobalModel> modelSupplier,
                                  final Path examinationDirectory) {
        super(AtlasUiText.text("Atlas preparation - native geometry and MNI152"),
              owner == null ? null : owner.getGraphicsConfiguration());
        if (owner != null) {
            setIconImages(owner.getIconImages());
        }
        this.modelSupplier = modelSupplier;
        // The supplier is called separately for the metadata and the units captures; a null
        // supplier gives both captures a null model.
        this.acquisitionMetadata = NiftiMrsMetadata.capture(
            modelSupplier == null ? null : modelSupplier.get(), examinationDirectory);
        this.fittingUnits = SavedFitUnits.capture(modelSupplier == null ? null : modelSupplier.get());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JPanel inputs = new JPanel(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 6, 4, 6);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        final JPanel path = new JPanel(new BorderLayout(6, 0));
        path.add(directory, BorderLayout.CENTER);
        path.add(browse, BorderLayout.EAST);
        // Rows 0 to 8 fix the vertical order of the input form; row() reuses the one constraints
        // object.
        row(inputs, constraints, 0, "Examination directory", path);
        row(inputs, constraints, 1, "Anatomical image series", anatomy);
        row(inputs, constraints, 2, "Anatomical contrast", contrast);
        row(inputs, constraints, 3, "MRSI geometry DICOM series", reference);
        row(inputs, constraints, 4, "MRSI geometry convention", convention);
        row(inputs, constraints, 5, "SID spectra (RMS and full-spectrum export)", sid);
        row(inputs, constraints, 6, "Fitted components from core .tfr (optional)", savedFit);
        row(inputs, constraints, 7, "Measured MRSI slices (1-based)", measuredSlices);
        final JPanel outputPath = new JPanel(new BorderLayout(6, 0));
        outputPath.add(outputDirectory, BorderLayout.CENTER);
        final JPanel outputActions = new JPanel(new FlowLayout(
            FlowLayout.RIGHT, 4, 0));
        outputActions.add(browseOutput);
        outputActions.add(defaultOutput);
        outputPath.add(outputActions, BorderLayout.EAST);
        row(inputs, constraints, 8, "Output directory", outputPath);
        // The output field is read-only, so its text is either the derived AtlasResults default or
        // a folder chosen through Browse.
        outputDirectory.setEditable(false);
        // The same client property is set on the report, directory and units fields, which all
        // hold data such as paths and report text rather than fixed wording.
        outputDirectory.putClientProperty(
            "spectrim.i18n.skipLocalization", true);
        outputDirectory.setToolTipText("Defaults to AtlasResults inside this examination "
            + "and is created automatically on export. Browse selects a separate folder "
            + "for study outputs; each run gets its own subfolder.");
        browseOutput.setToolTipText("Select a separate output directory, for example for a group study.");
        defaultOutput.setToolTipText("Restore AtlasResults inside the current examination.");
        measuredSlices.setToolTipText("Stored outer planes may be padding. Example: 2 uses only the middle plane; 1-13 includes thirteen measured planes. Review the suggested selection.");
        savedFit.setToolTipText("The matching core .tfr supplies every stored component, including baseline terms, with Area, frequency, phase and both width parameters. Missing fits remain transparent; source results stay unchanged.");
        final JPanel actions = new JPanel(new GridLayout(0, 1));
        final JPanel nativeActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        nativeActions.add(scan);
        nativeActions.add(prepare);
        nativeActions.add(export);
        nativeActions.add(exportSpectra);
        final JPanel atlasActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        atlasActions.add(register);
        atlasActions.add(openResults);
        atlasActions.add(cancel);
        atlasActions.add(AtlasHelp.button(this, AtlasHelp.Topic.PREPARATION));
        atlasActions.add(groupTable);
        // The group dialog gets the current output folder as a starting point, or null when there
        // is none.
        groupTable.addActionListener(e -> {
            Path parent;
            // A blank or invalid output path is ignored here instead of being reported, because
            // the group dialog can still open without it.
            try { parent = outputParent(); } catch (IOException ex) { parent = null; }
            AtlasGroupAnalysisDialog.showFor(this, parent, null);
        });
        actions.add(nativeActions);
        actions.add(atlasActions);
        exportSpectra.setToolTipText("Export the selected SID as native NIfTI-MRS complex time-domain data. "
            + "Spectroscopy settings are required. Scalar-map exports remain separate.");
        final JPanel top = new JPanel(new BorderLayout());
        top.add(inputs, BorderLayout.CENTER);
        top.add(actions, BorderLayout.SOUTH);

        report.setEditable(false);
        report.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        report.setLineWrap(true);
        report.setWrapStyleWord(true);
        report.putClientProperty("spectrim.i18n.skipLocalization", true);
        directory.putClientProperty("spectrim.i18n.skipLocalization", true);
        units.putClientProperty("spectrim.i18n.skipLocalization", true);
        final JPanel image = new JPanel(new BorderLayout());
        image.add(overlay, BorderLayout.CENTER);
        image.add(slices, BorderLayout.SOUTH);
        final JCheckBox showGrid = new JCheckBox("Show MRSI grid", true);
        showGrid.addActionListener(e -> overlay.setGridVisible(showGrid.isSelected()));
        image.add(showGrid, BorderLayout.NORTH);
        // The image and slider side takes 65% of any extra width when the split pane is resized.
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, image, new JScrollPane(report));
        split.setResizeWeight(0.65);

        final JPanel mapOptions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        mapOptions.add(includeMap);
        mapOptions.add(new JLabel("Map units:"));
        mapOptions.add(units);
        final JPanel bottom = new JPanel(new GridLayout(0, 1));
        bottom.add(reviewed);
        bottom.add(mapOptions);
        bottom.add(taskProgress);
        bottom.add(status);
        add(top, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        // This size applies when the frame is restored from the maximized state set just below.
        setSize(1190, 900);
        setMinimumSize(new Dimension(850, 650));
        setExtendedState(Frame.MAXIMIZED_BOTH);

        // T2 is only the starting value; selectAnatomicalContrast replaces it from the series
        // description after a scan.
        contrast.setSelectedItem(NativeAtlasPreparation.Contrast.T2);
        // Actions that need scan or preparation results start disabled; invalidatePreparation and
        // busy enable them later.
        prepare.setEnabled(false);
        export.setEnabled(false);
        exportSpectra.setEnabled(false);
        register.setEnabled(false);
        cancel.setEnabled(false);
        slices.setEnabled(false);
        // Capturing the viewer map needs a model, so the option stays disabled when no supplier
        // was given.
        includeMap.setEnabled(modelSupplier != null);
        units.setEnabled(false);
        includeMap.addActionListener(e -> units.setEnabled(includeMap.isSelected()));
        contrast.setToolTipText("Select the acquired anatomical contrast. MP2RAGE_UNI refers to the combined UNI structural image.");
        browse.addActionListener(e -> chooseDirectory());
        scan.addActionListener(e -> scan());
        prepare.addActionListener(e -> prepare());
        export.addActionListener(e -> export());
        register.addActionListener(e -> register());
        exportSpectra.addActionListener(e -> exportSpectra());
        browseOutput.addActionListener(e -> chooseOutputDirectory());
        openResults.addActionListener(e -> openResults());
        defaultOutput.addActionListener(e -> {
            customOutputDirectory = false;
            refreshDefaultOutputDirectory();
        });
        // Interrupting the worker makes get() throw CancellationException, which error() shows as
        // a cancellation rather than a failure dialog.
        cancel.addActionListener(e -> {
            if (task != null) {
                task.cancel(true);
            }
        });
        // The slider is 0-based but the status shows 1-based numbers; events that arrive before a
        // preparation exists are ignored.
        slices.addChangeListener(e -> {
            if (prepared != null) {
                overlay.setSlice(slices.getValue());
                AtlasUiText.set(status, "Anatomical slice {0} / {1}",
                                Integer.toString(slices.getValue() + 1),
                                Integer.toString(prepared.anatomy().geometry.nz));
            }
        });
        // Choosing a reference by hand sets the convention from its dummy flag, SPECTRIM_DUMMY for
        // dummy series and DICOM_CENTRES otherwise, and then drops the old preparation.
        reference.addActionListener(e -> {
            if (!updating) {
                DicomGeometrySeries r = (DicomGeometrySeries) reference.getSelectedItem();
                if (r != null) {
                    convention.setSelectedItem(r.dummy
                        ? DicomGeometrySeries.Convention.SPECTRIM_DUMMY
                        : DicomGeometrySeries.Convention.DICOM_CENTRES);
                }
                invalidatePreparation();
            }
        });
        anatomy.addActionListener(e -> {
            if (!updating) {
                // This may change the contrast combo, whose own listener also invalidates the
                // preparation because `updating` is false here.
                selectAnatomicalContrast();
                invalidatePreparation();
            }
        });
        contrast.addActionListener(e -> { if (!updating) invalidatePreparation(); });
        // After a preparation, every edit clears the review checkbox and sends the parsed slice
        // mask to the overlay. If the text does not parse, the message goes to the status line and
        // the overlay keeps its previous mask.
        measuredSlices.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                if (prepared != null) {
                    reviewed.setSelected(false);
                    try {
                        // The valid range comes from the slice count of the prepared MRSI grid.
                        overlay.setMeasuredSlices(MrsiSliceSelection.parse(
                            measuredSlices.getText(), prepared.mrsi().nz));
                    } catch (IOException ex) {
                        AtlasUiText.set(status, "{0}", AtlasUiText.text(ex.getMessage()));
                    }
                }
            }

            @Override public void insertUpdate(final DocumentEvent e) {
                changed();
            }

            @Override public void removeUpdate(final DocumentEvent e) {
                changed();
            }

            @Override public void changedUpdate(final DocumentEvent e) {
                changed();
            }
        });
        convention.addActionListener(e -> { if (!updating) invalidatePreparation(); });
        // A new SID choice first selects the fit file that matches it, then drops the old
        // preparation.
        sid.addActionListener(e -> {
            if (!updating) {
                selectMatchingSavedFit();
                invalidatePreparation();
            }
        });
        // On dispose, cancels any running task and releases the preview. Each done() checks
        // isDisplayable, so results that arrive after closing are dropped.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent event) {
                if (task != null) {
                    task.cancel(true);
                }
                taskProgress.stop();
                prepared = null;
                overlay.clear();
            }
        });
        directory.setToolTipText("The mounted examination is used automatically. Results default to "
            + "its AtlasResults subfolder; Output directory can select a separate study location.");
        // Any edit to the examination path discards the series lists and the preparation, since
        // both belong to the old directory; prepare stays disabled until a new scan runs.
        directory.getDocument().addDocumentListener(new DocumentListener() {
            private void changed() {
                invalidatePreparation();
                clearSeriesChoices();
                prepare.setEnabled(false);
                // Keeps the default AtlasResults path in step with the typed directory unless a
                // custom folder was chosen.
                refreshDefaultOutputDirectory();
            }

            @Override public void insertUpdate(final DocumentEvent event) {
                changed();
            }

            @Override public void removeUpdate(final DocumentEvent event) {
                changed();
            }

            @Override public void changedUpdate(final DocumentEvent event) {
                changed();
            }
        });
        // The listener above is already attached, so this setText clears the lists and derives the
        // default output folder before the status text is replaced.
        if (examinationDirectory != null) {
            Path root = examinationDirectory.toAbsolutePath().normalize();
            directory.setText(root.toString());
            // The scan is deferred to addNotify, and only when the directory exists, so no worker
            // starts before the window can show its results.
            initialScanPending = Files.isDirectory(root);
            status.setText(initialScanPending
                ? "The mounted examination will be scanned and its preview loaded automatically."
                : "The examination directory is unavailable. Select an existing directory with Browse.");
        }
        AtlasUiText.options(convention);
        AtlasUiText.options(anatomy, false);
        AtlasUiText.options(reference, false);
        AtlasUiText.options(sid, false);
        AtlasUiText.options(savedFit, false);
        AtlasUiText.options(contrast, false);
        // Runs after every component has been added, so it covers the whole window.
        AtlasUiText.initialize(this);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (initialScanPending) {
            initialScanPending = false;
            SwingUtilities.invokeLater(() -> { if (isDisplayable()) scan(); });
        }
    }

    /**
     * Guesses the contrast from the lowercase series description, checking in this order: flair,
     * then mp2rage together with uni, then t1 or an mprage that is not mp2rage, then t2, otherwise
     * OTHER. For example, "t2_flair" gives FLAIR, "t1_mprage_sag" gives T1, and "mp2rage_inv1"
     * gives OTHER.
     */
    private void selectAnatomicalContrast() {
        DicomGeometrySeries selected = (DicomGeometrySeries) anatomy.getSelectedItem();
        if (selected == null) {
            return;
        }
        String name = selected.description.toLowerCase(Locale.ROOT);
        NativeAtlasPreparation.Contrast value = NativeAtlasPreparation.Contrast.OTHER;
        if (name.contains("flair")) {
            value = NativeAtlasPreparation.Contrast.FLAIR;
        } else if (name.contains("mp2rage") && name.contains("uni")) {
            value = NativeAtlasPreparation.Contrast.MP2RAGE_UNI;
        } else if (name.contains("t1") || (name.contains("mprage") && !name.contains("mp2rage"))) {
            value = NativeAtlasPreparation.Contrast.T1;
        } else if (name.contains("t2")) {
            value = NativeAtlasPreparation.Contrast.T2;
        }
        contrast.setSelectedItem(value);
    }

    /**
     * Matches names ending in "_wat.sid" or "_water.sid", or equal to "water.sid", ignoring case.
     * "Scan_WAT.SID" matches; "nowater.sid" does not.
     */
    private static boolean isWaterSid(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith("_wat.sid") || name.endsWith("_water.sid")
            || name.equals("water.sid");
    }

    /**
     * Gathers every non-null fit entry, skipping the leading "none" slot, and asks
     * SavedFitMapReader for the fit matching the selected SID, which may itself be null. When
     * nothing matches, the current fit selection stays as it is.
     */
    private void selectMatchingSavedFit() {
        final List<Path> files = new ArrayList<>();
        for (int i = 0; i < savedFit.getItemCount(); i++) {
            if (savedFit.getItemAt(i) != null) files.add(savedFit.getItemAt(i));
        }
        Path match = SavedFitMapReader.matchingFit((Path) sid.getSelectedItem(), files);
        if (match != null) savedFit.setSelectedItem(match);
    }

    /**
     * Forces `updating` on while emptying the lists so no listener reacts. The earlier value is
     * restored afterwards, so a caller that had already set the flag keeps it.
     */
    private void clearSeriesChoices() {
        final boolean previous = updating;
        updating = true;
        try {
            anatomy.removeAllItems();
            reference.removeAllItems();
            sid.removeAllItems();
            savedFit.removeAllItems();
        } finally {
            updating = previous;
        }
    }

    /**
     * Puts the label in column 0 with no horizontal weight and the control in column 1 with weight
     * 1, so controls take the extra width. The insets and fill set in the constructor carry over
     * through the shared constraints.
     */
    private static void row(final JPanel panel, final GridBagConstraints constraints,
                            final int y, final String title, final JComponent control) {
        constraints.gridy = y;
        constraints.gridx = 0;
        constraints.weightx = 0;
        JLabel label = new JLabel(title);
        label.setLabelFor(control);
        panel.add(label, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        panel.add(control, constraints);
    }

    /**
     * On approval, setText fires the directory listener, which clears the old lists, and a scan of
     * the new folder then starts straight away.
     */
    private void chooseDirectory() {
        JFileChooser chooser = new JFileChooser(directory.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(AtlasUiText.text("Select examination directory"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            directory.setText(chooser.getSelectedFile().getAbsolutePath());
            scan();
        }
    }

    /**
     * Derives <examination>/AtlasResults as an absolute, normalized path. For example, "
     * /data/a/../b " becomes "/data/b/AtlasResults". Blank or unparseable text leaves the field
     * empty, and outputParent then refuses to export.
     */
    private void refreshDefaultOutputDirectory() {
        if (customOutputDirectory) {
            return;
        }
        try {
            outputDirectory.setText(directory.getText().isBlank() ? ""
                : Path.of(directory.getText().trim()).toAbsolutePath().normalize()
                    .resolve("AtlasResults").toString());
        } catch (InvalidPathException ex) {
            outputDirectory.setText("");
        }
    }

    /**
     * Starts the chooser at the nearest existing ancestor of the current output path, since
     * AtlasResults may not exist before the first export. For example, a missing
     * /data/exam/AtlasResults opens at /data/exam while that missing folder stays preselected.
     */
    private void chooseOutputDirectory() {
        Path selected;
        try {
            selected = outputParent();
        } catch (IOException ex) {
            selected = null;
        }
        Path existing = selected;
        while (existing != null && !Files.isDirectory(existing)) {
            existing = existing.getParent();
        }
        JFileChooser chooser = existing == null ? new JFileChooser()
            : new JFileChooser(existing.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(AtlasUiText.text(
            "Select output directory for atlas results or a group study"));
        if (selected != null) {
            chooser.setSelectedFile(selected.toFile());
        }
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            selectOutputDirectory(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Stores an absolute, normalized path and marks it as custom, so later directory edits leave
     * it in place.
     */
    void selectOutputDirectory(final Path folder) {
        outputDirectory.setText(folder.toAbsolutePath().normalize().toString());
        customOutputDirectory = true;
    }

    /**
     * Returns the chosen output folder as an absolute, normalized path without checking that it
     * exists. Blank text or an unparseable path becomes an IOException whose message error()
     * shows.
     */
    Path outputParent() throws IOException {
        if (outputDirectory.getText().isBlank()) {
            throw new IOException("Select an examination or an output directory before exporting atlas results");
        }
        try {
            return Path.of(outputDirectory.getText()).toAbsolutePath().normalize();
        } catch (InvalidPathException ex) {
            throw new IOException("Invalid atlas output directory", ex);
        }
    }

    /**
     * Drops everything that depended on the last preparation. Prepare is enabled only when
     * anatomy, reference and SID are all chosen; the saved fit is optional.
     */
    private void invalidatePreparation() {
        prepared = null;
        export.setEnabled(false);
        exportSpectra.setEnabled(false);
        register.setEnabled(false);
        reviewed.setSelected(false);
        slices.setEnabled(false);
        prepare.setEnabled(anatomy.getSelectedItem() != null
            && reference.getSelectedItem() != null && sid.getSelectedItem() != null);
        overlay.clear();
        AtlasUiText.set(status, "Inputs changed. Verify geometry to refresh the preview.");
    }

    /**
     * Central switch for the controls. While busy, only Cancel stays enabled among the controls
     * listed here; groupTable, units and the slice slider are not touched. On return, the export,
     * spectra and register buttons follow `prepared`, so a worker must set `prepared` before
     * calling finished.
     */
    private void busy(final boolean busy, final String message) {
        if (busy) {
            taskProgress.start(message);
        } else {
            taskProgress.stop();
        }
        browse.setEnabled(!busy);
        scan.setEnabled(!busy);
        directory.setEnabled(!busy);
        // The slice text can be edited only after a preparation, since parsing it needs the MRSI
        // slice count.
        measuredSlices.setEnabled(!busy && prepared != null);
        browseOutput.setEnabled(!busy);
        defaultOutput.setEnabled(!busy);
        outputDirectory.setEnabled(!busy);
        openResults.setEnabled(!busy);
        anatomy.setEnabled(!busy);
        reference.setEnabled(!busy);
        sid.setEnabled(!busy);
        savedFit.setEnabled(!busy);
        includeMap.setEnabled(!busy && modelSupplier != null);
        reviewed.setEnabled(!busy);
        contrast.setEnabled(!busy);
        convention.setEnabled(!busy);
        prepare.setEnabled(!busy && anatomy.getSelectedItem() != null
            && reference.getSelectedItem() != null && sid.getSelectedItem() != null);
        export.setEnabled(!busy && prepared != null);
        exportSpectra.setEnabled(!busy && prepared != null);
        register.setEnabled(!busy && prepared != null);
        cancel.setEnabled(busy);
        AtlasUiText.set(status, "{0}", AtlasUiText.progress(message));
    }

    private void finished(final String message) {
        // Stops the progress display through busy first, then marks it complete.
        busy(false, message);
        taskProgress.complete();
    }

    /** DICOM images and saved fit files are discovered together. */
    private void scan() {
        // With no directory mounted, only the status changes; existing lists and the preparation
        // are left as they are.
        if (directory.getText().isBlank()) {
            AtlasUiText.set(status, "No examination is mounted. Use Browse to select the directory containing the anatomy, dummy DICOMs and SID files.");
            return;
        }
        final Path root;
        try {
            // Path.of throws an unchecked InvalidPathException for malformed text, which is
            // reported without starting a worker.
            root = Path.of(directory.getText().trim());
        } catch (RuntimeException ex) {
            error(ex);
            return;
        }
        // The old preparation and series lists are cleared before the worker starts, so stale
        // choices cannot be used during the scan.
        invalidatePreparation();
        clearSeriesChoices();
        busy(true, "Scanning DICOM geometry...");
        task = new SwingWorker<ExaminationScan, Void>() {
            // Both discoveries run on the worker thread; the combo boxes are filled only in done()
            // on the event thread.
            @Override protected ExaminationScan doInBackground() throws Exception {
                return new ExaminationScan(DicomGeometrySeries.scan(root),
                                           SavedFitMapReader.find(root));
            }

            @Override protected void done() {
                // Results are dropped once the window has been disposed.
                if (!isDisplayable()) {
                    return;
                }
                try {
                    final ExaminationScan examination = get();
                    final DicomGeometrySeries.Scan result = examination.images();
                    // Listeners stay muted while the lists are rebuilt, so the convention and
                    // contrast are set explicitly further down instead.
                    updating = true;
                    List<DicomGeometrySeries> dummySeries
                        = result.series().stream().filter(series -> series.dummy).toList();
                    List<Path> waterFiles
                        = result.sidFiles().stream().filter(file -> isWaterSid(file)).toList();
                    try {
                        anatomy.removeAllItems();
                        reference.removeAllItems();
                        sid.removeAllItems();
                        // Every series may serve as the geometry reference, but only non-dummy
                        // series are offered as anatomy.
                        for (DicomGeometrySeries series : result.series()) {
                            reference.addItem(series);
                            if (!series.dummy) anatomy.addItem(series);
                        }
                        for (Path file : result.sidFiles()) {
                            sid.addItem(file);
                        }
                        // The leading null keeps "no fit" selectable; with exactly one fit found
                        // it is preselected at index 1, and selectMatchingSavedFit may change that
                        // choice below.
                        savedFit.removeAllItems();
                        savedFit.addItem(null);
                        for (Path file : examination.fits()) {
                            savedFit.addItem(file);
                        }
                        if (examination.fits().size() == 1) {
                            savedFit.setSelectedIndex(1);
                        }
                        // Adding the first item auto-selects it, so the selection is cleared
                        // unless there is exactly one anatomical candidate; with zero or two or
                        // more, the user must choose.
                        if (anatomy.getItemCount() != 1) {
                            anatomy.setSelectedIndex(-1);
                        }
                        // A reference is preselected only when exactly one dummy series exists.
                        if (dummySeries.size() == 1) {
                            reference.setSelectedItem(dummySeries.get(0));
                        } else {
                            reference.setSelectedIndex(-1);
                        }
                        // SID choice order: the file equal to the spectroscopy path captured at
                        // construction, then the single water SID, then the only SID. For
                        // [a_wat.sid, b.sid] with no loaded path, a_wat.sid is chosen; for [a.sid,
                        // b.sid] nothing is chosen; a lone a.sid keeps its automatic selection.
                        Path loaded = acquisitionMetadata.spectroscopy();
                        Path preferred = loaded == null ? null : result.sidFiles().stream()
                            .filter(file -> file.toAbsolutePath().normalize().equals(loaded))
                            .findFirst().orElse(null);
                        if (preferred != null) {
                            sid.setSelectedItem(preferred);
                        } else if (waterFiles.size() == 1) {
                            sid.setSelectedItem(waterFiles.get(0));
                        } else if (result.sidFiles().size() != 1) {
                            sid.setSelectedIndex(-1);
                        }
                        selectMatchingSavedFit();
                        DicomGeometrySeries r = (DicomGeometrySeries) reference.getSelectedItem();
                        // With no reference selected, the convention falls back to DICOM_CENTRES.
                        convention.setSelectedItem(r != null && r.dummy
                            ? DicomGeometrySeries.Convention.SPECTRIM_DUMMY
                            : DicomGeometrySeries.Convention.DICOM_CENTRES);
                        selectAnatomicalContrast();
                    } finally {
                        updating = false;
                    }
                    // The report shows the counts first, followed by one diagnostic per line.
                    report.setText(AtlasUiText.text("Found {0} spatial image series and {1} SID files.",
                                                result.series().size(),
                                                result.sidFiles().size())
                        + "\n\n" + String.join("\n", result.diagnostics()));
                    // Called before the automatic prepare, because prepare runs its own
                    // invalidation and busy cycle.
                    finished("Select the anatomical series and MRSI geometry reference, then verify geometry.");
                    // Verifies automatically only when nothing is ambiguous: one anatomy series,
                    // one dummy reference, a chosen SID and no scan diagnostics.
                    if (anatomy.getItemCount() == 1 && dummySeries.size() == 1
                        && sid.getSelectedItem() != null
                        && result.diagnostics().isEmpty()) {
                        prepare();
                    }
                } catch (Exception ex) {
                    busy(false, "Scan did not complete.");
                    error(ex);
                }
            }
        };
        task.execute();
    }

    private void prepare() {
        // Selections are read into final variables, so the worker uses the values from the moment
        // of the click even if the combos change later.
        final DicomGeometrySeries anatomySeries = (DicomGeometrySeries) anatomy.getSelectedItem();
        final DicomGeometrySeries referenceSeries = (DicomGeometrySeries) reference.getSelectedItem();
        final DicomGeometrySeries.Convention geometryConvention
            = (DicomGeometrySeries.Convention) convention.getSelectedItem();
        final NativeAtlasPreparation.Contrast contrastValue
            = (NativeAtlasPreparation.Contrast) contrast.getSelectedItem();
        final Path sidFile = (Path) sid.getSelectedItem();
        invalidatePreparation();
        busy(true, "Reading anatomy and checking SID geometry...");
        task = new SwingWorker<NativeAtlasPreparation.Prepared, Void>() {
            @Override protected NativeAtlasPreparation.Prepared doInBackground() throws Exception {
                return NativeAtlasPreparation.prepare(anatomySeries, referenceSeries,
                                                      geometryConvention, contrastValue, sidFile);
            }

            @Override protected void done() {
                if (!isDisplayable()) {
                    return;
                }
                try {
                    // `prepared` is stored before finished, so busy(false) enables the export,
                    // spectra and register actions.
                    prepared = get();
                    report.setText(prepared.report());
                    report.setCaretPosition(0);
                    overlay.setPrepared(prepared);
                    // With `prepared` now set, this setText fires the slice listener, which clears
                    // the review checkbox and draws the suggested mask.
                    measuredSlices.setText(MrsiSliceSelection.format(
                        MrsiSliceSelection.suggest(prepared)));
                    report.append("\n" + AtlasUiText.text(
                        "Suggested measured MRSI slices: {0} (1-based). "
                            + "Other stored planes are excluded as padding; review this selection.",
                        measuredSlices.getText()) + "\n");
                    // The slider covers the anatomical slices from 0 to nz-1 and starts in the
                    // middle. For nz=176 the range is 0..175 and it starts at 88, so the status
                    // reads "89 / 176".
                    slices.setMinimum(0);
                    slices.setMaximum(anatomySeries.geometry.nz - 1);
                    slices.setValue(anatomySeries.geometry.nz / 2);
                    slices.setEnabled(true);
                    finished("Review the grid across anatomical slices. "
                        + "Hover over the image for MRSI indices and patient coordinates.");
                } catch (Exception ex) {
                    busy(false, "Geometry preparation did not complete.");
                    error(ex);
                }
            }
        };
        task.execute();
    }

    private void export() {
        // Slices, optional map and output folder are all checked on the event thread first; any
        // failure is reported and no worker starts.
        final boolean[] selectedSlices;
        try {
            selectedSlices = MrsiSliceSelection.parse(measuredSlices.getText(),
                                                      prepared.mrsi().nz);
        } catch (IOException ex) {
            error(ex);
            return;
        }
        final NativeAtlasPreparation.ScalarMap map;
        try {
            // The viewer map is captured once, at click time, from the model the supplier returns
            // then.
            map = includeMap.isSelected()
                ? captureCurrentMap(modelSupplier == null ? null : modelSupplier.get(),
                                     units.getText().trim())
                : null;
        } catch (Exception ex) {
            error(ex);
            return;
        }
        final Path parent;
        try {
            parent = outputParent();
        } catch (IOException ex) {
            error(ex);
            return;
        }
        // The preparation and review flag are copied into final variables, so the worker is
        // unaffected if invalidatePreparation clears the field during the export.
        final NativeAtlasPreparation.Prepared snapshot = prepared;
        final boolean reviewedValue = reviewed.isSelected();
        busy(true, "Writing native-space NIfTI volumes...");
        task = new SwingWorker<Path, Void>() {
            @Override protected Path doInBackground() throws Exception {
                // The measured-support data goes into the same run folder that the native export
                // created, inside the same worker.
                Path folder = NativeAtlasPreparation.export(snapshot, parent, reviewedValue, map);
                MniAtlasRegistration.writeMeasuredSupport(snapshot, folder, selectedSlices);
                return folder;
            }

            @Override protected void done() {
                if (!isDisplayable()) {
                    return;
                }
                try {
                    Path folder = get();
                    finished("Export complete: " + folder);
                    report.append("\n" + AtlasUiText.text("Export directory:") + "\n" + folder + "\n");
                } catch (Exception ex) {
                    busy(false, "Export did not complete.");
                    error(ex);
                }
            }
        };
        task.execute();
    }

    /** Exports full complex spectra; scalar maps remain independent. */
    private void exportSpectra() {
        // One try block covers slice parsing, the output folder and the settings dialog. A null
        // result from the dialog means it was dismissed, and the method then returns with no
        // message.
        final boolean[] measured;
        final Path parent;
        final NiftiMrsExport.Settings settings;
        try {
            measured = MrsiSliceSelection.parse(
                measuredSlices.getText(), prepared.mrsi().nz);
            parent = outputParent();
            settings = NiftiMrsExportPanel.showSettings(
                this, spectraMetadata());
        } catch (Exception ex) {
            error(ex);
            return;
        }
        if (settings == null) return;
        final NativeAtlasPreparation.Prepared snapshot = prepared;
        busy(true, "Exporting full complex spectra to native NIfTI-MRS...");
        task = new SwingWorker<Path, String>() {
            @Override protected Path doInBackground() throws Exception {
                // Each progress string from the exporter is published to process() on the event
                // thread.
                return NiftiMrsExport.export(snapshot, parent, settings, measured,
                    message -> publish(message));
            }

            @Override protected void process(List<String> messages) {
                // Swing can batch several publish calls together, so only the newest message is
                // shown; batches that arrive after cancellation or closing are ignored.
                if (!isCancelled() && isDisplayable() && !messages.isEmpty()) {
                    AtlasUiText.set(status, "{0}",
                        AtlasUiText.progress(messages.get(messages.size() - 1)));
                }
            }

            @Override protected void done() {
                if (!isDisplayable()) return;
                try {
                    final Path folder = get();
                    finished("NIfTI-MRS export complete: " + folder);
                    report.append("\n" + AtlasUiText.text("Full complex spectra (native NIfTI-MRS):")
                        + "\n" + folder + "\n"
                        + AtlasUiText.text("All stored planes retained; separate measured/"
                            + "finite masks. Scalar maps are exported separately.") + "\n");
                } catch (Exception ex) {
                    busy(false, "NIfTI-MRS export did not complete.");
                    error(ex);
                }
            }
        };
        task.execute();
    }

    /**
     * Resolves NIfTI-MRS metadata from the prepared SID and MRSI grid, the metadata captured at
     * construction and the current directory, or null when the field is blank. A preparation is
     * required, and malformed directory text throws InvalidPathException.
     */
    NiftiMrsMetadata.Values spectraMetadata() throws IOException {
        Path current = directory.getText().isBlank() ? null
            : Path.of(directory.getText().trim());
        return NiftiMrsMetadata.resolve(prepared.sid(), prepared.mrsi(),
            acquisitionMetadata, current);
    }

    /**
     * Prefers units captured fresh from the live model when they match the preparation and fit.
     * Otherwise it narrows the construction-time snapshot to this selection.
     */
    SavedFitUnits fittedMapUnits(final Path fit) {
        SavedFitUnits current = SavedFitUnits.capture(
            modelSupplier == null ? null : modelSupplier.get());
        return current.matches(prepared, fit) ? current
            : fittingUnits.forSelection(prepared, fit);
    }

    /** Runs local MNI152 registration and reports progress from the worker thread. */
    private void register() {
        // Runs the same checks as export, then resolves the fit and its units on the event thread
        // before the worker starts.
        final boolean[] selectedSlices;
        try {
            selectedSlices = MrsiSliceSelection.parse(measuredSlices.getText(),
                                                      prepared.mrsi().nz);
        } catch (IOException ex) {
            error(ex);
            return;
        }
        final NativeAtlasPreparation.ScalarMap map;
        try {
            map = includeMap.isSelected()
                ? captureCurrentMap(modelSupplier == null ? null : modelSupplier.get(),
                                     units.getText().trim())
                : null;
        } catch (Exception ex) {
            error(ex);
            return;
        }
        final Path parent;
        try {
            parent = outputParent();
        } catch (IOException ex) {
            error(ex);
            return;
        }
        // Null when the "none" entry is selected.
        final Path fit = (Path) savedFit.getSelectedItem();
        final SavedFitUnits fitUnits = fittedMapUnits(fit);
        final NativeAtlasPreparation.Prepared snapshot = prepared;
        final boolean nativeReviewed = reviewed.isSelected();
        busy(true, "Starting local MNI152 registration...");
        task = new SwingWorker<Path, String>() {
            // Assigned on the worker thread and read in done() only after get() has returned.
            private AtlasRegionLookup regions;

            @Override protected Path doInBackground() throws Exception {
                // this::publish passes the registration's progress events on to process().
                Path folder = MniAtlasRegistration.register(snapshot, parent, nativeReviewed,
                                                            map, fit, selectedSlices,
                                                            fitUnits, this::publish);
                publish(AtlasTaskProgress.event(8, "Load atlas labels",
                                                "Preparing atlas region labels", 0, 0));
                regions = MniAtlasRegistration.loadRegionAtlas();
                return folder;
            }

            @Override protected void process(final List<String> messages) {
                if (isCancelled() || !isDisplayable()) {
                    return;
                }
                // Unlike the spectra export, every message in a batch is shown: taskProgress turns
                // each one into a detail line that goes to the status and is appended to the
                // report.
                for (String message : messages) {
                    String detail = taskProgress.accept(message);
                    AtlasUiText.set(status, "{0}", detail);
                    report.append("\n" + detail);
                }
            }

            @Override protected void done() {
                if (!isDisplayable()) {
                    return;
                }
                try {
                    Path folder = get();
                    finished("MNI export complete. Review registration: " + folder);
                    report.append("\n" + AtlasUiText.text("MNI directory:") + " " + folder + "\n");
                    showRegistrationReview(folder, regions);
                } catch (Exception ex) {
                    busy(false, "MNI registration did not complete.");
                    error(ex);
                }
            }
        };
        task.execute();
    }

    /**
     * Opens a separate frame with linked anatomical and map review tabs. Its checkbox records the
     * operator's review both as a marker file and as a flag in registration.json.
     */
    private void showRegistrationReview(final Path folder,
                                        final AtlasRegionLookup regions) throws IOException {
        JFrame review = new JFrame("MNI152 registration \u2014 visual review pending");
        review.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        review.setIconImages(getIconImages());
        AtlasAnatomyReviewPanel anatomy = new AtlasAnatomyReviewPanel(folder);
        AtlasMapReviewPanel maps = new AtlasMapReviewPanel(folder);
        AtlasLinkedReviewPanel.linkPositions(maps, anatomy);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Anatomical registration", anatomy);
        tabs.addTab("Mapped MRSI result", maps);
        review.add(tabs, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton open = new JButton("Open output folder");
        open.addActionListener(e -> {
            try {
                Desktop.getDesktop().open(folder.toFile());
            } catch (IOException ex) {
                error(ex);
            }
        });
        // The checkbox starts from whether the marker file exists, so a reopened run shows a
        // review recorded earlier.
        JCheckBox accepted = new JCheckBox("I have reviewed the anatomical registration in MNI space",
                                           Files.isRegularFile(folder.resolve("VISUALLY_REVIEWED")));
        if (accepted.isSelected()) {
            review.setTitle(AtlasUiText.text(
                "MNI152 registration - anatomical review recorded"));
        }
        // Toggling writes or deletes the marker, then reads registration.json, sets
        // visualRegistrationReviewed and writes the file back pretty-printed. On an I/O error the
        // box is unchecked and the error is shown.
        accepted.addActionListener(e -> {
            try {
                Path marker = folder.resolve("VISUALLY_REVIEWED");
                if (accepted.isSelected()) {
                    Files.writeString(marker, "Anatomical MNI alignment reviewed by operator; this does not assess spectral quality.\n");
                } else {
                    Files.deleteIfExists(marker);
                }
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                @SuppressWarnings("unchecked")
                Map<String, Object> manifest = gson.fromJson(
                    Files.readString(folder.resolve("registration.json")), Map.class);
                manifest.put("visualRegistrationReviewed", accepted.isSelected());
                Files.writeString(folder.resolve("registration.json"), gson.toJson(manifest));
                review.setTitle(AtlasUiText.text(accepted.isSelected()
                    ? "MNI152 registration - anatomical review recorded"
                    : "MNI152 registration - visual review pending"));
            } catch (IOException ex) {
                accepted.setSelected(false);
                error(ex);
            }
        });
        actions.add(open);
        actions.add(accepted);
        review.add(actions, BorderLayout.SOUTH);
        review.setSize(1200, 900);
        review.setLocationRelativeTo(this);
        review.setExtendedState(Frame.MAXIMIZED_BOTH);
        AtlasUiText.initialize(review);
        // After initialize, whose English pass restores the border titles captured at construction.
        maps.setRegionLookup(regions.forRun(folder));
        review.setVisible(true);
    }

    /** Opens a completed run, creating missing map previews if needed. */
    private void openResults() {
        // Falls back to the chooser's default folder when no output path is available, then walks
        // up to the nearest existing ancestor.
        Path start;
        try {
            start = outputParent();
        } catch (IOException ex) {
            start = null;
        }
        while (start != null && !Files.isDirectory(start)) {
            start = start.getParent();
        }
        JFileChooser chooser = start == null ? new JFileChooser()
            : new JFileChooser(start.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(AtlasUiText.text("Open a completed atlas run or its MNI152 folder"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path selected = chooser.getSelectedFile().toPath();
        // Accepts either the MNI folder itself, recognised by its registration.json, or a run
        // folder whose MNI152NLin2009cAsym subfolder holds one. Both registration.json and
        // COMPLETE must exist.
        final Path folder = Files.isRegularFile(selected.resolve("registration.json"))
            ? selected : selected.resolve("MNI152NLin2009cAsym");
        if (!Files.isRegularFile(folder.resolve("registration.json"))
                || !Files.isRegularFile(folder.resolve("COMPLETE"))) {
            error(new IOException("Select a completed native-atlas run folder or its MNI152NLin2009cAsym subfolder"));
            return;
        }
        busy(true, "Loading atlas results and map previews...");
        task = new SwingWorkerDialog(folder);
        task.execute();
    }

    /**
     * Worker for opening an existing run: creates any missing map previews and loads the region
     * atlas in the background, then opens the review frame from done().
     */
    private final class SwingWorkerDialog
            extends SwingWorker<AtlasRegionLookup, Void> {
        private final Path folder;

        SwingWorkerDialog(final Path folder) {
            this.folder = folder;
        }

        @Override protected AtlasRegionLookup doInBackground() throws Exception {
            MniAtlasRegistration.ensureMapPreviews(folder);
            return MniAtlasRegistration.loadRegionAtlas();
        }

        @Override protected void done() {
            if (!isDisplayable()) return;
            try {
                AtlasRegionLookup regions = get();
                finished("Opened atlas results: " + folder);
                showRegistrationReview(folder, regions);
            } catch (Exception ex) {
                busy(false, "Could not open atlas results.");
                error(ex);
            }
        }
    }

    /** Captures the viewer's current scalar map on the linear MRSI grid geometry. */
    public static NativeAtlasPreparation.ScalarMap captureCurrentMap(final GlobalModel model,
                                                                     final String units)
            throws IOException {
        // Requires a model with a CSI grid and an active single-channel colour map; anything else
        // is rejected before geometry is built.
        if (model == null || model.getCSIGrid() == null
            || model.getColorMap() == null || !model.getColorMap().isActive()
            || model.getColorMap().isTriChannel) {
            throw new IOException("Load a scalar numeric map in the main viewer before selecting this export option");
        }
        CSIGrid grid = model.getCSIGrid();
        // Steps are taken from voxel (0,0,0): p6-p5, p1-p5 and p8-p5 serve as the x, y and z
        // vectors, and the origin is p5 plus half their sum. For example, p5=(0,0,0) with steps
        // (2,0,0), (0,2,0) and (0,0,3) gives an origin of (1,1,1.5).
        Cube3D cube = grid.getVoxel(0, 0, 0);
        double[] x = point(cube.p6.subtractPoint(cube.p5));
        double[] y = point(cube.p1.subtractPoint(cube.p5));
        double[] z = point(cube.p8.subtractPoint(cube.p5));
        VoxelGeometry geometry = new VoxelGeometry(
            grid.m_gridSizeDir1, grid.m_gridSizeDir2, grid.m_gridSizeDir3,
            VoxelGeometry.add(point(cube.p5),
                              VoxelGeometry.scale(VoxelGeometry.add(VoxelGeometry.add(x, y), z), 0.5)),
            x, y, z);
        float[] values = new float[geometry.size()];
        // Each voxel centre, the midpoint of its p5 and p3, must lie within 0.05 of the linear
        // prediction in the same coordinate units; the first larger deviation aborts the capture.
        for (int k = 0; k < geometry.nz; k++) {
            for (int j = 0; j < geometry.ny; j++) {
                for (int i = 0; i < geometry.nx; i++) {
                    Cube3D cell = grid.getVoxel(i, j, k);
                    double[] actual = VoxelGeometry.scale(
                        VoxelGeometry.add(point(cell.p5), point(cell.p3)), 0.5);
                    if (VoxelGeometry.norm(VoxelGeometry.subtract(
                        geometry.patient(i, j, k), actual)) > 0.05) {
                        throw new IOException("The current map grid has a nonlinear deformation; export a native scalar map");
                    }
                    // Null, non-scalar or non-finite values are stored as NaN. For example, {2.5}
                    // gives 2.5f, while {} or {Infinity} gives NaN.
                    double[] value = model.getColorMap().getMapValue(i, j, k);
                    values[geometry.offset(i, j, k)]
                        = value == null || value.length != 1 || !Double.isFinite(value[0])
                            ? Float.NaN : (float) value[0];
                }
            }
        }
        // Blank units are recorded as "unspecified".
        return new NativeAtlasPreparation.ScalarMap(model.getColorMap().getName(),
            units.isBlank() ? "unspecified" : units, geometry, values);
    }

    private static double[] point(final Point3D p) {
        return new double[]{p.m_x1, p.m_x2, p.m_x3};
    }

    /**
     * Walks to the deepest cause. Cancellation and interrupted I/O only update the progress and
     * status; any other failure shows a modal message, using the class's simple name when there is
     * no message.
     */
    private void error(final Throwable exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof CancellationException
                || cause instanceof InterruptedIOException) {
            taskProgress.cancelled();
            AtlasUiText.set(status, "Task cancelled.");
            return;
        }
        JOptionPane.showMessageDialog(this, AtlasUiText.text(
            cause.getMessage() == null
                ? cause.getClass().getSimpleName()
                : cause.getMessage()),
            AtlasUiText.text("Atlas preparation"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Standalone launch with no model, so the map option stays disabled. An optional first
     * argument mounts an examination, and the window is centred on screen.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(() -> {
            final AtlasPreparationDialog dialog = new AtlasPreparationDialog(
                null, null, args.length > 0 ? Path.of(args[0]) : null);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        });
    }
}
