/*
 * Maps MNI-space millimetre positions to named regions in two label volumes, one cortical and one
 * subcortical or tissue. read parses a JSON index, checks it against SHA-256 hashes, requires an
 * axis-aligned voxel-to-RAS affine with positive spacing, and loads both name tables and volumes.
 * Every voxel value must be zero or a named whole number. A failed load, or a run whose
 * registration space differs, yields an unavailable instance whose geometry fields are null, so
 * queries check available() first. Slices build AtlasRegionOverlay grids of keys, where
 * subcortical ids are offset by 0x10000 so both layers share one key space.
 */
package mbsq.spectrim.atlas;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

final class AtlasRegionLookup
{
    /**
     * Template space name that both the atlas index and each run's registration.json must match
     * exactly.
     */
    static final String SPACE = "MNI152NLin2009cAsym";

    private final int[] shape;
    private final double[] origin;
    private final double[] spacing;
    private final AtlasReviewVolume cortical;
    private final AtlasReviewVolume subcortical;
    private final Map<Integer, String> cortexNames;
    private final Map<Integer, String> subcortexNames;
    /**
     * Null for a loaded atlas; otherwise the reason shown to the user, and every geometry, volume
     * and name field is null.
     */
    private final String unavailable;
    final String title;

    /**
     * Chooses which volume a query reads; AUTOMATIC uses the cortical label and falls back to the
     * subcortical one where the cortical value is 0.
     */
    enum Layer
    {
        AUTOMATIC("Automatic (cortical, then tissue)"),
        CORTICAL("Cortical region"),
        SUBCORTICAL("Subcortical / tissue region");

        private final String label;

        Layer(String label) { this.label = label; }

        @Override public String toString() { return label; }
    }

    record Selection(Layer layer, int id, String name)
    {
        /**
         * Packs layer and id into one int: cortical ids stay as they are, subcortical ids gain
         * 0x10000. So cortical 5 gives 5 and subcortical 5 gives 65541. Because names() caps ids
         * at 65535, the two ranges never overlap, and selection(int) can reverse the packing.
         */
        int key() { return id + (layer == Layer.SUBCORTICAL ? 0x10000 : 0); }
    }

    /**
     * Display text for both layers at one point; either part may hold a status message rather than
     * a region name.
     */
    record Region(String cortical, String subcortical) { }

    private AtlasRegionLookup(String reason)
    {
        this.unavailable = reason;
        this.title = "Atlas regions";
        this.shape = null;
        this.origin = null;
        this.spacing = null;
        this.cortical = null;
        this.subcortical = null;
        this.cortexNames = null;
        this.subcortexNames = null;
    }

    static AtlasRegionLookup unavailable(String reason)
    {
        return new AtlasRegionLookup(reason);
    }

    boolean available() { return unavailable == null; }

