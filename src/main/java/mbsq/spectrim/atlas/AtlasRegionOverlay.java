/*
 * Turns one 2-D slice of region keys into paintable layers, all in voxel-grid units: an ARGB fill
 * image with one pixel per cell, a combined boundary path, and one boundary path per key. The
 * constructor flips rows so grid row y=0, the lowest vertical position, sits at the image bottom.
 * toDisplay places the grid inside a screen rectangle spanning the full atlas plane; paint draws
 * through that transform, and hit inverts it to find the key under or near the cursor. Boolean
 * masks paint in one fixed colour, and key grids get one colour per key.
 */
package mbsq.spectrim.atlas;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

final class AtlasRegionOverlay
{
    static final Color COLOUR = new Color(80, 255, 120);

    final int width;
    final int height;
    /**
     * Count of unit-length boundary edges added across all keys.
     */
    final int segments;
    /**
     * Millimetre positions of the left and bottom outer edges of the slice.
     */
    final double minimumH;
    final double minimumV;
    final double spacingH;
    final double spacingV;
    final BufferedImage fill;
    final Path2D boundary = new Path2D.Double();
    /**
     * Insertion order follows the scan, so per-key outlines are drawn in the order keys first
     * appear.
     */
    final Map<Integer, Path2D> boundaries = new LinkedHashMap<>();
    final int[] keys;
    /**
     * True only when at least one cell holds a nonzero key; paint and hit return early otherwise.
     */
    final boolean any;
    private final boolean singleColour;

    record Hit(int key, double horizontalMm, double verticalMm) { }

    AtlasRegionOverlay(int width, int height, double minimumH, double minimumV,
        double spacingH, double spacingV, boolean[] mask)
    {
        this(width, height, minimumH, minimumV, spacingH, spacingV, keys(mask), true);
    }

    AtlasRegionOverlay(int width, int height, double minimumH, double minimumV,
        double spacingH, double spacingV, int[] keys)
    {
        this(width, height, minimumH, minimumV, spacingH, spacingV, keys, false);
    }

    /**
     * True cells become key 1 and false cells become 0.
     */
    private static int[] keys(boolean[] mask)
    {
        int[] result = new int[mask.length];
        for (int i = 0; i < mask.length; i++)
            if (mask[i])
                result[i] = 1;
        return result;
    }

