/*
 * Reads the map index from the registration folder and checks it: a version-2 header, a 256-entry
 * colour table, a finite anatomical display range, the reference volume, and each map entry with
 * its voxel centre and colour range. It then shows one selector entry per fitted component or
 * other map, with a second combo that picks the fitted parameter. Three linked slices paint the
 * chosen map, blended over greyscale anatomy, through a palette that can be switched. The fields
 * `selected`, `map` and `palette` are shared by the painting, coordinate and legend code. `select`
 * reads the new volume before it changes either field. Regional Area CSV export runs on a
 * background worker, and the buttons are re-enabled when the export finishes.
 */
package mbsq.spectrim.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Child-map review with synchronized MNI slice navigation.
 */
public final class AtlasMapReviewPanel extends AtlasLinkedReviewPanel {
    /**
     * One map entry from the index. `centre` holds voxel indices already checked against the grid
     * shape. `minimum` and `maximum` give the colour range. Each component and parameter field
     * falls back to a value derived from `id` or `label` when the JSON lacks it.
     */
    record Preview(String id, String label, String kind, String meaning, String caption,
                   String volume, double minimum, double maximum, int[] centre,
                   String componentId, String componentLabel, String parameter,
                   String parameterLabel, String units) {
        /**
         * Text shown in the selector. A saved fit shows its component label, so every parameter
         * map of that component appears under one name. A `sid_rms` label is passed through
         * translation, and any other label is shown as it stands.
         */
        @Override public String toString() {
            return kind.equals("saved_fit") ? componentLabel
                    : kind.equals("sid_rms") ? AtlasUiText.text(label) : label;
        }
    }

    /**
     * One choice in the parameter combo. The id "signal" is the single placeholder used for maps
     * that are not fits, and only its label is translated.
     */
    record Quantity(String id, String label) {
        @Override public String toString() { return id.equals("signal") ? AtlasUiText.text(label) : label; }
    }

