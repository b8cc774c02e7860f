/*
 * Builds a Swing review panel that shows sagittal, coronal and axial slices of an axis-aligned MNI
 * grid, with one crosshair and a translucent atlas-label overlay. Subclasses supply voxel colours,
 * data availability, the no-data message and coordinate text; geometry fills the grid arrays that
 * buildViews uses to size its sliders, and refresh renders the views that buildViews creates.
 * Sliders, mouse drags, clicks and the wheel write integer voxel positions, and navigationChanged
 * turns them into millimetre coordinates. Two panels joined by linkPositions share one
 * PositionLink that holds a single RAS point, and each panel rounds that point to its own nearest
 * voxel. Region options, transparency, the isolated region and the display convention are copied
 * to every linked panel, and guard flags stop the listener calls that the setters fire from
 * looping back.
 */
package mbsq.spectrim.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Three RAS-aligned slices sharing one selected MNI crosshair. */
abstract class AtlasLinkedReviewPanel extends JPanel {
  /** Where patient right is placed on screen in the coronal and axial views. */
enum DisplayConvention {
     /**
      * SliceView.mirrored flips the coronal and axial views only for this value; it is the first
      * combo entry, so a fresh combo box selects it.
      */
     RADIOLOGICAL("Radiological (patient R on screen left)"),
     NEUROLOGICAL("Neurological (patient R on screen right)");

     private final String label;

     DisplayConvention(String label) {
       this.label = label;
     }

     /**
      * The combo box's default renderer shows toString, so this label is the visible item text.
      */
     @Override
     public String toString() {
       return label;
     }
   }

  protected static final Color BACKGROUND = new Color(23,27,34), TEXT = new Color(235,238,243), CROSSHAIR = new Color(70,225,235);
  /**
   * Indexed by the slice's fixed axis: 0 is x (sagittal), 1 is y (coronal), 2 is z (axial).
   */
  protected static final String[] NAMES = {"Sagittal", "Coronal", "Axial"}, COORDINATES = {"x", "y", "z"};
  /**
   * For each fixed axis, the grid axes drawn across and up the screen: sagittal shows y across and
   * z up, coronal shows x and z, and axial shows x and y.
   */
  protected static final int[] HORIZONTAL = {1,0,0}, VERTICAL = {2,2,1};
  /**
   * updateRegion compares the slider with this value to decide whether Show all regions has
   * anything to restore.
   */
  protected static final int DEFAULT_REGION_TRANSPARENCY = 78;
  protected final Path root;
  /**
   * position holds the current voxel index per RAS axis, and every writer in this class clamps it
   * to 0..shape-1.
   */
  protected final int[] shape = new int[3], position = new int[3];
  /**
   * Filled from the affine so that physical(a) = origin[a] + spacing[a] * index.
   */
  protected final double[] origin = new double[3], spacing = new double[3];
  protected final javax.swing.JCheckBox crosshairs = new javax.swing.JCheckBox("Show crosshairs", true);
  protected final javax.swing.JComboBox<DisplayConvention> displayConvention
      = new javax.swing.JComboBox<>(DisplayConvention.values());
  protected final JSlider[] sliders = new JSlider[3];
  protected final SliceView[] views = new SliceView[3];
  protected final JLabel navigationStatus = new JLabel(
      "Slice headings show the displayed grid centres.");
  protected final JLabel regionName = new JLabel(), regionTissue = new JLabel();
  protected final javax.swing.JCheckBox highlightRegion = new javax.swing.JCheckBox("Colour regions", true),
      regionBoundaries = new javax.swing.JCheckBox("Show region boundaries", true);
  protected final javax.swing.JComboBox<AtlasRegionLookup.Layer> regionLayer
      = new javax.swing.JComboBox<>(AtlasRegionLookup.Layer.values());
  protected final JButton showAllRegions = new JButton("Show all regions");
  protected final JSlider regionTransparency = new JSlider(0, 100, DEFAULT_REGION_TRANSPARENCY);
  private final JLabel regionTransparencyValue = new JLabel(DEFAULT_REGION_TRANSPARENCY + "%");
  private final JButton reloadRegions = new JButton("Reload atlas labels");
  private final JLabel regionStatus = new JLabel();
  private final javax.swing.border.TitledBorder regionBorder
      = javax.swing.BorderFactory.createTitledBorder("Atlas region at linked crosshair");
  /**
   * Starts as an unavailable lookup, so the label text and controls show the unavailable state
   * until setRegionLookup replaces it.
   */
  private AtlasRegionLookup regions = AtlasRegionLookup.unavailable("Region atlas not loaded");
  /**
   * Null means all regions are shown; otherwise only this selection is drawn in every linked
   * panel.
   */
  private AtlasRegionLookup.Selection isolatedRegion;
  /**
   * standaloneTarget keeps the exact RAS point of an unlinked panel after a region click and stays
   * null until then; the three flags suppress listener re-entry while this code sets controls
   * itself.
   */
  private double[] standaloneTarget; private boolean updatingRegionOptions, updatingDisplayConvention,
      linking; private PositionLink positionLink;


