/*
 * Opens the anatomical navigation index in a registration folder, checks it, and loads the
 * template, registered-anatomy and coverage volumes on one grid. It then builds the comparison
 * controls and colours each displayed voxel for the chosen mode. The constructor does its work in
 * order: parse and check the metadata, lay out the panel, attach listeners, copy the stored centre
 * into the linked position, and finally call updateMode, which sets the description and redraws.
 * Rendering reads the mode box and opacity slider each time, so any change to them is followed by
 * refresh().
 */
package mbsq.spectrim.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public final class AtlasAnatomyReviewPanel extends AtlasLinkedReviewPanel {
    /**
     * Comparison modes offered in the combo box; toString returns the label, so the box shows
     * readable text instead of constant names.
     */
    enum Mode {
        OVERLAY("Registered anatomy over MNI"), CONTOURS("MNI contours on registered anatomy"),
        CHECKERBOARD("Anatomy / MNI checkerboard"), COVERAGE("Acquired anatomy coverage");
        private final String label;
        Mode(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    private final AtlasReviewVolume reference;
    private final AtlasReviewVolume anatomy;
    private final AtlasReviewVolume coverage;
    /**
     * Display window as {low, high} with high strictly above low, enforced by range().
     */
    private final double[] referenceRange;
    private final double[] anatomyRange;
    /**
     * Template intensity contour levels {lower, upper}; equal values are accepted.
     */
    private final double[] levels;
    /**
     * Minimum coverage value, in (0, 1], for a voxel to count as acquired anatomy.
     */
    private final double threshold;
    /**
     * Voxel indices of the stored centre, each checked to lie inside shape.
     */
    private final int[] centrePosition;

    private final JComboBox<Mode> mode = new JComboBox<>(Mode.values());
    private final JSlider opacity = new JSlider(0, 100, 50);
    private final JButton centre = new JButton("Centre on acquired anatomy");
    private final JLabel coordinates = new JLabel();
    private final JLabel description = new JLabel();
    private final JLabel opacityValue = new JLabel("50%");

    public AtlasAnatomyReviewPanel(Path registrationFolder) throws IOException {
        super(registrationFolder);
        final String contrast;
        try {
            JsonObject index = new JsonParser().parse(Files.readString(
                root.resolve("anatomy-navigation.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only version 1 of the index is accepted; any other value asks the user to reopen the
            // results so the index can be rebuilt.
            if (index.get("version").getAsInt() != 1) throw new IOException("Reopen these results to prepare anatomical navigation.");
            // Runs before the reads below, which pass shape, and before the centre bounds check,
            // which also uses it.
            geometry(index);
            reference = AtlasReviewVolume.read(root, index.get("reference").getAsString(), shape);
            anatomy = AtlasReviewVolume.read(root, index.get("registeredAnatomy").getAsString(), shape);
            coverage = AtlasReviewVolume.read(root, index.get("coverage").getAsString(), shape);
            referenceRange = range(index, "referenceRange");
            anatomyRange = range(index, "anatomyRange");
            JsonArray contours = index.getAsJsonArray("contourLevels");
            if (contours.size() != 2) throw new IOException("Invalid anatomical contour levels");
            levels = new double[] {contours.get(0).getAsDouble(), contours.get(1).getAsDouble()};
            // NaN, infinite or reversed levels are rejected; {300, 300} passes, {300, 200} fails.
            if (!Double.isFinite(levels[0]) || !Double.isFinite(levels[1]) || levels[1] < levels[0]) {
                throw new IOException("Invalid anatomical contour levels");
            }
            threshold = index.get("coverageThreshold").getAsDouble();
            if (!Double.isFinite(threshold) || threshold <= 0 || threshold > 1) {
                throw new IOException("Invalid acquired coverage threshold");
            }
            JsonArray point = index.getAsJsonArray("centre");
            if (point.size() != 3) throw new IOException("Invalid anatomical centre");
            centrePosition = new int[3];
            for (int a = 0; a < 3; a++) {
                centrePosition[a] = point.get(a).getAsInt();
                // Each index must satisfy 0 <= value < shape[a]; with shape[0] = 193, an x of 193
                // is rejected.
                if (centrePosition[a] < 0 || centrePosition[a] >= shape[a]) {
                    throw new IOException("Anatomical centre outside grid");
                }
            }
            contrast = index.get("contrast").getAsString();
        } catch (RuntimeException ex) {
            // Gson throws unchecked exceptions for missing keys or wrong types; wrapping them
            // gives callers a single IOException. IOExceptions raised inside the try are not
            // RuntimeExceptions, so they pass through with their own messages.
            throw new IOException("Invalid anatomical navigation metadata", ex);
        }

        JPanel modes = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        modes.add(new JLabel("Comparison:"));
        modes.add(mode);
        modes.add(new JLabel("Anatomy overlay:"));
        opacity.setPreferredSize(new Dimension(180, 24));
        modes.add(opacity);
        modes.add(opacityValue);
        opacity.setToolTipText("0% shows the MNI template; 100% shows registered anatomy in warm colour. Applies to overlay mode.");
        JPanel controls = new JPanel(new BorderLayout(8, 0));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.add(centre);
        buttons.add(crosshairs);
        buttons.add(AtlasHelp.button(this, AtlasHelp.Topic.ANATOMY));
        controls.add(buttons, BorderLayout.WEST);
        controls.add(coordinates, BorderLayout.CENTER);

        JPanel details = new JPanel();
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.add(new JLabel(AtlasUiText.format(
            "Registered %s versus MNI152NLin2009cAsym | %.1f x %.1f x %.1f mm | visual alignment review",
            contrast, spacing[0], spacing[1], spacing[2])));
        details.add(modes);
        details.add(description);
        details.add(controls);
        details.add(displayConventionPanel());
        details.add(regionPanel());
        details.add(new JLabel(
            "Hover for region names; click a region to isolate it; drag to link views. "
              + "Sliders or mouse wheel browse MNI slices."));
        details.add(navigationStatus);
        details.add(new JLabel(
            "Hatched regions: MNI template only, outside acquired anatomy coverage. "
              + "Alignment cannot be assessed there."));
        // BoxLayout along Y aligns children by alignmentX, so every child is given the same value;
        // otherwise mixed alignments would shift rows sideways.
        for (Component child : details.getComponents()) {
            if (child instanceof JComponent component) component.setAlignmentX(LEFT_ALIGNMENT);
        }
        add(details, BorderLayout.NORTH);
        add(buildViews(), BorderLayout.CENTER);

        centre.addActionListener(e -> centreOn(centrePosition));
        mode.addActionListener(e -> updateMode());
        opacity.addChangeListener(e -> {
            opacityValue.setText(opacity.getValue() + "%");
            refresh();
        });
        // Done before updateMode so that the first redraw already shows the stored centre.
        System.arraycopy(centrePosition, 0, position, 0, 3);
        updateMode();
        AtlasUiText.options(mode);
        coordinates.putClientProperty("spectrim.i18n.forceLeftToRight", Boolean.TRUE);
        AtlasUiText.initialize(this);
    }

    private static double[] range(JsonObject index, String key) throws IOException {
        JsonArray values = index.getAsJsonArray(key);
        // Both display ranges go through here; unlike the contour levels, equal bounds are
        // rejected because high must exceed low.
        if (values.size() != 2) throw new IOException("Invalid anatomical display range");
        double low = values.get(0).getAsDouble();
        double high = values.get(1).getAsDouble();
        if (!Double.isFinite(low) || !Double.isFinite(high) || high <= low) {
            throw new IOException("Invalid anatomical display range");
        }
        return new double[] {low, high};
    }

    private void updateMode() {
        Mode selected = (Mode) mode.getSelectedItem();
        // Only the OVERLAY branch of pixelColour reads the slider, so the slider and its
        // percentage are disabled in every other mode.
        opacity.setEnabled(selected == Mode.OVERLAY);
        opacityValue.setEnabled(selected == Mode.OVERLAY);
        AtlasUiText.set(description, switch (selected) {
            case OVERLAY -> "Registered anatomy in warm colour over the grayscale MNI template; adjust overlay to compare boundaries.";
            case CONTOURS -> "Cyan and orange MNI intensity contours over registered anatomy; inspect ventricles, cortex and brain boundaries.";
            case CHECKERBOARD -> "Alternating registered anatomy and MNI template in 12 mm squares; inspect continuity across square boundaries.";
            case COVERAGE -> "Green marks fully covered acquired anatomy on the MNI template. Coverage is not a brain or registration-quality mask.";
        });
        // The description text changes here, and the image is redrawn because every pixel colour
        // depends on the mode.
        refresh();
    }

    @Override protected void updateCoordinates() {
        // The grid test comes first, so available() only runs for a position inside the grid;
        // inside it, the status shows whether the voxel is acquired anatomy or outside coverage.
        AtlasUiText.set(coordinates, "{0}   |   {1}", coordinateText(),
            AtlasUiText.text(!linkedLocationInGrid() ? "Outside anatomy grid"
                : available(position[0], position[1], position[2]) ? "Acquired anatomy"
                : "Outside acquired coverage"));
    }

    @Override protected boolean available(int x, int y, int z) {
        // NaN coverage fails isFinite and is treated as uncovered; with threshold 0.5, a support
        // of 0.49 gives false.
        float support = coverage.value(x, y, z);
        return Float.isFinite(support) && support >= threshold && Float.isFinite(anatomy.value(x, y, z));
    }

    @Override protected String noDataMessage() { return "No acquired anatomy on this slice"; }

    @Override protected int pixelColour(int axis, int x, int y, int z) {
        int background = gray(reference.value(x, y, z), referenceRange[0], referenceRange[1]);
        // Uncovered voxels are drawn the same way in every mode; u and v are the two in-plane
        // coordinates, namely (y, z) for axis 0, (x, z) for axis 1 and (x, y) for axis 2.
        if (!available(x, y, z)) {
            // Dimmed template with diagonal hatching outside acquired coverage
            int u = axis == 0 ? y : x;
            int v = axis == 2 ? y : z;
            // The template is dimmed to 65% and brightened by 28 wherever u + v is a multiple of
            // 8, which draws diagonal lines. A background of 200 gives 130, or 158 on a line; min
            // keeps the result at or below 255.
            return rgbGray(Math.min(255, (int) (background * 0.65)
                + ((u + v) % 8 == 0 ? 28 : 0)));
        }
        int subject = gray(anatomy.value(x, y, z), anatomyRange[0], anatomyRange[1]);
        return switch ((Mode) mode.getSelectedItem()) {
            // The warm tint puts the subject value in red, 65% of it in green and 25% in blue, so
            // 200 gives (200, 130, 50). The slider value 50 becomes a weight of 0.5.
            case OVERLAY -> blend(rgbGray(background),
                (subject << 16) | (((int) (subject * 0.65)) << 8)
                    | ((int) (subject * 0.25)), opacity.getValue() / 100.0);
            // The upper level is tested first, so a voxel lying on both boundaries is drawn
            // orange.
            case CONTOURS -> contour(axis, x, y, z, levels[1]) ? 0xFFA500
                : contour(axis, x, y, z, levels[0]) ? 0x00FFFF : rgbGray(subject);
            case CHECKERBOARD -> {
                int h = HORIZONTAL[axis];
                int v = VERTICAL[axis];
                int u = h == 0 ? x : h == 1 ? y : z;
                int w = v == 0 ? x : v == 1 ? y : z;
                // Each in-plane index is converted to millimetres and divided into 12 mm squares,
                // and the parity of the summed square indices picks the source. With 1 mm spacing,
                // voxels 0 to 11 fall in square 0 and 12 to 23 in square 1. Because + binds
                // tighter than &, the parity is taken of the sum.
                boolean showAnatomy = ((int) (u * spacing[h] / 12.0)
                    + (int) (w * spacing[v] / 12.0) & 1) == 0;
                yield rgbGray(showAnatomy ? subject : background);
            }
            // A fixed green is blended at 0.4 over the template; in this mode only covered voxels
            // reach this line.
            case COVERAGE -> blend(rgbGray(background), 0x28DC64, 0.4);
        };
    }

    private boolean contour(int axis, int x, int y, int z, double level) {
        // Contours follow the template intensities, not the registered anatomy.
        float value = reference.value(x, y, z);
        // A voxel lies on the contour only if it is at or above the level and at least one
        // in-plane neighbour is below it. At level 300, a value of 320 next to 280 qualifies.
        if (!Float.isFinite(value) || value < level) return false;
        for (int plane = 0; plane < 2; plane++) {
            // Only the two in-plane axes are checked, so the contour is traced within the slice
            // and does not depend on the slices on either side.
            int a = plane == 0 ? HORIZONTAL[axis] : VERTICAL[axis];
            int coordinate = a == 0 ? x : a == 1 ? y : z;
            for (int direction = -1; direction <= 1; direction += 2) {
                // At the grid edge the missing neighbour is skipped; non-finite neighbours are
                // ignored by the test below.
                if (coordinate + direction < 0 || coordinate + direction >= shape[a]) continue;
                float neighbour = reference.value(x + (a == 0 ? direction : 0),
                    y + (a == 1 ? direction : 0), z + (a == 2 ? direction : 0));
                if (Float.isFinite(neighbour) && neighbour < level) return true;
            }
        }
        return false;
    }
}