    private AtlasRegionLookup(Path root, JsonObject index) throws IOException
    {
        this.unavailable = null;
        // A missing key yields null and then a NullPointerException, which read wraps as an
        // IOException like any other metadata fault.
        if (index.get("version").getAsInt() != 1
            || !SPACE.equals(index.get("space").getAsString())
            || !"float32-le-x-fastest-gzip".equals(index.get("format").getAsString()))
            throw new IOException("Unsupported region atlas space/format");
        // The index records the hash of resources.json, so any change to that manifest invalidates
        // the whole index.
        if (!sha256(root.resolve("resources.json")).equals(index.get("resourcesSha256").getAsString()))
            throw new IOException("Region atlas manifest changed");
        title = index.get("atlas").getAsString() + " (" + index.get("thresholdPercent").getAsInt() + "%)";
        JsonArray dimensions = index.getAsJsonArray("shape");
        JsonArray affine = index.getAsJsonArray("voxelToRAS");
        if (dimensions.size() != 3 || affine.size() != 4)
            throw new IOException("Invalid region atlas geometry");
        shape = new int[3];
        origin = new double[3];
        spacing = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            shape[axis] = dimensions.get(axis).getAsInt();
            JsonArray row = affine.get(axis).getAsJsonArray();
            if (shape[axis] <= 0 || row.size() != 4)
                throw new IOException("Invalid region atlas geometry");
            // Row axis of the affine gives RAS = origin + spacing * voxel on that axis. The
            // off-diagonal check below keeps this exact: no rotation is allowed, and positive
            // spacing excludes flips.
            origin[axis] = row.get(3).getAsDouble();
            spacing[axis] = row.get(axis).getAsDouble();
            if (!Double.isFinite(origin[axis]) || !Double.isFinite(spacing[axis]) || spacing[axis] <= 0)
                throw new IOException("Invalid region atlas coordinates");
            for (int other = 0; other < 3; other++)
                if (axis != other && (!Double.isFinite(row.get(other).getAsDouble())
                    || Math.abs(row.get(other).getAsDouble()) > 1.0e-5))
                    throw new IOException("Region atlas must be canonical RAS");
        }
        // The bottom row must be exactly 0 0 0 1, so no projective term is accepted.
        JsonArray last = affine.get(3).getAsJsonArray();
        if (last.size() != 4)
            throw new IOException("Invalid region atlas affine");
        for (int column = 0; column < 4; column++)
            if (last.get(column).getAsDouble() != (column == 3 ? 1 : 0))
                throw new IOException("Invalid region atlas affine");
        JsonObject cortex = index.getAsJsonObject("cortical");
        JsonObject subcortex = index.getAsJsonObject("subcortical");
        // Names load before volumes because volume() checks every nonzero voxel against its name
        // table.
        cortexNames = names(cortex);
        subcortexNames = names(subcortex);
        cortical = volume(root, cortex, cortexNames);
        subcortical = volume(root, subcortex, subcortexNames);
    }

    static AtlasRegionLookup read(Path root) throws IOException
    {
        // Gson and parse failures are runtime exceptions: malformed JSON, wrong types, or
        // non-numeric label keys. They surface as one IOException that keeps the cause.
        try {
            return new AtlasRegionLookup(root,
                new JsonParser()
                    .parse(Files.readString(root.resolve("region-navigation.json")))
                    .getAsJsonObject());
        } catch (RuntimeException exception) {
            throw new IOException("Invalid region atlas metadata", exception);
        }
    }

    private static Map<Integer, String> names(JsonObject entry) throws IOException
    {
        Map<Integer, String> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> label : entry.getAsJsonObject("labels").entrySet()) {
            // Keys must be decimal integers. Keys such as "7" and "07" parse to the same id and
            // are rejected as duplicates through the put return value.
            int id = Integer.parseInt(label.getKey());
            String name = label.getValue().getAsString().trim();
            if (id < 1 || id > 65535 || name.isEmpty() || result.put(id, name) != null)
                throw new IOException("Invalid region name table");
        }
        if (result.isEmpty())
            throw new IOException("Empty region name table");
        // Returns an immutable copy, so the tables cannot change after validation.
        return Map.copyOf(result);
    }

    private AtlasReviewVolume volume(Path root, JsonObject entry,
        Map<Integer, String> names) throws IOException
    {
        String relative = entry.get("volume").getAsString();
        Path path = AtlasReviewVolume.resolve(root, relative);
        // The file's hash is checked before the volume is read, so a changed cache is rejected
        // before parsing.
        if (!sha256(path).equals(entry.get("sha256").getAsString()))
            throw new IOException("Region atlas cache checksum mismatch");
        AtlasReviewVolume result = AtlasReviewVolume.read(root, relative, shape);
        // Each voxel must be finite, non-negative and whole, and nonzero values must be named.
        // Later int casts and name lookups for nonzero ids can rely on this.
        for (float value : result.values)
            if (!Float.isFinite(value) || value < 0 || value != Math.rint(value)
                || (value != 0 && !names.containsKey((int) value)))
                throw new IOException("Invalid or unnamed atlas region ID");
        return result;
    }

    /**
     * Reads the whole file into memory and returns lowercase hex. Comparisons with index strings
     * are case-sensitive, so stored hashes must be lowercase.
     */
    static String sha256(Path path) throws IOException
    {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(path)));
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required on every Java platform, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(exception);
        }
    }

    /**
     * Returns this same instance when the run's space matches. A mismatch, or any read or parse
     * failure, returns a new unavailable instance and leaves this one unchanged.
     */
    AtlasRegionLookup forRun(Path folder)
    {
        try {
            JsonObject manifest = new JsonParser()
                .parse(Files.readString(folder.resolve("registration.json"))).getAsJsonObject();
            return SPACE.equals(manifest.get("space").getAsString()) ? this
                : unavailable("Atlas space does not match this registration");
        } catch (IOException | RuntimeException exception) {
            return unavailable("Registration space could not be verified");
        }
    }

    Region at(double[] ras)
    {
        // The unavailable check comes first because the geometry fields are null in that state.
        if (unavailable != null)
            return new Region("Unavailable: " + unavailable, "No atlas label lookup");
        if (ras == null || ras.length != 3)
            return new Region("Invalid MNI position", "Invalid MNI position");
        int[] voxel = voxel(ras);
        if (voxel == null)
            return new Region("Outside atlas grid", "Outside atlas grid");
        return new Region(name(cortical, cortexNames, voxel),
            name(subcortical, subcortexNames, voxel));
    }

    /**
     * Rounds to the nearest voxel centre. For example, origin -90, spacing 2 and RAS -87 give
     * coordinate 1.5, which rounds to voxel 2. The accepted range [-0.5, shape - 0.5) keeps every
     * rounded index within 0..shape-1. With shape 91, 90.4 gives 90, while 90.5 is rejected.
     */
    private int[] voxel(double[] ras)
    {
        if (!available() || ras == null || ras.length != 3)
            return null;
        int[] voxel = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            double coordinate = (ras[axis] - origin[axis]) / spacing[axis];
            if (!Double.isFinite(coordinate) || coordinate < -0.5 || coordinate >= shape[axis] - 0.5)
                return null;
            voxel[axis] = (int) Math.floor(coordinate + 0.5);
        }
        return voxel;
    }

    /**
     * Returns null when the point is outside the grid or the chosen layer is unlabelled there.
     */
    Selection select(double[] ras, Layer layer)
    {
        int[] point = voxel(ras);
        if (point == null)
            return null;
        int cortex = (int) cortical.value(point[0], point[1], point[2]);
        Layer chosen = layer == Layer.AUTOMATIC ? (cortex > 0 ? Layer.CORTICAL : Layer.SUBCORTICAL) : layer;
        int id = chosen == Layer.CORTICAL ? cortex
            : (int) subcortical.value(point[0], point[1], point[2]);
        return id == 0 ? null : new Selection(chosen, id,
            (chosen == Layer.CORTICAL ? cortexNames : subcortexNames).get(id));
    }

    /**
     * Reverses Selection.key: 65541 becomes subcortical id 5. A key whose id has no name gives
     * null.
     */
    Selection selection(int key)
    {
        if (!available() || key <= 0)
            return null;
        Layer layer = key >= 0x10000 ? Layer.SUBCORTICAL : Layer.CORTICAL;
        int id = key >= 0x10000 ? key - 0x10000 : key;
        String name = (layer == Layer.CORTICAL ? cortexNames : subcortexNames).get(id);
        return name == null ? null : new Selection(layer, id, name);
    }

    /**
     * Samples the plane through cutMm normal to axis. h and v are the two remaining axes in
     * ascending order: axis 0 gives (1,2), axis 1 gives (0,2), axis 2 gives (0,1). Keys are stored
     * row-major, with x along h and y along v. When isolated is given it overrides layer: only
     * voxels carrying that region receive its key, and all others get 0.
     */
    AtlasRegionOverlay slice(Layer layer, Selection isolated, int axis, double cutMm)
    {
        if (!available())
            return null;
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("Invalid slice axis");
        // Uses the same rounding and bounds as voxel(); a cut outside the grid gives null.
        double normal = (cutMm - origin[axis]) / spacing[axis];
        if (!Double.isFinite(normal) || normal < -0.5 || normal >= shape[axis] - 0.5)
            return null;
        int h = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;
        int width = shape[h];
        int height = shape[v];
        int[] point = new int[3];
        int[] keys = new int[width * height];
        point[axis] = (int) Math.floor(normal + 0.5);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                point[h] = x;
                point[v] = y;
                int cortex = (int) cortical.value(point[0], point[1], point[2]);
                int tissue = (int) subcortical.value(point[0], point[1], point[2]);
                keys[x + width * y] = isolated != null
                    ? (isolated.layer() == Layer.CORTICAL ? cortex : tissue) == isolated.id()
                        ? isolated.key() : 0
                    : switch (layer) {
                        // Cortical ids pass through unchanged, and subcortical ids take the
                        // 0x10000 offset so the two layers stay distinct in one overlay.
                        case AUTOMATIC -> cortex != 0 ? cortex : tissue == 0 ? 0 : 0x10000 + tissue;
                        case CORTICAL -> cortex;
                        case SUBCORTICAL -> tissue == 0 ? 0 : 0x10000 + tissue;
                    };
            }
        // The origin is the centre of voxel 0, so half a spacing is subtracted to give the outer
        // edge of the first cell.
        return new AtlasRegionOverlay(width, height,
            origin[h] - 0.5 * spacing[h], origin[v] - 0.5 * spacing[v],
            spacing[h], spacing[v], keys);
    }

    /**
     * Samples the same plane as the other slice, but marks only voxels of the selected region in
     * the selected layer, giving a single-colour overlay.
     */
    AtlasRegionOverlay slice(Selection selected, int axis, double cutMm)
    {
        if (!available() || selected == null)
            return null;
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("Invalid slice axis");
        double normal = (cutMm - origin[axis]) / spacing[axis];
        if (!Double.isFinite(normal) || normal < -0.5 || normal >= shape[axis] - 0.5)
            return null;
        int h = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;
        int width = shape[h];
        int height = shape[v];
        int[] point = new int[3];
        point[axis] = (int) Math.floor(normal + 0.5);
        AtlasReviewVolume labels = selected.layer() == Layer.CORTICAL
            ? cortical : subcortical;
        boolean[] mask = new boolean[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                point[h] = x;
                point[v] = y;
                mask[x + width * y] =
                    labels.value(point[0], point[1], point[2]) == selected.id();
            }
        return new AtlasRegionOverlay(width, height,
            origin[h] - 0.5 * spacing[h], origin[v] - 0.5 * spacing[v],
            spacing[h], spacing[v], mask);
    }

    private static String name(AtlasReviewVolume volume, Map<Integer, String> names, int[] point)
    {
        int id = (int) volume.value(point[0], point[1], point[2]);
        // Any nonzero id has a name because volume() rejected unnamed values at load time.
        return id == 0 ? "Unlabelled at this threshold" : names.get(id);
    }
}