  /**
   * The BorderLayout is created here but left empty, so subclasses add the views, region panel and
   * status components.
   */
  AtlasLinkedReviewPanel(Path folder) {
    super(new BorderLayout(0,5)); root = folder.toAbsolutePath().normalize();
    String explanation = "Template labels at the MNI crosshair, including locations without subject data. An MRSI voxel may span several regions; this is not a whole-voxel assignment or regional statistic.";
    regionName.setToolTipText(explanation); regionTissue.setToolTipText(explanation);
    regionName.setFont(regionName.getFont().deriveFont(Font.BOLD, 14f)); regionTissue.setFont(regionTissue.getFont().deriveFont(Font.BOLD, 14f)); regionBorder.setTitleFont(regionName.getFont()); regionBorder.setTitleColor(new Color(25, 65, 85));
    highlightRegion.setToolTipText("Show translucent atlas colours without changing numeric map values. Hover for a name; click to isolate a region.");
    regionBoundaries.setToolTipText("Outline visible atlas labels in their region colours; these are not MNI intensity contours.");
    regionLayer.setToolTipText("Automatic shows cortex where labelled, otherwise subcortical/tissue labels. Changing the layer restores all regions.");
    showAllRegions.setToolTipText("Restore all regions, 78% transparency, boundaries and the Automatic layer in both tabs. The crosshair does not move.");
    regionTransparency.setToolTipText("Atlas region fill transparency: 0% opaque, 100% transparent. Linked between tabs; contours are controlled separately.");
    regionTransparency.getAccessibleContext().setAccessibleName(AtlasUiText.text("Atlas region fill transparency (%)"));
    regionTransparency.setPreferredSize(new java.awt.Dimension(180, 24)); regionTransparency.setOpaque(false);
    regionTransparencyValue.setPreferredSize(new java.awt.Dimension(38, 24));
    regionTransparency.addChangeListener(e -> regionTransparencyChanged());
    highlightRegion.addActionListener(e -> regionOptionsChanged(false));
    // The layer combo passes true, so a layer change drops the isolated region in every linked
    // panel.
    regionBoundaries.addActionListener(e -> regionOptionsChanged(false)); regionLayer.addActionListener(e -> regionOptionsChanged(true));
    showAllRegions.addActionListener(e -> restoreRegionOverview()); reloadRegions.addActionListener(e -> reloadRegionLookup());
    // The crosshair is drawn in paintComponent rather than into the raster, so a repaint is
    // enough.
    crosshairs.addActionListener(e -> { for (SliceView view : views) if (view != null) view.repaint(); });
    displayConvention.setToolTipText(
        "Radiological is the default: patient right on screen left. Neurological shows patient right on screen right. Linked between tabs; MNI coordinates and saved data do not change.");
    displayConvention.getAccessibleContext().setAccessibleName(AtlasUiText.text("Atlas display convention"));
    // Pushes the choice to every linked panel, this one included; applyDisplayConvention raises
    // the guard because setSelectedItem fires this listener again.
    displayConvention.addActionListener(e -> {
      if (!updatingDisplayConvention)
        for (AtlasLinkedReviewPanel panel : linkedPanels())
          panel.applyDisplayConvention((DisplayConvention) displayConvention.getSelectedItem());
    });
    AtlasUiText.options(displayConvention); AtlasUiText.options(regionLayer);
  }

  /**
   * Builds the convention row; setLabelFor ties the label to the combo box for accessibility.
   */
  protected final javax.swing.JPanel displayConventionPanel() {
    javax.swing.JPanel panel = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
    JLabel label = new JLabel("Display convention:");
    label.setLabelFor(displayConvention);
    panel.add(label);
    panel.add(displayConvention);
    panel.add(new JLabel(
        "Linked between tabs; MNI coordinates unchanged."));
    return panel;
  }

  /**
   * The try/finally clears the guard even if a listener throws. Only a repaint follows, because
   * mirroring is applied at paint time and the rasters stay unmirrored.
   */
  private void applyDisplayConvention(DisplayConvention convention) {
    updatingDisplayConvention = true;
    try {
      displayConvention.setSelectedItem(convention);
    } finally {
      updatingDisplayConvention = false;
    }
    for (SliceView view : views) if (view != null) view.repaint();
  }

