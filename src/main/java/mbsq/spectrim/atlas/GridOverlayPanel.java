/*
 * Draws one slice of the anatomical volume in its own voxel grid as a windowed grayscale image,
 * with the outline of every MRSI voxel cell that crosses that slice. render builds the image with
 * caption bands and direction letters taken from the anatomy's step vectors. The panel caches that
 * image until the preparation, slice, grid visibility or measured slices change, then scales it to
 * fit and draws the grid on top as screen-space vectors. intersection cuts one MRSI cell, mapped
 * into anatomy voxel coordinates, with the plane z = slice. The mouse handler uses the rectangle
 * from the last paint to map the pointer back to voxel and patient coordinates for a tooltip.
 */
package mbsq.spectrim.atlas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Native-geometry slice preview with MRSI grid intersections. Direction text is
 * derived from the stored voxel steps.
 */
public final class GridOverlayPanel extends JPanel {
    /**
     * Null means nothing to show: paint draws only a hint text and the mouse handler clears the
     * tooltip.
     */
    private NativeAtlasPreparation.Prepared prepared;
    private int slice;
    private boolean gridVisible = true;
    /**
     * One flag per MRSI z plane; false planes are left out of the grid and flagged in the tooltip,
     * and null draws every plane.
     */
    private boolean[] measuredSlices;
    /**
     * The rendered slice without a rasterised grid; null forces render on the next paint.
     */
    private BufferedImage cached;
    /**
     * Screen rectangle of the image from the last paint; the mouse handler depends on it, and
     * before the first paint it is empty so no point falls inside.
     */
    private java.awt.Rectangle displayed = new java.awt.Rectangle();