    /**
     * Display palettes only. Inferno reuses the table read from the index, while the two rainbow
     * palettes are computed in `applyPalette`.
     */
    enum ColourMap {
        INFERNO("Inferno"),
        RAINBOW("Rainbow (blue to red)"),
        INVERSE_RAINBOW("Inverse rainbow (red to blue)");
        private final String label;
        ColourMap(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * Active table of 256 packed 0xRRGGBB colours, read by `colour` and by `Legend`;
     * `applyPalette` overwrites it in place.
     */
    private final int[] palette = new int[256];
    /**
     * Untouched copy of the table from the index, so choosing Inferno again restores it after a
     * rainbow palette has overwritten `palette`.
     */
    private final int[] inferno = new int[256];
    /**
     * Every map entry in file order, with each parameter of every fit; the selector holds only one
     * representative per component.
     */
    private final List<Preview> previews = new ArrayList<>();
    private final double backgroundMinimum;
    private final double backgroundMaximum;
    private final AtlasReviewVolume reference;
    /**
     * Volume of the `selected` entry. `select` reads it before it assigns either field, so a
     * failed read leaves the previous pair consistent.
     */
    private AtlasReviewVolume map;
    private Preview selected;
    private final JComboBox<Preview> selector = new JComboBox<>();
    private final JComboBox<Quantity> parameterSelector = new JComboBox<>();
    private final JComboBox<ColourMap> colourMap = new JComboBox<>(ColourMap.values());
    private final JLabel meaning = new JLabel();
    private final JLabel caption = new JLabel();
    private final JLabel coordinates = new JLabel();
    private final JLabel error = new JLabel();
    private final JButton centre = new JButton("Centre on map");
    private final JButton exportRegions = new JButton("Export regional Area CSV");
    private final JButton openRegionCsv = new JButton("Open CSV folder");
    private final JButton groupTable = new JButton("Group regional table...");
    private final JLabel regionExportStatus = new JLabel();
    /**
     * Current export worker; while it is not done, further export clicks are ignored.
     */
    private SwingWorker<Path, Void> regionExport;
    /**
     * Result of the last successful export, null until then. The group-table action passes it on
     * even when it is still null.
     */
    private Path regionalCsv;
    private final Legend legend = new Legend();
    /**
     * Set while code changes the combos itself, so their action listeners do not re-enter
     * `changeComponent` or `changeParameter`.
     */
    private boolean updating;
    /**
     * Parameter carried over when the user switches between fitted components; it starts as area.
     */
    private String lastFitParameter = "area";

    public AtlasMapReviewPanel(Path registrationFolder) throws IOException {
        super(registrationFolder);
        // Gson failures such as a missing key or a wrong type arrive as RuntimeExceptions and are
        // wrapped below. The IOExceptions thrown for invalid values inside this block pass through
        // unchanged.
        try {
            JsonObject index = new JsonParser().parse(Files.readString(
                    root.resolve("map-previews.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            if (index.get("version").getAsInt() != 2)
                throw new IOException("Reopen these atlas results to prepare linked slice navigation.");
            JsonObject navigation = index.getAsJsonObject("navigation");
            geometry(navigation);
            JsonArray colours = navigation.getAsJsonArray("colourMapRgb");
            if (colours.size() != 256) throw new IOException("Invalid atlas colour table");
            // Each colour is packed by shifting 8 bits per channel; for example, [255, 128, 0]
            // becomes 0xFF8000.
            for (int i = 0; i < 256; i++) {
                JsonArray rgb = colours.get(i).getAsJsonArray();
                if (rgb.size() != 3) throw new IOException("Invalid atlas colour");
                int colour = 0;
                for (int c = 0; c < 3; c++) {
                    int value = rgb.get(c).getAsInt();
                    if (value < 0 || value > 255) throw new IOException("Invalid atlas colour");
                    colour = colour << 8 | value;
                }
                palette[i] = colour;
            }
            System.arraycopy(palette, 0, inferno, 0, palette.length);
            backgroundMinimum = navigation.get("backgroundMinimum").getAsDouble();
            backgroundMaximum = navigation.get("backgroundMaximum").getAsDouble();
            // The anatomical range must be strictly increasing. Map ranges further down allow
            // maximum == minimum, a case that `colour` and `Legend` handle by using palette index
            // 0.
            if (!Double.isFinite(backgroundMinimum) || !Double.isFinite(backgroundMaximum)
                    || backgroundMaximum <= backgroundMinimum)
                throw new IOException("Invalid anatomical display range");
            reference = AtlasReviewVolume.read(root, navigation.get("reference").getAsString(), shape);
            for (JsonElement element : index.getAsJsonArray("maps")) {
                JsonObject entry = element.getAsJsonObject();
                JsonArray cut = entry.getAsJsonArray("cutVoxelIndices");
                if (cut.size() != 3) throw new IOException("Invalid map centre");
                int[] point = new int[3];
                for (int axis = 0; axis < 3; axis++) {
                    point[axis] = cut.get(axis).getAsInt();
                    // Each centre index must lie inside the grid, so `centreOn` and the initial
                    // position copy always receive in-grid voxels.
                    if (point[axis] < 0 || point[axis] >= shape[axis])
                        throw new IOException("Map centre outside MNI grid");
                }
                String volume = entry.get("volume").getAsString();
                // The resolved path is not kept; the volume itself is read only in `select`.
                AtlasReviewVolume.resolve(root, volume);
                double minimum = entry.get("colourMinimum").getAsDouble();
                double maximum = entry.get("colourMaximum").getAsDouble();
                if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum < minimum)
                    throw new IOException("Invalid map display range");
                String id = entry.get("id").getAsString();
                String label = entry.get("label").getAsString();
                String kind = entry.get("kind").getAsString();
                // For fits, `componentLabel` defaults to the label with a trailing " (fitted...)"
                // removed, so "X (fitted area)" becomes "X". The parameter defaults to area, with
                // label Area.
                previews.add(new Preview(id, label, kind, entry.get("meaning").getAsString(),
                        entry.get("caption").getAsString(), volume, minimum, maximum, point,
                        text(entry, "componentId", id), text(entry, "componentLabel",
                        label.replaceFirst(" \\(fitted.*\\)$", "")),
                        text(entry, "parameter", "area"),
                        text(entry, "parameterLabel", "Area"),
                        text(entry, "units", "arbitrary fit amplitude")));
            }
        } catch (RuntimeException ex) {
            throw new IOException("Invalid MRSI navigation metadata", ex);
        }
        // The key is the component id for saved fits and the map id otherwise. The first entry
        // seen for a key is kept unless a later saved-fit entry has parameter area. LinkedHashMap
        // keeps the position where the key was first seen. For example, if a component's width
        // entry is listed before its area entry, the area entry is shown at the width entry's
        // place.
        LinkedHashMap<String, Preview> representatives = new LinkedHashMap<>();
        HashSet<String> identities = new HashSet<>();
        for (Preview item : previews) {
            // Map ids must be unique across all entries, because later lookups match by id and by
            // component id.
            if (!identities.add(item.id()))
                throw new IOException("Duplicate registered map identifier: " + item.id());
            String key = item.kind().equals("saved_fit") ? item.componentId() : item.id();
            if (!representatives.containsKey(key) ||
                    (item.kind().equals("saved_fit") && item.parameter().equals("area")))
                representatives.put(key, item);
        }
        for (Preview item : representatives.values()) selector.addItem(item);
        Preview rms = null;
        boolean hasFits = false;
        // The RMS overview, found by its fixed id, is required because it is the initial
        // selection; `hasFits` controls the hint shown below.
        for (int i = 0; i < selector.getItemCount(); i++) {
            Preview item = selector.getItemAt(i);
            if (item.id().equals("mrsi_sid_rms")) rms = item;
            hasFits |= item.kind().equals("saved_fit");
        }
        if (rms == null) throw new IOException("The default SID RMS overview is missing");
        JPanel selection = new JPanel(new BorderLayout(8, 0));
        JLabel label = new JLabel("Map / component:");
        label.setLabelFor(selector);
        selection.add(label, BorderLayout.WEST);
        selection.add(selector, BorderLayout.CENTER);
        JPanel quantities = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        JLabel parameterLabel = new JLabel("Parameter:");
        parameterLabel.setLabelFor(parameterSelector);
        quantities.add(parameterLabel);
        quantities.add(parameterSelector);
        quantities.add(new JLabel("Metabolic colour map:"));
        quantities.add(colourMap);
        parameterSelector.setToolTipText("Choose a fitted parameter. Matching GlobalModel settings give frequency in ppm and widths in Hz; units and any unavailable conversion are shown for each map. Pattern frequency is a relative ppm shift. Phase remains degrees; fixed/linked values are included.");
        colourMap.setToolTipText("Display-only palette. Inferno is perceptually uniform; rainbow can emphasize apparent bands. The numeric scale and categorical atlas colours stay unchanged.");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.add(centre);
        buttons.add(crosshairs);
        buttons.add(AtlasHelp.button(this, AtlasHelp.Topic.MAPS));
        coordinates.setToolTipText("Map value at the nearest voxel on this tab's grid; the shared MNI target can lie between voxel centres.");
        JPanel controls = new JPanel(new BorderLayout());
        controls.add(buttons, BorderLayout.WEST);
        controls.add(coordinates, BorderLayout.CENTER);
        meaning.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        caption.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        JPanel details = new JPanel(); details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.add(selection); details.add(quantities); details.add(meaning); details.add(caption);
        details.add(controls); details.add(displayConventionPanel());
        details.add(regionPanel());
        details.add(new JLabel("Hover for region names; click to isolate a region; drag to link views. Switching maps retains the position, region selection and colour scale."));
        details.add(navigationStatus);
        JPanel regionalActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        regionalActions.add(exportRegions); regionalActions.add(openRegionCsv);
        regionalActions.add(groupTable); regionalActions.add(regionExportStatus);
        details.add(regionalActions);
        // The dialog receives the registration root's grandparent folder and the most recent CSV,
        // which may be null.
        groupTable.addActionListener(e -> AtlasGroupAnalysisDialog.showFor(
                this, root.getParent().getParent(), regionalCsv));
        // Export is offered only when at least one saved fit carries an area map.
        exportRegions.setEnabled(previews.stream().anyMatch(p ->
                p.kind().equals("saved_fit") && p.parameter().equals("area")));
        exportRegions.setToolTipText("All fitted components; atlas-grid voxel counts, not independent spectra. See Help for the averaging method.");
        openRegionCsv.setEnabled(false);
        exportRegions.addActionListener(e -> exportRegionalAreas());
        openRegionCsv.addActionListener(e -> {
            try { Desktop.getDesktop().open(regionalCsv.getParent().toFile()); }
            catch (Exception failure) { showRegionalExportError(failure); }
        });
        selector.setToolTipText("RMS is the default. Choose any saved core .tfr component, then its parameter. Baseline terms are model components, not metabolites.");
        if (!hasFits) details.add(new JLabel("Select the matching core .tfr before registering to include all fitted components and parameters."));
        error.setForeground(new Color(170, 30, 20)); details.add(error);
        add(details, BorderLayout.NORTH);
        // BoxLayout aligns each child by its X alignment, so every child is set to the left edge
        // to keep the column uniform.
        for (Component child : details.getComponents()) {
            if (child instanceof JComponent component) component.setAlignmentX(LEFT_ALIGNMENT);
        }
        JPanel planes = buildViews();
        JPanel display = new JPanel(new BorderLayout(8, 0)); display.setBackground(BACKGROUND);
        display.add(planes, BorderLayout.CENTER); display.add(legend, BorderLayout.EAST);
        add(display, BorderLayout.CENTER);
        centre.addActionListener(e -> centreOn(selected.centre()));
        centre.setToolTipText("Centre all three cuts on this map's available data, including sparse fitted voxels");
        // The initial selection and parameters are set before the listeners are attached, so no
        // change event fires. Passing `true` copies the RMS centre into the shared position.
        selector.setSelectedItem(rms); updateParameters(rms, null); select(rms, true);
        selector.addActionListener(e -> { if (!updating) changeComponent(); });
        parameterSelector.addActionListener(e -> { if (!updating) changeParameter(); });
        // Rebuild the palette, then repaint the slices and the legend with it; the numeric range
        // is left unchanged.
        colourMap.addActionListener(e -> { applyPalette(); refresh(); legend.repaint(); });
        AtlasUiText.options(selector, false); AtlasUiText.options(parameterSelector, false);
        AtlasUiText.options(colourMap); coordinates.putClientProperty(
                "spectrim.i18n.forceLeftToRight", true);
        AtlasUiText.initialize(this);
    }

    private void exportRegionalAreas() {
        // A second click while the export is running is ignored instead of starting another
        // worker.
        if (regionExport != null && !regionExport.isDone()) return;
        exportRegions.setEnabled(false);
        regionExportStatus.setForeground(Color.DARK_GRAY);
        AtlasUiText.set(regionExportStatus, "Exporting regional Area CSV...");
        regionExportStatus.setToolTipText(null);
        regionExport = new SwingWorker<>() {
            // Runs off the event thread; any exception it throws is delivered through `get()` in
            // `done`.
            @Override protected Path doInBackground() throws Exception {
                return AtlasRegionalStatistics.export(root);
            }
            // Runs on the event thread. `get()` rethrows failures wrapped in an
            // ExecutionException, and the finally block re-enables the button after success,
            // failure or cancellation.
            @Override protected void done() {
                try {
                    if (isCancelled()) { AtlasUiText.set(regionExportStatus, "Cancelled"); return; }
                    regionalCsv = get(); openRegionCsv.setEnabled(true);
                    regionExportStatus.setForeground(new Color(20, 95, 45));
                    AtlasUiText.set(regionExportStatus, "CSV saved: {0}",
                            regionalCsv.getParent().getFileName() + "/" + regionalCsv.getFileName());
                    regionExportStatus.setToolTipText(regionalCsv.toString());
                } catch (Exception ex) { showRegionalExportError(ex); }
                finally { exportRegions.setEnabled(true); }
            }
        };
        regionExport.execute();
    }

    private void showRegionalExportError(Exception exception) {
        // Unwraps one level, so the message shown comes from the worker's own exception rather
        // than from the ExecutionException around it.
        Throwable cause = exception.getCause() == null ? exception : exception.getCause();
        regionExportStatus.setForeground(new Color(170, 30, 20));
        AtlasUiText.set(regionExportStatus, "CSV export failed. See the tooltip for details.");
        regionExportStatus.setToolTipText(cause.getMessage());
    }

    @Override public void removeNotify() {
        // A running export is cancelled with interruption when the panel leaves its hierarchy.
        if (regionExport != null && !regionExport.isDone()) regionExport.cancel(true);
        super.removeNotify();
    }

    private static String text(JsonObject entry, String key, String fallback) {
        return entry.has(key) ? entry.get(key).getAsString() : fallback; }
    /**
     * Rebuilds the parameter combo. For a saved fit it adds one Quantity per distinct parameter of
     * that component, in index order, and selects `requested` if present; otherwise the combo
     * keeps its first item. Any other map gets one disabled placeholder item.
     */
    private void updateParameters(Preview component, String requested) {
        updating = true;
        try {
            parameterSelector.removeAllItems();
            if (component.kind().equals("saved_fit")) {
                HashSet<String> used = new HashSet<>();
                for (Preview item : previews) {
                    if (item.kind().equals("saved_fit") && item.componentId().equals(
                            component.componentId()) && used.add(item.parameter())) {
                        Quantity quantity = new Quantity(item.parameter(),
                                item.parameterLabel() + " (" + item.units() + ")");
                        parameterSelector.addItem(quantity);
                        if (item.parameter().equals(requested)) parameterSelector.setSelectedItem(quantity);
                    }
                }
                parameterSelector.setEnabled(true);
            } else {
                parameterSelector.addItem(new Quantity("signal", component.kind().equals("sid_rms")
                        ? "RMS magnitude" : "Scalar value"));
                parameterSelector.setEnabled(false);
            }
        } finally { updating = false; }
    }
    /**
     * Maps the selected component plus the chosen parameter to its entry. `orElseThrow` raises
     * NoSuchElementException if no entry matches.
     */
    private Preview parameterMap(Preview component) {
        if (!component.kind().equals("saved_fit")) return component;
        Quantity quantity = (Quantity) parameterSelector.getSelectedItem();
        return previews.stream().filter(p -> p.kind().equals("saved_fit") &&
                p.componentId().equals(component.componentId()) &&
                p.parameter().equals(quantity.id())).findFirst().orElseThrow();
    }
    /**
     * Reuses the last fitted parameter, so viewing a width for one component and then switching
     * keeps the width when the new component has one.
     */
    private void changeComponent() {
        Preview component = (Preview) selector.getSelectedItem(); if (component == null) return;
        updateParameters(component, lastFitParameter); changeParameter();
    }
    private void changeParameter() {
        Preview component = (Preview) selector.getSelectedItem(); if (component == null) return;
        // If reading the volume fails, `selected` and `map` stay as they were. The handler shows
        // the message and moves both combos back to the still-displayed entry.
        try { Preview item = parameterMap(component); select(item, false);
            if (item.kind().equals("saved_fit")) lastFitParameter = item.parameter();
        } catch (IOException ex) { AtlasUiText.set(error, "{0}", AtlasUiText.text(ex.getMessage()));
            // The match is by component id, which for maps that are not fits defaults to the map
            // id, so the reverted row is found either way.
            updating = true; try { for (int i=0;i<selector.getItemCount();i++) if (
                    selector.getItemAt(i).componentId().equals(selected.componentId())) selector.setSelectedIndex(i);
            } finally { updating = false; } updateParameters(selected, selected.parameter()); }
    }
    private void applyPalette() {
        ColourMap choice = (ColourMap) colourMap.getSelectedItem();
        for (int i = 0; i < palette.length; i++) {
            if (choice == ColourMap.INFERNO) { palette[i] = inferno[i]; continue; }
            // Inverse rainbow runs t from 1 down to 0. Each channel is a clamped tent, clamp(1.5 -
            // |4t - (3 - channel)|), centred on t = 0.75 for red, 0.5 for green and 0.25 for blue.
            // t = 0 gives 0x000080, t = 0.5 gives 0x80FF80 and t = 1 gives 0x800000.
            double t = (choice == ColourMap.INVERSE_RAINBOW ? 255 - i : i) / 255.0;
            int rgb = 0;
            for (int channel = 0; channel < 3; channel++) {
                double value = Math.max(0, Math.min(1, 1.5 - Math.abs(4 * t - (3 - channel))));
                rgb = rgb << 8 | (int) Math.round(255 * value);
            }
            palette[i] = rgb;
        }
    }
    private void select(Preview item, boolean initial) throws IOException {
        AtlasReviewVolume volume = AtlasReviewVolume.read(root, item.volume(), shape);
        selected = item; map = volume; AtlasUiText.set(meaning, "{0}", AtlasUiText.meaning(item));
        AtlasUiText.set(caption, "{0}", AtlasUiText.caption(item.caption())); AtlasUiText.set(error, "");
        meaning.setToolTipText(item.meaning()); caption.setToolTipText(item.caption());
        // Only the first selection moves the shared position; later map switches keep it. The
        // refresh and the legend repaint run every time.
        if (initial) System.arraycopy(item.centre(), 0, position, 0, 3); refresh(); legend.repaint();
    }
    @Override protected void updateCoordinates() {
        // The value comes from the nearest voxel. It is printed only when the linked location lies
        // in this grid and the value is finite; otherwise "unavailable" is shown.
        float value = map.value(position[0], position[1], position[2]);
        AtlasUiText.set(coordinates, "{0}   |   Value: {1}", coordinateText(),
                linkedLocationInGrid() && Float.isFinite(value) ? mapNumber(value) + " "
                + selected.units() : AtlasUiText.text("unavailable"));
    }
    /**
     * Any non-finite voxel, such as NaN, counts as having no data, which keeps sparse fitted maps
     * from being drawn there.
     */
    @Override protected boolean available(int x, int y, int z) { return Float.isFinite(map.value(x, y, z)); }
    @Override protected String noDataMessage() { return "No map data on this slice"; }
    @Override protected int pixelColour(int axis, int x, int y, int z) {
        // Anatomy is mapped to grey through the fixed background range. A finite map value is
        // blended in with a factor of 0.85, and voxels without a map value show only anatomy.
        int background = rgbGray(gray(reference.value(x, y, z), backgroundMinimum, backgroundMaximum));
        float value = map.value(x, y, z);
        return Float.isFinite(value) ? blend(background, colour(value), 0.85) : background;
    }
    /**
     * Values are scaled linearly into 0..255 and clamped at both ends. With a range of 0 to 10, a
     * value of 2.5 gives 0.25, and round(63.75) = 64 selects `palette[64]`. A flat range always
     * uses index 0.
     */
    private int colour(float value) {
        double range = selected.maximum() - selected.minimum();
        double normalized = range > 0 ? (value - selected.minimum()) / range : 0.0;
        return palette[(int) Math.round(255 * Math.max(0, Math.min(1, normalized)))];
    }
    /**
     * ppm values get six fixed decimals because shifts are small; every other unit uses the shared
     * `number` format.
     */
    private String mapNumber(double value) { return selected.units().equals("ppm")
            ? String.format(Locale.ROOT, "%.6f", value) : number(value); }
    /**
     * Vertical colour bar beside the slices, drawn from the current `selected` range and `palette`
     * on every repaint.
     */
    private final class Legend extends JPanel {
        Legend() { setPreferredSize(new Dimension(95, 200)); setBackground(BACKGROUND); }
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); if (selected == null) return;
            Graphics2D g = (Graphics2D) graphics.create(); int top = 65, height = Math.max(1,getHeight()-115);
            // The top row takes index 255 and the bottom row index 0. With a height of 101, row 50
            // gives 255 - round(127.5) = 127. A flat range paints index 0 throughout.
            for (int y = 0; y < height; y++) { int index = selected.maximum() > selected.minimum()
                    ? 255 - (int) Math.round(y * 255.0 / Math.max(1, height - 1)) : 0;
                g.setColor(new Color(palette[index])); g.drawLine(8, top+y, 25, top+y); }
            // A unit caption is drawn only for ppm and Hz; other units stay in the value readout.
            g.setColor(TEXT); if (selected.units().equals("ppm") || selected.units().equals("Hz"))
                g.drawString(selected.units(), 8, top-12);
            // Five ticks are placed evenly from maximum at the top to minimum at the bottom, each
            // labelled in the same format as the readout.
            for (int tick = 0; tick <= 4; tick++) { int y = top + height * tick / 4;
                double value = selected.maximum() - (selected.maximum() - selected.minimum()) * tick / 4.0;
                g.drawLine(26, y, 30, y); g.drawString(mapNumber(value), 34, y + 4); }
            g.dispose();
        }
    }
}