    private AtlasRegionOverlay(int width, int height, double minimumH, double minimumV,
        double spacingH, double spacingV, int[] keys, boolean singleColour)
    {
        this.width = width;
        this.height = height;
        this.minimumH = minimumH;
        this.minimumV = minimumV;
        this.spacingH = spacingH;
        this.spacingV = spacingV;
        this.singleColour = singleColour;
        if (keys.length != width * height)
            throw new IllegalArgumentException("Region slice dimensions differ");
        // The cloned keys are what hit() reads, so later changes to the caller's array do not
        // affect it.
        this.keys = keys.clone();
        fill = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int edges = 0;
        boolean observed = false;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                if (this.keys[x + width * y] == 0)
                    continue;
                observed = true;
                int key = this.keys[x + width * y];
                // Flips vertically for the image: with height 100, grid y=0 goes to image row 99.
                int row = height - 1 - y;
                fill.setRGB(x, row, colour(key).getRGB());
                // An edge is emitted on each side where the neighbour differs or the grid ends. An
                // edge between two different nonzero keys is therefore added once for each key.
                // The y-1 neighbour lies below in the image, so its edge is at row + 1.
                if (x == 0 || this.keys[x - 1 + width * y] != key) {
                    edge(key, x, row, x, row + 1);
                    edges++;
                }
                if (x == width - 1 || this.keys[x + 1 + width * y] != key) {
                    edge(key, x + 1, row, x + 1, row + 1);
                    edges++;
                }
                if (y == 0 || this.keys[x + width * (y - 1)] != key) {
                    edge(key, x, row + 1, x + 1, row + 1);
                    edges++;
                }
                if (y == height - 1 || this.keys[x + width * (y + 1)] != key) {
                    edge(key, x, row, x + 1, row);
                    edges++;
                }
            }
        any = observed;
        this.segments = edges;
    }

    /**
     * Adds the same segment to the combined path and to the path for this key.
     */
    private void edge(int key, double x1, double y1, double x2, double y2)
    {
        boundary.moveTo(x1, y1);
        boundary.lineTo(x2, y2);
        Path2D path = boundaries.computeIfAbsent(key, ignored -> new Path2D.Double());
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }

    static Color labelColour(int key)
    {
        // Hue steps by the golden-ratio fraction per key, so neighbouring keys get well-separated
        // hues. Key 1 gives 0.728 and key 2 gives 0.346; saturation is 0.65 and brightness is
        // full.
        return Color.getHSBColor((float) ((0.11 + key * 0.6180339887498949) % 1.0), 0.65f, 1f);
    }

    private Color colour(int key)
    {
        return singleColour ? COLOUR : labelColour(key);
    }

    /**
     * Scales the full atlas extent on each in-plane axis (shape * spacing mm) onto the image
     * rectangle. For example, a width of 400 px over 200 voxels at 1 mm gives 2 px per mm. The
     * left offset is this slice's edge relative to the atlas edge. The top is measured down from
     * the atlas top edge, origin + (shape - 0.5) * spacing. For slices from AtlasRegionLookup both
     * offsets are zero.
     */
    AffineTransform toDisplay(Rectangle image, int[] shape, double[] origin, double[] spacing, int axis)
    {
        int h = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;
        double scaleH = image.width / (shape[h] * spacing[h]);
        double scaleV = image.height / (shape[v] * spacing[v]);
        double left = image.x + (minimumH - (origin[h] - 0.5 * spacing[h])) * scaleH;
        double top = image.y + (origin[v] + (shape[v] - 0.5) * spacing[v]
            - (minimumV + height * spacingV)) * scaleV;
        return new AffineTransform(spacingH * scaleH, 0, 0, spacingV * scaleV, left, top);
    }

    void paint(Graphics2D graphics, Rectangle image, int[] shape, double[] origin,
        double[] spacing, int axis, boolean highlight, boolean outlines)
    {
        // A single-colour mask uses a fainter default fill than multi-colour keys.
        paint(graphics, image, shape, origin, spacing, axis, highlight, outlines,
            singleColour ? 0.16f : 0.22f);
    }

    void paint(Graphics2D graphics, Rectangle image, int[] shape, double[] origin,
        double[] spacing, int axis, boolean highlight, boolean outlines, float fillOpacity)
    {
        if (!Float.isFinite(fillOpacity) || fillOpacity < 0 || fillOpacity > 1)
            throw new IllegalArgumentException(
                "Atlas fill opacity must be between zero and one");
        // Nothing is drawn when no cell is labelled, or when neither a visible fill (highlight
        // with positive opacity) nor outlines is requested.
        if (!any || (!highlight || fillOpacity <= 0) && !outlines)
            return;
        // Works on a copy so the clip, composite, hints and stroke do not leak to the caller; the
        // copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.clip(image);
        AffineTransform transform = toDisplay(image, shape, origin, spacing, axis);
        if (highlight && fillOpacity > 0) {
            g.setComposite(AlphaComposite.SrcOver.derive(fillOpacity));
            // Nearest-neighbour scaling keeps voxel edges sharp rather than blurred.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(fill, transform, null);
        }
        if (outlines) {
            // Draws a dark 3 px underlay of every edge, then 1.5 px coloured edges per key, so
            // outlines stay visible on light and dark images.
            Shape path = transform.createTransformedShape(boundary);
            g.setComposite(AlphaComposite.SrcOver);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(3f));
            g.setColor(new Color(0, 0, 0, 160));
            g.draw(path);
            g.setStroke(new BasicStroke(1.5f));
            for (Map.Entry<Integer, Path2D> entry : boundaries.entrySet()) {
                g.setColor(colour(entry.getKey()));
                g.draw(transform.createTransformedShape(entry.getValue()));
            }
        }
        g.dispose();
    }

    /**
     * Returns the cell under the point if it is labelled. Otherwise it returns the nearest
     * labelled cell within about 4 screen pixels. Row here is the image row, so the keys index
     * flips it back with height - 1 - row.
     */
    Hit hit(Rectangle image, int[] shape, double[] origin, double[] spacing,
        int axis, int screenX, int screenY)
    {
        if (!image.contains(screenX, screenY) || !any)
            return null;
        AffineTransform transform = toDisplay(image, shape, origin, spacing, axis);
        Point2D pixel;
        try {
            pixel = transform.inverseTransform(new Point2D.Double(screenX, screenY), null);
        } catch (NoninvertibleTransformException exception) {
            return null;
        }
        int col = (int) Math.floor(pixel.getX());
        int row = (int) Math.floor(pixel.getY());
        if (col >= 0 && col < width && row >= 0 && row < height
            && keys[col + width * (height - 1 - row)] != 0)
            return hit(col, row);
        // Search radius in cells covers 4 px plus one cell: at 2 px per cell, ceil(2) + 1 gives 3
        // cells.
        int radiusX = (int) Math.ceil(4 / transform.getScaleX()) + 1;
        int radiusY = (int) Math.ceil(4 / transform.getScaleY()) + 1;
        // 4 px squared plus a little slack, so a cell exactly 4 px away still counts.
        double nearest = 16.000001;
        Hit result = null;
        for (int y = Math.max(0, row - radiusY); y <= Math.min(height - 1, row + radiusY); y++)
            for (int x = Math.max(0, col - radiusX); x <= Math.min(width - 1, col + radiusX); x++) {
                if (keys[x + width * (height - 1 - y)] == 0)
                    continue;
                double left = transform.getTranslateX() + x * transform.getScaleX();
                double top = transform.getTranslateY() + y * transform.getScaleY();
                // Distance from the point to the cell rectangle on each axis, zero when the point
                // lies within that span.
                double dx = Math.max(left - screenX, Math.max(0, screenX - left - transform.getScaleX()));
                double dy = Math.max(top - screenY, Math.max(0, screenY - top - transform.getScaleY()));
                double distance = dx * dx + dy * dy;
                if (distance < nearest) {
                    nearest = distance;
                    result = hit(x, y);
                }
            }
        return result;
    }

    /**
     * Returns the key and the millimetre centre of the cell. height - row - 0.5 undoes the image
     * flip: row 0, the top, maps to minimumV + (height - 0.5) * spacingV.
     */
    private Hit hit(int col, int row)
    {
        return new Hit(keys[col + width * (height - 1 - row)],
            minimumH + (col + 0.5) * spacingH, minimumV + (height - row - 0.5) * spacingV);
    }
}