    public GridOverlayPanel() {
        setBackground(new Color(20, 23, 28));
        setPreferredSize(new Dimension(650, 650));
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                if (prepared == null || !displayed.contains(event.getPoint())) {
                    setToolTipText(null);
                    return;
                }
                VoxelGeometry anatomy = prepared.anatomy().geometry;
                // Maps the pointer from screen pixels to continuous voxel indices, subtracting 0.5
                // so a pixel centre maps to a whole index: with nx 256 shown 512 wide, an offset
                // of 1 px gives 256/512 - 0.5 = 0.
                double x = ((event.getX() - displayed.x) * (double) anatomy.nx) / displayed.width - 0.5;
                double y = ((event.getY() - displayed.y) * (double) anatomy.ny) / displayed.height - 0.5;
                double[] lps = anatomy.patient(x, y, slice);
                // q is the continuous MRSI voxel position; floor(q + 0.5) rounds half up, so 2.5
                // gives 3 and -0.4 gives 0.
                double[] q = prepared.mrsi().voxel(lps);
                String voxel = prepared.mrsi().contains(lps)
                        ? String.format(Locale.ROOT, "MRSI [%d, %d, %d]",
                        (int) Math.floor(q[0] + 0.5), (int) Math.floor(q[1] + 0.5), (int) Math.floor(q[2] + 0.5))
                        : AtlasUiText.text("Outside MRSI grid");
                // The plane is range-checked before indexing measuredSlices because points outside
                // the grid can round to a plane below 0 or at nz and beyond.
                int mrsiPlane = (int) Math.floor(q[2] + 0.5);
                if (mrsiPlane >= 0 && mrsiPlane < prepared.mrsi().nz
                        && measuredSlices != null && !measuredSlices[mrsiPlane])
                    voxel += " " + AtlasUiText.text("(excluded padding plane)");
                setToolTipText(AtlasUiText.format("%s; patient LPS %.2f, %.2f, %.2f mm", voxel, lps[0], lps[1], lps[2]));
            }
        });
    }

    public void setPrepared(NativeAtlasPreparation.Prepared preparation) {
        prepared = preparation;
        // A new preparation replaces any earlier selection with the suggestion and starts at the
        // middle slice, for example slice 88 of nz 176.
        measuredSlices = MrsiSliceSelection.suggest(preparation);
        slice = preparation.anatomy().geometry.nz / 2;
        invalidateImage();
    }

    public void setMeasuredSlices(boolean[] value) {
        // Cloned so later changes to the caller's array do not alter what is drawn.
        measuredSlices = value.clone();
        invalidateImage();
    }

    public void clear() { prepared = null; cached = null; repaint(); }

    /**
     * The index is not checked here; a value outside 0..nz-1 makes render throw at the next paint.
     */
    public void setSlice(int index) { slice = index; invalidateImage(); }
    public int getSlice() { return slice; }
    public void setGridVisible(boolean value) { gridVisible = value; invalidateImage(); }

    private void invalidateImage() { cached = null; repaint(); }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (prepared == null) {
            graphics.setFont(AtlasUiText.paintFont(graphics.getFont()));
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawString(AtlasUiText.text("Select an examination and prepare the geometry preview."), 24, 38);
            return;
        }
        // Rendered without the raster grid so the outlines are drawn later in screen space and
        // stay sharp at any scale.
        if (cached == null) cached = render(prepared, slice, gridVisible, false);
        // Row spacing over column spacing stretches the image vertically to physical proportions:
        // spacing 0.5 mm across and 1.0 mm down gives aspect 2, so a 256 x 128 image is shown as
        // tall as it is wide.
        double aspect = prepared.anatomy().geometry.spacing(1) / prepared.anatomy().geometry.spacing(0);
        // The smaller of the two fit factors keeps the whole stretched image inside the panel.
        double scale = Math.min(getWidth() / (double) cached.getWidth(), getHeight() / (cached.getHeight() * aspect));
        int w = (int) Math.round(cached.getWidth() * scale);
        int h = (int) Math.round(cached.getHeight() * scale * aspect);
        displayed = new java.awt.Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
        Graphics2D screen = (Graphics2D) graphics.create();
        screen.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        screen.drawImage(cached, displayed.x, displayed.y, w, h, null);
        if (gridVisible) {
            // Clipping keeps outlines of cells that reach past the image edge from being drawn
            // outside it.
            screen.clip(displayed);
            AffineTransform transform = new AffineTransform();
            transform.translate(displayed.x, displayed.y);
            // Maps image pixel coordinates to the displayed rectangle, so the grid follows the
            // same scale and aspect as the image.
            transform.scale(w / (double) cached.getWidth(), h / (double) cached.getHeight());
            drawGrid(screen, prepared, slice, transform, measuredSlices);
        }
        screen.dispose();
    }

    /**
     * Draws the grid into the raster using the suggested MRSI slices, not any selection made in a
     * panel.
     */
    public static BufferedImage render(NativeAtlasPreparation.Prepared prepared, int slice, boolean showGrid) {
        return render(prepared, slice, showGrid, true);
    }

    private static BufferedImage render(NativeAtlasPreparation.Prepared prepared, int slice,
                                        boolean showGrid, boolean rasterGrid) {
        VoxelGeometry anatomy = prepared.anatomy().geometry;
        if (slice < 0 || slice >= anatomy.nz) {
            throw new IllegalArgumentException("Invalid anatomical slice");
        }
        int n = anatomy.nx * anatomy.ny;
        int offset = n * slice;
        // Every 16th voxel of the slice is sampled; (n + 15) / 16 rounds up, so 65536 voxels give
        // 4096 slots.
        float[] sample = new float[(n + 15) / 16];
        int count = 0;
        for (int i = 0; i < n; i += 16) {
            float value = prepared.anatomyValues()[offset + i];
            // Non-finite values are skipped so NaN and infinities neither break the sort nor
            // stretch the window.
            if (Float.isFinite(value)) sample[count++] = value;
        }
        Arrays.sort(sample, 0, count);
        // The window runs from the 1st to the 99.5th percentile of the samples, for example
        // indices 10 and 995 of 1001; with no finite samples it falls back to 0..1.
        double low = count == 0 ? 0.0 : sample[(int) ((count - 1) * 0.01)];
        double high = count == 0 ? 1.0 : sample[(int) ((count - 1) * 0.995)];
        // A flat slice would make high - low zero; widening by one keeps the division below
        // finite.
        if (high <= low) high = low + 1.0;

        BufferedImage image = new BufferedImage(anatomy.nx, anatomy.ny, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < anatomy.ny; y++) {
            for (int x = 0; x < anatomy.nx; x++) {
                double value = prepared.anatomyValues()[offset + x + anatomy.nx * y];
                // Linear map into 0..255 with clamping; a NaN voxel passes through max and min as
                // NaN and Math.round turns it into 0, so it shows black.
                int gray = (int) Math.round(Math.max(0.0, Math.min(255.0, 255.0 * (value - low) / (high - low))));
                image.setRGB(x, y, gray << 16 | gray << 8 | gray);
            }
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (showGrid && rasterGrid) {
            drawGrid(g, prepared, slice, new AffineTransform(), MrsiSliceSelection.suggest(prepared));
        }
        // Text size grows with image width and never drops below 12, for example 20 for nx 900.
        int font = Math.max(12, anatomy.nx / 45);
        g.setFont(AtlasUiText.paintFont(new Font("SansSerif", Font.BOLD, font)));
        g.setColor(new Color(0, 0, 0, 180));
        // Translucent black bands at top and bottom keep the white captions readable over bright
        // anatomy.
        g.fillRect(0, 0, anatomy.nx, font + 12);
        g.fillRect(0, anatomy.ny - font - 12, anatomy.nx, font + 12);
        g.setColor(Color.WHITE);
        g.drawString(AtlasUiText.text("{0} | slice {1}/{2} | native scanner space",
                prepared.contrast(), Integer.toString(slice + 1), Integer.toString(anatomy.nz)), 8, font + 3);
        g.drawString(AtlasUiText.text(showGrid
                ? "MRSI grid intersections | alignment unregistered"
                : "Anatomy | alignment unregistered"), 8, anatomy.ny - 7);
        g.setColor(new Color(255, 215, 80));
        // The left edge faces decreasing column index, so its letter comes from the negated column
        // step; the right edge uses the step as is, and the top and bottom do the same with the
        // row step.
        g.drawString(direction(VoxelGeometry.scale(anatomy.step(0), -1.0)), 7, anatomy.ny / 2);
        String right = direction(anatomy.step(0));
        g.drawString(right, anatomy.nx - g.getFontMetrics().stringWidth(right) - 7, anatomy.ny / 2);
        g.drawString(direction(VoxelGeometry.scale(anatomy.step(1), -1.0)), anatomy.nx / 2, 2 * font + 20);
        g.drawString(direction(anatomy.step(1)), anatomy.nx / 2, anatomy.ny - font - 20);
        g.dispose();
        return image;
    }

    private static void drawGrid(Graphics2D g, NativeAtlasPreparation.Prepared prepared, int slice,
                                 AffineTransform transform, boolean[] selected) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(new Color(20, 240, 220, 170));
        g.setStroke(new BasicStroke(1.05f));
        VoxelGeometry mrsi = prepared.mrsi();
        VoxelGeometry anatomy = prepared.anatomy().geometry;
        for (int z = 0; z < mrsi.nz; z++) {
            for (int y = 0; y < mrsi.ny; y++) {
                for (int x = 0; x < mrsi.nx; x++) {
                    // Excluded planes are skipped before any intersection is computed.
                    if (selected != null && !selected[z]) continue;
                    List<double[]> polygon = intersection(mrsi, anatomy, x, y, z, slice);
                    if (polygon.size() < 3) continue;
                    Path2D path = new Path2D.Double();
                    // Adding 0.5 moves from voxel-centre coordinates to image coordinates, where
                    // pixel x covers x to x + 1.
                    path.moveTo(polygon.get(0)[0] + 0.5, polygon.get(0)[1] + 0.5);
                    for (int i = 1; i < polygon.size(); i++) path.lineTo(polygon.get(i)[0] + 0.5, polygon.get(i)[1] + 0.5);
                    path.closePath();
                    g.draw(transform.createTransformedShape(path));
                }
            }
        }
    }

    /**
     * Names the axis with the largest absolute component, lettered by sign: +x L, +y P, +z S. For
     * (0.1, -0.9, 0.2) the y axis wins and is negative, giving A; ties keep the lower axis.
     */
    private static String direction(double[] vector) {
        int axis = 0;
        for (int i = 1; i < 3; i++) if (Math.abs(vector[i]) > Math.abs(vector[axis])) axis = i;
        return axis == 0 ? vector[0] > 0 ? "L" : "R" : axis == 1 ? vector[1] > 0 ? "P" : "A" : vector[2] > 0 ? "S" : "I";
    }

    /**
     * Maps the eight corners of MRSI cell (x, y, z) through patient space into anatomy voxel
     * coordinates, cuts the twelve cell edges with the plane z = slice and returns the crossing
     * points ordered around their centroid; an empty list means the cell misses the slice.
     */
    static List<double[]> intersection(VoxelGeometry mrsi, VoxelGeometry anatomy, int x, int y, int z, int slice) {
        double[][] vertices = new double[8][];
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        // Bits 0, 1 and 2 of i choose the -0.5 or +0.5 offset on x, y and z, so i | bit is the
        // neighbouring corner along one axis.
        for (int i = 0; i < 8; i++) {
            vertices[i] = anatomy.voxel(mrsi.patient(
                    x + ((i & 1) == 0 ? -0.5 : 0.5),
                    y + ((i & 2) == 0 ? -0.5 : 0.5),
                    z + ((i & 4) == 0 ? -0.5 : 0.5)));
            min = Math.min(min, vertices[i][2]);
            max = Math.max(max, vertices[i][2]);
        }
        // The range is half-open with a small tolerance, so a slice lying exactly on a face shared
        // by two cells is counted for one of them only: with corner z from 10 to 12, slice 10 is
        // kept and slice 12 is not.
        if (slice < min - 1e-7 || slice >= max - 1e-7) return List.of();
        List<double[]> points = new ArrayList<>();
        // Pairing each corner that has the bit clear with the corner that has it set visits each
        // of the twelve edges exactly once.
        for (int i = 0; i < 8; i++) for (int bit : new int[] { 1, 2, 4 }) {
            if ((i & bit) != 0) continue;
            double[] start = vertices[i], end = vertices[i | bit];
            double denominator = end[2] - start[2];
            // An edge parallel to the slice contributes both endpoints only when it lies in the
            // slice itself.
            if (Math.abs(denominator) < 1e-10) {
                if (Math.abs(start[2] - slice) < 1e-7) {
                    unique(points, start);
                    unique(points, end);
                }
            } else {
                double t = (slice - start[2]) / denominator;
                // The tolerance on t keeps crossings that fall exactly on a corner despite
                // rounding.
                if (t >= -1e-8 && t <= 1 + 1e-8) unique(points, new double[] {
                        start[0] + t * (end[0] - start[0]),
                        start[1] + t * (end[1] - start[1]), slice });
            }
        }
        double cx = 0, cy = 0;
        for (double[] point : points) { cx += point[0]; cy += point[1]; }
        // Dividing by at least one avoids zero division when no point was found.
        cx /= Math.max(1, points.size());
        cy /= Math.max(1, points.size());
        double centreX = cx;
        double centreY = cy;
        // The section of a parallelepiped by a plane is convex, so sorting by angle about the
        // centroid gives the polygon's vertex order.
        points.sort(Comparator.comparingDouble((double[] point) -> Math.atan2(point[1] - centreY, point[0] - centreX)));
        return points;
    }

    /**
     * Points closer than 1e-7 in the slice plane count as the same vertex; corners shared by
     * several edges are otherwise added more than once.
     */
    private static void unique(List<double[]> points, double[] point) {
        for (double[] existing : points) {
            if (Math.hypot(point[0] - existing[0], point[1] - existing[1]) < 1e-7) return;
        }
        points.add(point);
    }
}
