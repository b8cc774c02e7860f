/*
 * Converts between three forms of a choice of MRSI z-planes: a per-plane boolean array,
 * comma-separated 1-based text, and a voxel support mask. suggest derives a first choice from the
 * SID RMS of a Prepared bundle, and format and parse turn the array into text and back. support
 * expands the array into a volume. format also acts as the no-selection check in parse and
 * support.
 */
package mbsq.spectrim.atlas;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringJoiner;

/** Parses and converts 1-based acquired MRSI slice numbers to a geometric support mask. */
public final class MrsiSliceSelection {
    private MrsiSliceSelection() {}

    /**
     * Marks plane z when any voxel in it has a finite, nonzero RMS, reading sidRms at z*nx*ny
     * onwards as one contiguous plane. For example, with nz=3 and signal only in plane index 1,
     * the result is {false,true,false}.
     */
    public static boolean[] suggest(NativeAtlasPreparation.Prepared p) {
        boolean[] selected = new boolean[p.mrsi().nz];
        int plane = p.mrsi().nx * p.mrsi().ny;
        boolean any = false;
        for (int z = 0; z < selected.length; z++) {
            // The break stops scanning a plane at its first qualifying voxel.
            for (int offset = z * plane; offset < (z + 1) * plane; offset++)
                if (Float.isFinite(p.sidRms()[offset]) && p.sidRms()[offset] != 0f) {
                    selected[z] = true;
                    any = true;
                    break;
                }
        }
        // When no plane has usable signal, every plane is selected, so the result is never all
        // false.
        if (!any) Arrays.fill(selected, true);
        return selected;
    }

    /**
     * Lists selected indices plus one, without range compression; {true,false,true} becomes "1,3",
     * and no selection gives an empty string.
     */
    public static String format(boolean[] selected) {
        StringJoiner out = new StringJoiner(",");
        for (int i = 0; i < selected.length; i++) if (selected[i]) out.add(Integer.toString(i + 1));
        return out.toString();
    }

    /**
     * Accepts items such as "2" or "1-13" joined by commas; overlapping items simply set the same
     * planes again. A non-number, a reversed range or a value outside 1..slices, including blank
     * text, ends as an IOException naming the stored plane count.
     */
    public static boolean[] parse(String text, int slices) throws IOException {
        boolean[] selected = new boolean[slices];
        try {
            for (String comma : text.trim().split(",")) {
                // The limit of -1 keeps trailing empty pieces, so "3-" yields an empty second part
                // that fails to parse, and "-2" yields an empty first part.
                String[] part = comma.trim().split("-", -1);
                // "1-2-3" splits into three parts and is rejected here.
                if (part.length < 1 || part.length > 2) throw new NumberFormatException();
                int first = Integer.parseInt(part[0].trim());
                int last = part.length == 1 ? first : Integer.parseInt(part[1].trim());
                if (first < 1 || last < first || last > slices) throw new NumberFormatException();
                for (int slice = first; slice <= last; slice++) selected[slice - 1] = true;
            }
        } catch (NumberFormatException invalid) {
            throw new IOException("Enter measured MRSI slices as 1-based numbers or ranges, for example 2 or 1-13. Stored planes: " + slices);
        }
        // Reached only when parsing succeeded but nothing was selected.
        if (format(selected).isEmpty()) throw new IOException("Select at least one measured MRSI slice");
        return selected;
    }

    /**
     * Needs one flag per geometry plane; each selected plane is filled with 1 and every other
     * voxel stays 0.
     */
    public static float[] support(VoxelGeometry geometry, boolean[] selected) throws IOException {
        if (selected.length != geometry.nz || format(selected).isEmpty())
            throw new IOException("Select at least one measured MRSI slice");
        float[] out = new float[geometry.size()];
        int plane = geometry.nx * geometry.ny;
        for (int z = 0; z < geometry.nz; z++)
            if (selected[z]) Arrays.fill(out, z * plane, (z + 1) * plane, 1f);
        return out;
    }
}