  /**
   * Puts the region names at the top, the option and transparency rows in the middle, and the
   * status line at the bottom, all inside the titled border that updateRegion retitles.
   */
  protected final javax.swing.JPanel regionPanel() {
    javax.swing.JPanel panel = new javax.swing.JPanel(new BorderLayout(0, 3));
    panel.setBorder(regionBorder);
    panel.setBackground(new java.awt.Color(247, 250, 236));
    javax.swing.JPanel names = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 0, 3));
    names.setOpaque(false); names.add(regionName); names.add(regionTissue);
    panel.add(names, BorderLayout.NORTH);
    javax.swing.JPanel controls = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
    controls.setOpaque(false); highlightRegion.setOpaque(false); regionBoundaries.setOpaque(false);
    controls.add(highlightRegion); controls.add(regionBoundaries);
    controls.add(new JLabel("Label:")); controls.add(regionLayer);
    controls.add(showAllRegions); controls.add(reloadRegions);
    javax.swing.JPanel transparency = new javax.swing.JPanel(
        new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
    transparency.setOpaque(false);
    transparency.add(new JLabel("Region transparency:"));
    transparency.add(regionTransparency);
    transparency.add(regionTransparencyValue);
    transparency.add(new JLabel("0% opaque; 100% transparent (contours unchanged)"));
    javax.swing.JPanel settings = new javax.swing.JPanel();
    settings.setOpaque(false);
    settings.setLayout(new javax.swing.BoxLayout(settings, javax.swing.BoxLayout.Y_AXIS));
    controls.setAlignmentX(Component.LEFT_ALIGNMENT);
    transparency.setAlignmentX(Component.LEFT_ALIGNMENT);
    settings.add(controls); settings.add(transparency); panel.add(settings, BorderLayout.CENTER);
    panel.add(regionStatus, BorderLayout.SOUTH);
    return panel;
  }

  /** Reads the view grid; accepts only axis-aligned RAS voxel-to-world affines. */
  protected final void geometry(JsonObject navigation) throws IOException {
    // Only this one named voxel layout is accepted; anything else is rejected before the grid
    // fields are touched.
    if (!navigation.get("format").getAsString().equals("float32-le-x-fastest-gzip"))
      throw new IOException("Unsupported atlas view format");
    // The affine must be a 4x4 matrix given as four rows of four numbers.
    JsonArray dimensions = navigation.getAsJsonArray("shape"), affine = navigation.getAsJsonArray("voxelToRAS");
    if (dimensions.size() != 3 || affine.size() != 4)
      throw new IOException("Invalid MNI view geometry");
    // The fields are written axis by axis, so a throw on a later axis leaves the values already
    // read for earlier axes in place.
    for (int axis = 0; axis < 3; axis++) {
      shape[axis] = dimensions.get(axis).getAsInt();
      if (shape[axis] < 1) throw new IOException("Empty MNI view grid");
      JsonArray row = affine.get(axis).getAsJsonArray();
      if (row.size() != 4) throw new IOException("Invalid MNI affine");
      // The diagonal entry is the spacing and the last column is the origin: a row [2, 0, 0, -90]
      // gives spacing 2 mm and origin -90 mm. A positive spacing means the index grows towards R,
      // A and S.
      origin[axis] = row.get(3).getAsDouble(); spacing[axis] = row.get(axis).getAsDouble();
      if (!Double.isFinite(origin[axis]) || !Double.isFinite(spacing[axis]) || spacing[axis] <= 0)
        throw new IOException("Invalid MNI coordinates");
      // Off-diagonal terms up to 1e-5 in magnitude are tolerated as rounding noise; any larger
      // term means the grid is rotated or sheared, and it is rejected.
      for (int col = 0; col < 3; col++)
        if (col != axis && (!Double.isFinite(row.get(col).getAsDouble())
            || Math.abs(row.get(col).getAsDouble()) > 1e-5))
          throw new IOException("Atlas view must use an axis-aligned RAS grid");
    }
    // The bottom row must be exactly 0 0 0 1, so the matrix has no projective part.
    JsonArray last = affine.get(3).getAsJsonArray();
    if (last.size() != 4) throw new IOException("Invalid MNI affine");
    for (int i = 0; i < 4; i++)
      if (last.get(i).getAsDouble() != (i == 3 ? 1 : 0))
        throw new IOException("Invalid MNI affine");
  }

  /**
   * Creates one column per axis, each holding a SliceView above a slider that runs 0..shape-1 for
   * that axis.
   */
  protected final JPanel buildViews() {
    JPanel planes = new JPanel(new GridLayout(1,3,8,0));
    planes.setBackground(BACKGROUND);
    for (int axis = 0; axis < 3; axis++) {
      final int plane = axis;
      sliders[plane] = new JSlider(0, shape[plane] - 1);
      sliders[plane].setToolTipText(AtlasUiText.text(
          "{0} MNI slice; arrow keys step one atlas voxel", NAMES[plane]));
      sliders[plane].getAccessibleContext().setAccessibleName(AtlasUiText.text(
          "{0} MNI slice", NAMES[plane]));
      views[plane] = new SliceView(plane);
      JPanel column = new JPanel(new BorderLayout(0,5)); column.setBackground(BACKGROUND);
      column.add(views[plane], BorderLayout.CENTER); column.add(sliders[plane], BorderLayout.SOUTH);
      planes.add(column);
      // refresh raises linking while it sets slider values, so that programmatic setValue calls do
      // not count as user navigation and re-enter navigationChanged.
      sliders[plane].addChangeListener(e -> { if (!linking) { position[plane] = sliders[plane].getValue(); navigationChanged(plane); } });
    }
    return planes;
  }

  /**
   * Does not null-check views, so buildViews must have run first. The order is to sync the
   * sliders, set the link status, update the coordinate and region text, then render every view.
   */
  protected final void refresh() {
    linking = true;
    for (int a = 0; a < 3; a++) sliders[a].setValue(position[a]);
    linking = false;
    if (positionLink != null)
      AtlasUiText.set(navigationStatus, linkedLocationInGrid()
          ? "Tabs share the MNI location; each grid displays its nearest voxel. Slice headings show actual slice centres."
          : "Linked MNI location is outside this tab's grid; showing the nearest boundary slices.");
    updateCoordinates(); updateRegion();
    for (SliceView view : views) view.render();
  }

  /**
   * The same lookup instance goes to every linked panel, and each one then rebuilds only its
   * overlays.
   */
  final void setRegionLookup(AtlasRegionLookup lookup) {
    Objects.requireNonNull(lookup);
    for (AtlasLinkedReviewPanel panel : linkedPanels()) {
      panel.regions = lookup;
      panel.refreshRegionViews();
    }
  }

  /**
   * Broadcast loops use this list, so unlinked panels update only themselves and linked panels
   * update both members, the caller included.
   */
  private AtlasLinkedReviewPanel[] linkedPanels() {
    return positionLink == null ? new AtlasLinkedReviewPanel[] {this} : positionLink.panels;
  }

  /**
   * Recomputes only the region text and overlays; the voxel rasters are kept.
   */
  private void refreshRegionViews() {
    updateRegion();
    for (SliceView view : views) if (view != null) view.renderRegion();
    revalidate(); repaint();
  }

  /**
   * The lookup uses the exact linked point, so a point outside this tab's grid can still be named.
   */
  private void updateRegion() {
    AtlasRegionLookup.Region region = regions.at(linkedPhysicalPosition());
    AtlasUiText.set(regionName,
        "{0} cortical region: {1}",
        regions.available() ? regions.title : AtlasUiText.text(regions.title),
        AtlasUiText.regionState(region.cortical()));
    AtlasUiText.set(regionTissue,
        "Subcortical / tissue region: {0}",
        AtlasUiText.regionState(region.subcortical()));
    regionBorder.setTitle(AtlasUiText.text(
        "Atlas region at linked crosshair - {0}",
        regions.available() ? regions.title : AtlasUiText.text("unavailable")));
    highlightRegion.setEnabled(regions.available());
    regionBoundaries.setEnabled(regions.available()); regionLayer.setEnabled(regions.available());
    regionTransparency.setEnabled(regions.available() && highlightRegion.isSelected());
    regionTransparencyValue.setEnabled(regionTransparency.isEnabled());
    // Enabled only when some setting differs from the values that restoreRegionOverview applies.
    showAllRegions.setEnabled(regions.available() && (isolatedRegion != null
        || !highlightRegion.isSelected() || !regionBoundaries.isSelected()
        || regionLayer.getSelectedItem() != AtlasRegionLookup.Layer.AUTOMATIC
        || regionTransparency.getValue() != DEFAULT_REGION_TRANSPARENCY));
    regionStatus.setForeground(regions.available() ? new Color(20, 95, 45) : new Color(160, 35, 25));
    // Messages in priority order: labels unavailable, then fill and outlines both hidden, then all
    // regions shown, then the isolated region's name.
    AtlasUiText.set(regionStatus, "{0}", !regions.available()
        ? AtlasUiText.text(
            "Atlas labels unavailable. Press Reload atlas labels to retry; image review remains available.")
        : !regionFillVisible() && !regionBoundaries.isSelected()
            ? AtlasUiText.text(
                "Atlas colours and boundaries are hidden. Lower transparency or enable a display option to hover over or select a region.")
        : isolatedRegion == null
        ? AtlasUiText.text(
            "All atlas regions: hover for an anatomical name; click a coloured region or contour to show only that region.")
        : AtlasUiText.text("Only {0} is shown. Show all regions restores the other labels; the selection stays fixed while browsing.",
            isolatedRegion.name()));
  }

  /**
   * Returns early when the change came from applyRegionOptions. Otherwise it reads this panel's
   * controls and copies them to every linked panel.
   */
  private void regionOptionsChanged(boolean layerChanged) {
    if (updatingRegionOptions) return;
    boolean highlight = highlightRegion.isSelected(), outlines = regionBoundaries.isSelected();
    Object layer = regionLayer.getSelectedItem();
    for (AtlasLinkedReviewPanel panel : linkedPanels())
      panel.applyRegionOptions(highlight, outlines, layer, layerChanged ? null : isolatedRegion,
          regionTransparency.getValue());
  }

  /**
   * The combo and slider setters fire the constructor's listeners; the flag makes those return
   * early so the options are not broadcast again.
   */
  private void applyRegionOptions(boolean highlight, boolean outlines, Object layer,
      AtlasRegionLookup.Selection isolated, int transparency) {
    updatingRegionOptions = true;
    try {
      highlightRegion.setSelected(highlight); regionBoundaries.setSelected(outlines);
      regionLayer.setSelectedItem(layer); isolatedRegion = isolated;
      regionTransparency.setValue(transparency);
      regionTransparencyValue.setText(transparency + "%");
    } finally {
      updatingRegionOptions = false;
    }
    refreshRegionViews();
  }

  /**
   * At 100% transparent, no atlas fill is painted. Its hit-testing follows the
   * same rule so hidden colour cannot still be hovered or selected.
   */
  private boolean regionFillVisible() {
    // Fill switched off and a value of 100 both count as invisible; at 99 the fill still paints at
    // alpha (100 - 99) / 100 = 0.01.
    return highlightRegion.isSelected() && regionTransparency.getValue() < 100;
  }

  /**
   * Lighter than applyRegionOptions: alpha is applied at paint time, so overlays are only
   * repainted, not recomputed. The default 78 paints at alpha 0.22.
   */
  private void regionTransparencyChanged() {
    if (updatingRegionOptions) return;
    int value = regionTransparency.getValue();
    for (AtlasLinkedReviewPanel panel : linkedPanels()) {
      panel.updatingRegionOptions = true;
      try {
        panel.regionTransparency.setValue(value);
        panel.regionTransparencyValue.setText(value + "%");
      } finally {
        panel.updatingRegionOptions = false;
      }
      panel.updateRegion();
      for (SliceView view : panel.views) if (view != null) view.repaint();
      panel.repaint();
    }
  }

  /**
   * The isolated region is global to the link, so each panel recomputes its overlays to show only
   * that region.
   */
  private void isolateRegion(AtlasRegionLookup.Selection region) {
    for (AtlasLinkedReviewPanel panel : linkedPanels()) {
      panel.isolatedRegion = region;
      panel.refreshRegionViews();
    }
  }

  /**
   * Resets the same five settings that the Show all regions check compares; the crosshair position
   * is not touched.
   */
  private void restoreRegionOverview() {
    for (AtlasLinkedReviewPanel panel : linkedPanels())
      panel.applyRegionOptions(true, true, AtlasRegionLookup.Layer.AUTOMATIC, null,
          DEFAULT_REGION_TRANSPARENCY);
  }

  /** Reloads the atlas labels in the background for all linked panels. */
  private void reloadRegionLookup() {
    for (AtlasLinkedReviewPanel panel : linkedPanels()) {
      panel.reloadRegions.setEnabled(false);
      AtlasUiText.set(panel.regionStatus, "Loading atlas labels...");
    }
    new SwingWorker<AtlasRegionLookup, Void>() {
      @Override protected AtlasRegionLookup doInBackground() throws Exception {
        return MniAtlasRegistration.loadRegionAtlas().forRun(root);
      }

      @Override protected void done() {
        try {
          setRegionLookup(get());
        } catch (Exception ex) {
          setRegionLookup(AtlasRegionLookup.unavailable(
              "Could not load labels; reopen or reload to retry"));
        } finally {
          // linkedPanels is read again here, when the load finishes.
          for (AtlasLinkedReviewPanel panel : linkedPanels()) panel.reloadRegions.setEnabled(true);
        }
      }
    }.execute();
  }

  /** Links two panels of the same atlas run so they share one MNI coordinate. */
  static void linkPositions(AtlasLinkedReviewPanel anchor, AtlasLinkedReviewPanel peer) {
    // Requires two distinct, unlinked panels whose roots are equal after normalisation.
    if (anchor == peer || anchor.positionLink != null || peer.positionLink != null || !anchor.root.equals(peer.root))
      throw new IllegalArgumentException("Link two unlinked panels from the same atlas run");
    // The shared point starts at the anchor's exact position: its stored target, or else its
    // current voxel centre.
    PositionLink shared = new PositionLink(anchor, peer);
    anchor.positionLink = shared; peer.positionLink = shared;
    // The peer takes the anchor's convention and region options so that both tabs start out
    // matching; then both panels snap to the shared point.
    peer.applyDisplayConvention(
        (DisplayConvention) anchor.displayConvention.getSelectedItem());
    peer.applyRegionOptions(anchor.highlightRegion.isSelected(), anchor.regionBoundaries.isSelected(),
        anchor.regionLayer.getSelectedItem(), anchor.isolatedRegion,
        anchor.regionTransparency.getValue());
    shared.refreshPanels();
  }

  private static final class PositionLink {
    final AtlasLinkedReviewPanel[] panels;
    /**
     * The exact shared RAS point in millimetres. It is changed in place by navigationChanged and
     * moveToPhysical, and readers get clones.
     */
    final double[] ras;

    PositionLink(AtlasLinkedReviewPanel anchor, AtlasLinkedReviewPanel peer) {
      panels = new AtlasLinkedReviewPanel[] {anchor, peer};
      ras = anchor.linkedPhysicalPosition();
    }

    void refreshPanels() {
      for (AtlasLinkedReviewPanel panel : panels) {
        for (int a = 0; a < 3; a++)
          panel.position[a] = (int) Math.max(0, Math.min(panel.shape[a] - 1,
              Math.round((ras[a] - panel.origin[a]) / panel.spacing[a])));
        panel.refresh();
      }
    }
  }

  /**
   * Only the axes that moved are rewritten from voxel centres; the other axes keep their exact
   * values, so a point set by a region click or by the other tab does not drift.
   */
  private void navigationChanged(int... axes) {
    if (positionLink == null) {
      // With no stored target there is nothing to update, and linkedPhysicalPosition falls back to
      // the voxel centre.
      if (standaloneTarget != null)
        for (int axis : axes) standaloneTarget[axis] = physical(axis);
      refresh();
      return;
    }
    for (int axis : axes) positionLink.ras[axis] = physical(axis);
    positionLink.refreshPanels();
  }

  /**
   * Clamps each index to the grid, then treats all three axes as moved.
   */
  protected final void centreOn(int[] point) {
    for (int a = 0; a < 3; a++) position[a] = Math.max(0, Math.min(shape[a] - 1, point[a]));
    navigationChanged(0, 1, 2);
  }

  /** Exact linked crosshair, including MNI points outside this tab's atlas grid. */
  double[] linkedPhysicalPosition() {
    // Returns copies, so callers such as selectRegion can edit the result without moving the
    // crosshair.
    return positionLink == null
        ? (standaloneTarget == null ? physicalPosition() : standaloneTarget.clone())
        : positionLink.ras.clone();
  }

  /**
   * Linked panels copy the exact point into the link; an unlinked panel stores it and rounds it
   * with the same formula that PositionLink uses.
   */
  private void moveToPhysical(double[] ras) {
    if (positionLink != null) { System.arraycopy(ras, 0, positionLink.ras, 0, 3); positionLink.refreshPanels(); }
    else {
      standaloneTarget = ras.clone();
      for (int a = 0; a < 3; a++)
        position[a] = (int) Math.max(0, Math.min(shape[a] - 1,
            Math.round((ras[a] - origin[a]) / spacing[a])));
      refresh();
    }
  }

  protected final String coordinateText() {
    double[] ras = linkedPhysicalPosition();
    // Locale.ROOT keeps a full stop as the decimal separator whatever the user's locale.
    return String.format(Locale.ROOT, "%sMNI RAS (mm): x %.1f, y %.1f, z %.1f",
        positionLink == null ? "" : AtlasUiText.text("Linked") + " ", ras[0], ras[1], ras[2]);
  }

  protected final boolean linkedLocationInGrid() {
    double[] ras = linkedPhysicalPosition();
    for (int a = 0; a < 3; a++) {
      // In range means -0.5 <= index < shape - 0.5, the extent of the voxel cells: for shape 91
      // that is -0.5 to 90.5.
      double voxel = (ras[a] - origin[a]) / spacing[a];
      if (voxel < -0.5 || voxel >= shape[a] - 0.5) return false;
    }
    return true;
  }

  /** Fractional voxel index of the linked location; values may be outside the grid. */
  private double crosshairIndex(int axis) {
    // Fractional, so the crosshair can sit off the voxel centre after a region click or a move in
    // the other tab.
    return (linkedPhysicalPosition()[axis] - origin[axis]) / spacing[axis];
  }

  protected abstract void updateCoordinates();
  /**
   * Returns the packed RGB colour that render stores for the voxel (i, j, k) when drawing plane
   * axis.
   */
  protected abstract int pixelColour(int axis, int i, int j, int k);
  /**
   * render ORs this over the slice, so one voxel with data is enough to suppress the no-data
   * message.
   */
  protected abstract boolean available(int i, int j, int k);
  protected abstract String noDataMessage();

  /**
   * The centre of the current voxel in millimetres.
   */
  protected final double physical(int axis) { return origin[axis] + spacing[axis] * position[axis]; }
  /**
   * Formats with four significant digits and a full stop as decimal separator.
   */
  protected static String number(double value) { return String.format(Locale.ROOT, "%.4g", value); }
  int[] position() { return position.clone(); }
  double[] physicalPosition() { return new double[] {physical(0), physical(1), physical(2)}; }

  /**
   * Mixes each of the red, green and blue bytes linearly and truncates; any alpha byte is dropped.
   * Black under red at alpha 0.5 gives red 127, since 127.5 is truncated.
   */
  protected static int blend(int background, int foreground, double alpha) {
    int result = 0;
    for (int shift = 16; shift >= 0; shift -= 8) {
      int next = (int) ((1-alpha) * ((background >> shift) & 0xff) + alpha * ((foreground >> shift) & 0xff));
      result |= next << shift;
    }
    return result;
  }

  protected static int gray(float value, double low, double high) {
    // Maps low..high onto 0..255 and clamps: low 0, high 10 and value 2.5 give round(63.75) = 64.
    // NaN and infinite values give 0.
    return Float.isFinite(value) ? (int) Math.round(255 * Math.max(0, Math.min(1, (value - low) / (high - low)))) : 0;
  }

  /**
   * Copies one 0..255 level into the red, green and blue bytes.
   */
  protected static int rgbGray(int value) { return (value << 16) | (value << 8) | value; }

  /**
   * One slice plane: it draws the voxel raster and the region overlay, turns mouse input into
   * navigation or region isolation, and draws the crosshair and orientation letters.
   */
  @SuppressWarnings("serial")
  final class SliceView extends JPanel {
    /**
     * raster holds one pixel per in-plane voxel, and available records whether any voxel in the
     * current slice has data.
     */
    final int axis, horizontal, vertical; BufferedImage raster;
    AtlasRegionOverlay regionOverlay; boolean available;
    /**
     * Set by any drag, so the click that ends a drag does not also isolate a region.
     */
    private boolean dragged;

    SliceView(int axis) {
      this.axis = axis; horizontal = HORIZONTAL[axis]; vertical = VERTICAL[axis];
      setBackground(BACKGROUND); setPreferredSize(new Dimension(300,340));
      setToolTipText("Hover for an anatomical name; click a region to isolate it; drag to move the crosshair; mouse wheel changes the slice");
      addMouseListener(new MouseAdapter() {
        // A left or middle press moves the crosshair at once; a left click without a drag then
        // tries to select a region.
        @Override public void mousePressed(MouseEvent e) { dragged = false; if (SwingUtilities.isLeftMouseButton(e) || (e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) navigate(e.getX(), e.getY()); }
        @Override public void mouseClicked(MouseEvent e) { if (!dragged && SwingUtilities.isLeftMouseButton(e)) selectRegion(e.getX(), e.getY()); }
      });
      addMouseMotionListener(new MouseMotionAdapter() { @Override public void mouseDragged(MouseEvent e) { dragged = true; navigate(e.getX(), e.getY()); } });
      // Each wheel step moves the slice one voxel, clamped to the grid, and only an actual change
      // triggers navigation.
      addMouseWheelListener(e -> { int next = Math.max(0, Math.min(shape[axis]-1, position[axis] + e.getWheelRotation())); if (next != position[axis]) { position[axis] = next; navigationChanged(axis); } });
    }

    void render() {
      // Fixes the view axis at the current position and loops over the two in-plane axes.
      raster = new BufferedImage(shape[horizontal], shape[vertical], BufferedImage.TYPE_INT_RGB);
      available = false; int[] voxel = position.clone();
      for (int y = 0; y < shape[vertical]; y++)
        for (int x = 0; x < shape[horizontal]; x++) {
          voxel[horizontal] = x; voxel[vertical] = y;
          available |= available(voxel[0], voxel[1], voxel[2]);
          // Rows are flipped so that a larger index draws higher: with 109 rows, index 0 lands on
          // raster row 108, the bottom row.
          raster.setRGB(x, shape[vertical] - 1 - y, pixelColour(axis, voxel[0], voxel[1], voxel[2]));
        }
      renderRegion();
    }

    void renderRegion() {
      // No overlay is built while the linked point lies outside this grid; the slice is taken at
      // the current voxel centre.
      regionOverlay = linkedLocationInGrid() ? regions.slice(
          (AtlasRegionLookup.Layer) regionLayer.getSelectedItem(), isolatedRegion, axis, physical(axis)) : null;
      repaint();
    }

    Rectangle imageBounds() {
      // Fits the grid in millimetres, so anisotropic voxels keep their physical aspect. At 300x340
      // with a 91x109 grid at 2 mm, the scales are min(248/182, 246/218) = 1.128, which gives a
      // 205x246 image at x 47, y 60.
      double scale = Math.min(Math.max(1, getWidth() - 52) / (shape[horizontal] * spacing[horizontal]),
          Math.max(1, getHeight() - 94) / (shape[vertical] * spacing[vertical]));
      int width = Math.max(1, (int) Math.round(shape[horizontal] * spacing[horizontal] * scale));
      int height = Math.max(1, (int) Math.round(shape[vertical] * spacing[vertical] * scale));
      // 60 pixels stay free above the image for the headings, and the margins leave room for the
      // orientation letters.
      return new Rectangle((getWidth() - width) / 2, 60 + (Math.max(1, getHeight() - 94) - height) / 2, width, height);
    }

    boolean mirrored() {
      // Sagittal views are never flipped; the convention only swaps left and right.
      return axis != 0 && displayConvention.getSelectedItem() == DisplayConvention.RADIOLOGICAL;
    }

    int displayX(int x, Rectangle image) {
      // Reflects about the image centre, so r.x maps to r.x + width - 1; applying it twice gives
      // back the original x.
      return mirrored() ? 2 * image.x + image.width - 1 - x : x;
    }

    void navigate(int x, int y) {
      Rectangle r = imageBounds(); if (!r.contains(x, y)) return;
      // Scales the screen offset to a voxel: with r.x 47, width 205 and 91 columns, x = 149 gives
      // (102 * 91) / 205 = 45.
      position[horizontal] = Math.min(shape[horizontal]-1,
          ((displayX(x, r) - r.x) * shape[horizontal]) / r.width);
      // Screen y grows downwards, so the row is inverted to match the raster flip in render.
      position[vertical] = shape[vertical]-1 - Math.min(shape[vertical]-1, ((y - r.y) * shape[vertical]) / r.height);
      navigationChanged(horizontal, vertical);
    }

    private AtlasRegionOverlay.Hit regionHit(int x, int y) {
      Rectangle r = imageBounds();
      // Returns null when there is no overlay or when both fill and outlines are hidden; mirroring
      // is undone before the hit test.
      return regionOverlay == null || (!regionFillVisible() && !regionBoundaries.isSelected()) ? null
          : regionOverlay.hit(r, shape, origin, spacing, axis, displayX(x, r), y);
    }

    private void selectRegion(int x, int y) {
      AtlasRegionOverlay.Hit hit = regionHit(x, y);
      AtlasRegionLookup.Selection selection = hit == null ? null : regions.selection(hit.key());
      // A click on no visible region falls back to plain navigation.
      if (selection == null) { navigate(x, y); return; }
      isolateRegion(selection);
      double[] ras = linkedPhysicalPosition();
      // The in-plane axes take the hit's exact millimetres, and the slice axis keeps its voxel
      // centre.
      ras[horizontal] = hit.horizontalMm(); ras[vertical] = hit.verticalMm(); ras[axis] = physical(axis);
      moveToPhysical(ras);
    }

    /**
     * Shown while hovering; it follows the same hit rules as clicking.
     */
    @Override public String getToolTipText(MouseEvent event) {
      AtlasRegionOverlay.Hit hit = regionHit(event.getX(), event.getY());
      AtlasRegionLookup.Selection selection = hit == null ? null : regions.selection(hit.key());
      return !regions.available() ? AtlasUiText.text("Atlas labels unavailable. Use Reload atlas labels to retry.")
          : selection == null ? AtlasUiText.text(
              "No visible atlas region here. Drag to move the crosshair; use Show all regions to restore hidden labels.")
          : selection.name() + " | " + (selection.layer() == AtlasRegionLookup.Layer.CORTICAL
              ? "cortical" : "subcortical / tissue") + " | " + regions.title + " | "
          + AtlasUiText.text("Click to show only this region");
    }

    @Override protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics); if (raster == null) return;
      Graphics2D g = (Graphics2D) graphics.create();
      g.setColor(TEXT); g.setFont(g.getFont().deriveFont(Font.BOLD, 17f));
      centred(g, NAMES[axis], getWidth()/2, 24);
      g.setFont(g.getFont().deriveFont(Font.PLAIN, 12f));
      centred(g, String.format(Locale.ROOT, "%s = %.1f mm   (%d / %d)", COORDINATES[axis], physical(axis),
          position[axis]+1, shape[axis]), getWidth()/2, 44);
      Rectangle r = imageBounds(); Graphics2D image = (Graphics2D) g.create(); image.clip(r);
      if (mirrored()) {
        // Translating by 2 * r.x + width and then scaling by -1 maps each x to its mirror inside
        // r, and the overlay painted through this context is flipped the same way.
        image.translate(2.0 * r.x + r.width, 0);
        image.scale(-1, 1);
      }
      image.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      image.drawImage(raster, r.x, r.y, r.width, r.height, null);
      if (regionOverlay != null)
        regionOverlay.paint(image, r, shape, origin, spacing, axis, highlightRegion.isSelected(),
            regionBoundaries.isSelected(), (100 - regionTransparency.getValue()) / 100f);
      image.dispose();
      if (crosshairs.isSelected() && linkedLocationInGrid()) {
        // Aims at the voxel centre in unmirrored screen space: index 45 of 91 over a width of 205
        // gives round(45.5 * 205 / 91) = round(102.5) = 103 from r.x, clamped inside the image.
        int x = Math.max(r.x, Math.min(r.x + r.width - 1, r.x + (int) Math.round(
            (crosshairIndex(horizontal) + 0.5) * r.width / shape[horizontal])));
        int y = Math.max(r.y, Math.min(r.y + r.height - 1, r.y + (int) Math.round(
            (shape[vertical] - 0.5 - crosshairIndex(vertical)) * r.height / shape[vertical])));
        // Mirroring is applied after the clamp, because displayX keeps values inside r.
        x = displayX(x, r);
        Graphics2D crosshair = (Graphics2D) g.create();
        crosshair.clip(r);
        crosshair.setColor(CROSSHAIR); crosshair.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {5,4}, 0));
        crosshair.drawLine(x, r.y, x, r.y + r.height - 1);
        crosshair.drawLine(r.x, y, r.x + r.width - 1, y);
        crosshair.dispose();
      }
      // The sagittal view runs P to A; coronal and axial label the sides L and R, swapped when
      // mirrored.
      g.setColor(TEXT); centred(g, axis == 0 ? "P" : (mirrored() ? "R" : "L"),
          r.x-13, r.y+r.height/2); centred(g, axis == 0 ? "A" : (mirrored() ? "L" : "R"),
              r.x+r.width+13, r.y+r.height/2);
      centred(g, axis == 2 ? "A" : "S", r.x+r.width/2, r.y-5);
      centred(g, axis == 2 ? "P" : "I", r.x+r.width/2, r.y+r.height+15);
      g.setFont(AtlasUiText.paintFont(g.getFont()));
      // A missing-data message takes precedence; otherwise the code notes an empty overlay, but
      // only while fill or outlines are visible.
      if (!available) {
        g.setColor(new Color(240, 210, 130)); centred(g, AtlasUiText.text(noDataMessage()), getWidth()/2, getHeight()-4);
      } else if (regionOverlay != null && !regionOverlay.any && (regionFillVisible()
          || regionBoundaries.isSelected())) {
        g.setColor(new Color(240, 210, 130)); centred(g,
            AtlasUiText.text(isolatedRegion == null ? "No atlas regions intersect this slice"
                : "Selected atlas region does not intersect this slice"), getWidth()/2, getHeight()-4);
      }
      g.dispose();
    }
  }

  protected static void centred(Graphics2D g, String text, int x, int y) {
    // Centres the text horizontally on x, and y is the text baseline.
    g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
  }
}
