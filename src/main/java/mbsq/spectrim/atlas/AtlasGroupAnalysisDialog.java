/*
 * Provides a modeless Swing dialog in which the user collects regional CSVs, gives each one a
 * subject and examination ID, picks an output folder and runs AtlasGroupAnalysis.combine. The
 * table model keeps the rows; only the ID columns can be edited. Combining first builds an
 * immutable snapshot of Examination records on the event thread, then runs the combine on a
 * SwingWorker whose done() updates the status, diagnostics and buttons. The worker field and the
 * completed result are shared between the button handlers, the close listener and done(). showFor
 * reuses a dialog that is already open for the same owner window.
 */
package mbsq.spectrim.atlas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/** Modeless utility for combining previously saved regional Area CSV tables. */
public final class AtlasGroupAnalysisDialog extends JDialog {
    /**
     * The IDs change through table edits; the CSV path is normalized and absolute when added and
     * never changes.
     */
    private static final class Row {
        String subject; String examination; final Path csv;
        Row(String subject, String examination, Path csv) {
            this.subject = subject; this.examination = examination; this.csv = csv;
        }
    }

    /**
     * next numbers the default examination IDs and is never reset, so after adding three rows and
     * removing one, the next row is still exam-004.
     */
    private static final class Inputs extends AbstractTableModel {
        final List<Row> rows = new ArrayList<>();
        int next = 1;
        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return 3; }
        @Override public String getColumnName(int column) {
            // Column 0 and column 1 have their own header; every other index gets the CSV header.
            return AtlasUiText.text(switch (column) {
                case 0 -> "Subject ID"; case 1 -> "Examination ID"; default -> "Regional CSV";});
        }
        @Override public Object getValueAt(int row, int column) {
            Row value = rows.get(row);
            return column == 0 ? value.subject : column == 1 ? value.examination : value.csv.toString();
        }
        /**
         * Only the two ID columns can be edited; the path column is read-only.
         */
        @Override public boolean isCellEditable(int row, int column) { return column < 2; }
        @Override public void setValueAt(Object value, int row, int column) {
            if (column == 0) rows.get(row).subject = String.valueOf(value);
            else if (column == 1) rows.get(row).examination = String.valueOf(value);
            fireTableCellUpdated(row, column);
        }
    }

    private final Inputs inputs = new Inputs();
    private final JTable table = new JTable(inputs);
    private final JTextField outputDirectory = new JTextField(45);
    private final JButton add = new JButton("Add CSVs...");
    private final JButton remove = new JButton("Remove selected");
    private final JButton browse = new JButton("Browse...");
    private final JButton combine = new JButton("Combine CSVs");
    private final JButton open = new JButton("Open output folder");
    private final JButton cancel = new JButton("Cancel task");
    private final JButton close = new JButton("Close");
    private final JLabel status = new JLabel("Ready");
    private final JProgressBar progress = new JProgressBar();
    private final JTextArea diagnostics = new JTextArea(5, 70);
    /**
     * worker stays null until the first combine; completed is set only after a successful run and
     * is read by the open-folder button.
     */
    private SwingWorker<Path, Void> worker;
    private Path completed;

    /**
     * Looks through the windows the owner already owns for a displayable dialog of this type. If
     * one exists, it is shown and the initial CSV is added only when no combine is running;
     * otherwise a new dialog is built.
     */
    public static void showFor(Component source, Path outputParent, Path initialCsv) {
        Window owner = source instanceof Window window ? window : SwingUtilities.getWindowAncestor(source);
        // With no owner window the loop has nothing to check, so a new dialog is always created.
        for (Window child : owner == null ? new Window[0] : owner.getOwnedWindows())
            if (child instanceof AtlasGroupAnalysisDialog dialog && dialog.isDisplayable()) {
                if (initialCsv != null && (dialog.worker == null || dialog.worker.isDone())) dialog.addCsv(initialCsv);
                dialog.setVisible(true); dialog.toFront(); return;
            }
        AtlasGroupAnalysisDialog dialog = new AtlasGroupAnalysisDialog(owner, outputParent, initialCsv);
        dialog.setVisible(true);
    }

    public AtlasGroupAnalysisDialog(Window owner, Path outputParent, Path initialCsv) {
        super(owner, AtlasUiText.text("Group regional Area table"), Dialog.ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (owner != null) setIconImages(owner.getIconImages());
        JPanel instructions = new JPanel(new BorderLayout(0, 6));
        instructions.add(new JLabel("Add regional CSVs and enter a subject and examination ID for each row."), BorderLayout.NORTH);
        JPanel edits = new JPanel(new FlowLayout(FlowLayout.LEFT)); edits.add(add); edits.add(remove);
        edits.add(AtlasHelp.button(this, AtlasHelp.Topic.GROUP));
        instructions.add(edits, BorderLayout.SOUTH); add(instructions, BorderLayout.NORTH);
        table.setRowHeight(26); table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        AtlasUiText.raw(table);
        for (int column = 0; column < 2; column++) {
            table.getColumnModel().getColumn(column).setPreferredWidth(180);
            table.getColumnModel().getColumn(column).setWidth(180);
            table.getColumnModel().getColumn(column).setMinWidth(150);
        }
        table.getColumnModel().getColumn(2).setPreferredWidth(650);
        JScrollPane inputScroll = new JScrollPane(table); inputScroll.setColumnHeaderView(table.getTableHeader());
        add(inputScroll, BorderLayout.CENTER);
        outputDirectory.setEditable(false); AtlasUiText.raw(outputDirectory);
        // Falls back to the working directory when no parent is given; the field is read-only and
        // only Browse changes it.
        outputDirectory.setText((outputParent == null ? Path.of(System.getProperty("user.dir")) : outputParent)
                .toAbsolutePath().normalize().toString());
        JPanel output = new JPanel(new BorderLayout(8, 0)); output.add(new JLabel("Output directory"), BorderLayout.WEST);
        output.add(outputDirectory, BorderLayout.CENTER); output.add(browse, BorderLayout.EAST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(combine); actions.add(open); actions.add(cancel); actions.add(close);
        diagnostics.setEditable(false); diagnostics.setLineWrap(true); diagnostics.setWrapStyleWord(true);
        AtlasUiText.raw(diagnostics);
        JPanel bottom = new JPanel(); bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bottom.add(output); bottom.add(actions); bottom.add(status); bottom.add(progress); bottom.add(new JScrollPane(diagnostics));
        // Cancel and open start disabled and the progress bar hidden; busy and done() change them
        // later.
        add(bottom, BorderLayout.SOUTH); progress.setVisible(false); cancel.setEnabled(false); open.setEnabled(false);
        add.addActionListener(event -> chooseCsvs());
        remove.addActionListener(event -> removeSelected());
        browse.addActionListener(event -> chooseOutput());
        combine.addActionListener(event -> combine());
        // cancel(true) interrupts the background thread, which AtlasGroupAnalysis.combine turns
        // into an InterruptedIOException after killing the script.
        cancel.addActionListener(event -> { if (worker != null) worker.cancel(true); });
        close.addActionListener(event -> dispose());
        open.addActionListener(event -> {
            // completed is non-null here because this button is enabled only after a successful
            // run; its parent is that run's output directory.
            try { Desktop.getDesktop().open(completed.getParent().toFile()); }
            catch (Exception exception) { AtlasUiText.set(status, "Could not open the output folder."); diagnostics.setText(exception.getMessage()); }});
        addWindowListener(new WindowAdapter() {
            // Closing the dialog cancels a running combine so that its script is stopped along
            // with it.
            @Override public void windowClosed(WindowEvent event) {
                if (worker != null && !worker.isDone()) worker.cancel(true); }});
        if (initialCsv != null) addCsv(initialCsv);
        setSize(1120, 650); setMinimumSize(new Dimension(850, 520)); setLocationRelativeTo(owner);
        AtlasUiText.initialize(this);
    }

    void addCsv(Path csv) {
        // A pending cell edit is committed first; if it cannot be committed, the file is not
        // added. A path that is already listed after normalizing is skipped. New rows get a blank
        // subject and a padded ID: the first is exam-001 and the tenth exam-010, with Locale.ROOT
        // keeping the digits ASCII.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) return;
        Path normalized = csv.toAbsolutePath().normalize();
        if (inputs.rows.stream().noneMatch(row -> row.csv.equals(normalized))) {
            inputs.rows.add(new Row("", "exam-" + String.format(Locale.ROOT, "%03d", inputs.next++), normalized));
            inputs.fireTableDataChanged();
        }
    }

    /**
     * Walks up to the nearest directory that exists and returns null if none does.
     */
    private Path existing(Path path) {
        while (path != null && !Files.isDirectory(path)) path = path.getParent(); return path;
    }

    private void chooseCsvs() {
        // The chooser opens in the folder of the last CSV added, or else at the nearest existing
        // part of the output path.
        Path start = inputs.rows.isEmpty() ? existing(Path.of(outputDirectory.getText())) : inputs.rows.get(inputs.rows.size() - 1).csv.getParent();
        JFileChooser chooser = start == null ? new JFileChooser() : new JFileChooser(start.toFile());
        chooser.setMultiSelectionEnabled(true); chooser.setDialogTitle(AtlasUiText.text("Select regional CSV exports"));
        chooser.setFileFilter(new FileNameExtensionFilter("CSV (*.csv)", "csv"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            for (File file : chooser.getSelectedFiles()) addCsv(file.toPath());
    }

    private void chooseOutput() {
        Path start = existing(Path.of(outputDirectory.getText()));
        JFileChooser chooser = start == null ? new JFileChooser() : new JFileChooser(start.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(AtlasUiText.text("Select group output directory"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            outputDirectory.setText(chooser.getSelectedFile().toPath().toAbsolutePath().normalize().toString());
    }

    private void removeSelected() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) return;
        // Removes from the highest index down so the lower indices stay valid; a selection of [1,
        // 3] removes row 3, then row 1.
        for (int i = table.getSelectedRows().length - 1; i >= 0; i--) inputs.rows.remove(table.getSelectedRows()[i]);
        inputs.fireTableDataChanged();
    }

    private void busy(boolean active) {
        // The table is disabled during a run so that the IDs cannot be edited. The open button is
        // left alone, so it stays enabled after an earlier success.
        add.setEnabled(!active); remove.setEnabled(!active); browse.setEnabled(!active);
        combine.setEnabled(!active); table.setEnabled(!active); cancel.setEnabled(active);
        progress.setVisible(active); progress.setIndeterminate(active);
    }

    private void combine() {
        // Ignores the click while a run is active, then commits any open cell edit before reading
        // the rows.
        if (worker != null && !worker.isDone()) return;
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) return;
        final List<AtlasGroupAnalysis.Examination> snapshot;
        try {
            // Examination's constructor throws IllegalArgumentException for blank or
            // control-character IDs, and that is shown in the status line. Duplicate pairs and
            // missing files are reported later by the background call through failure.
            if (inputs.rows.size() < 2) throw new IllegalArgumentException("Select at least two regional CSV exports.");
            snapshot = inputs.rows.stream().map(row -> new AtlasGroupAnalysis.Examination(
                    row.subject, row.examination, row.csv)).toList();
        } catch (IllegalArgumentException exception) {
            AtlasUiText.set(status, "{0}", AtlasUiText.text(exception.getMessage())); return;
        }
        // The output path is read on the event thread before the worker starts, so the background
        // task uses only the snapshot and this path.
        Path parent = Path.of(outputDirectory.getText()); busy(true); diagnostics.setText("");
        status.setToolTipText(null); status.setForeground(Color.DARK_GRAY);
        AtlasUiText.set(status, "Combining regional CSVs...");
        worker = new SwingWorker<>() {
            @Override protected Path doInBackground() throws Exception {
                return AtlasGroupAnalysis.combine(snapshot, parent); }
            // done() runs on the event thread; the finally block restores the controls on success,
            // cancellation and failure alike.
            @Override protected void done() {
                try {
                    // Cancellation is checked first because get() would otherwise throw
                    // CancellationException.
                    if (isCancelled()) { AtlasUiText.set(status, "Cancelled"); return; }
                    completed = get(); open.setEnabled(true); status.setForeground(new Color(20, 95, 45));
                    // Shows the run folder and file name, such as
                    // "group-regional-area-…/atlas-group-regional-area.csv"; the tooltip holds the
                    // full path.
                    AtlasUiText.set(status, "Group CSV saved: {0}", completed.getParent().getFileName()
                            + "/" + completed.getFileName());
                    status.setToolTipText(completed.toString());
                } catch (Exception exception) { failure(exception); }
                finally { busy(false); }
            }
        };
        worker.execute();
    }

    private void failure(Exception exception) {
        // Unwraps one level, so an ExecutionException from get() shows the IOException that
        // combine threw, including any log text; a null message falls back to the class's simple
        // name.
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        status.setForeground(new Color(170, 30, 20));
        AtlasUiText.set(status, "Could not combine CSVs. See the details below.");
        diagnostics.setText(AtlasUiText.text(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
        // Moves the caret to the start so the first lines of a long log are visible.
        diagnostics.setCaretPosition(0);
    }
}
