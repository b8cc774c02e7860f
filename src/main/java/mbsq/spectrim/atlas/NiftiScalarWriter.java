/*
 * Writes one float32 map as a single-file NIfTI-1 volume, optionally gzip-compressed when the
 * output name ends in ".gz". A 352-byte little-endian header carries dimensions, voxel spacing, an
 * explicit sform built from the geometry's RAS affine and a truncated description. Voxel values
 * are streamed in 64 KiB chunks into a temporary file beside the output, which is then moved into
 * place.
 */
package mbsq.spectrim.atlas;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/** Writes derived scalar maps as single-file NIfTI-1 volumes in the grid's RAS affine. */
public final class NiftiScalarWriter {

    public static void write(Path output, VoxelGeometry geometry, float[] data, String description)
            throws IOException {
        if (data.length != geometry.size()) {
            throw new IllegalArgumentException("Scalar map size does not match geometry");
        }
        // The dimension fields are signed 16-bit, so larger grids cannot be encoded.
        if (geometry.nx > Short.MAX_VALUE || geometry.ny > Short.MAX_VALUE
                || geometry.nz > Short.MAX_VALUE) {
            throw new IOException("Grid exceeds NIfTI-1 dimensions");
        }
        // 348 header bytes plus four zero extension bytes; voxel data therefore starts at 352,
        // matching vox_offset written below.
        ByteBuffer h = ByteBuffer.allocate(352).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(0, 348);
        // dim[0] = 3 spatial dimensions; the loop then fills dim[0..6] starting at offset 42 with
        // the grid sizes and trailing ones.
        h.putShort(40, (short) 3);
        int[] dim = {geometry.nx, geometry.ny, geometry.nz, 1, 1, 1, 1};
        for (int i = 0; i < dim.length; i++) {
            h.putShort(42 + 2 * i, (short) dim[i]);
        }
        h.putShort(70, (short) 16);  // float32
        h.putShort(72, (short) 32);
        // pixdim[0] (the qform handedness factor) is 1, followed by the three axis spacings.
        h.putFloat(76, 1);
        for (int axis = 0; axis < 3; axis++) {
            h.putFloat(80 + 4 * axis, (float) geometry.spacing(axis));
        }
        h.putFloat(108, 352);
        h.putFloat(112, 1);
        // xyzt_units 2 declares millimetres.
        h.put(123, (byte) 2);
        byte[] descriptionBytes = description.getBytes(StandardCharsets.US_ASCII);
        // At most 79 bytes are copied into the 80-byte descrip field, so the last byte always
        // stays zero.
        System.arraycopy(descriptionBytes, 0, h.array(), 148,
                Math.min(79, descriptionBytes.length));
        h.putShort(252, (short) 0);     // qform code unknown
        h.putShort(254, (short) 1);     // explicit sform
        double[][] affine = geometry.rasAffine();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                h.putFloat(280 + 16 * r + 4 * c, (float) affine[r][c]);
            }
        }
        h.put(344, (byte) 'n');
        h.put(345, (byte) '+');
        h.put(346, (byte) '1');

        // Creating the temporary file in the output's own folder keeps the final move on one file
        // system.
        Path temporary = Files.createTempFile(output.toAbsolutePath().getParent(),
                ".nifti-", ".tmp");
        try {
            try (OutputStream fileOut = Files.newOutputStream(temporary);
                 OutputStream out = new BufferedOutputStream(output.toString().endsWith(".gz")
                         ? new GZIPOutputStream(fileOut) : fileOut)) {
                out.write(h.array());
                ByteBuffer chunk = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
                for (float value : data) {
                    // The chunk is flushed only when full, before the next put, so the partial
                    // remainder is written after the loop; cancellation is checked once per 16,384
                    // values.
                    if (!chunk.hasRemaining()) {
                        DicomGeometrySeries.checkCancelled();
                        out.write(chunk.array());
                        chunk.clear();
                    }
                    chunk.putFloat(value);
                }
                out.write(chunk.array(), 0, chunk.position());
            }
            // After a successful move the temporary path no longer exists, so the finally block
            // deletes nothing; on any failure it removes the partial file.
            Files.move(temporary, output);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private NiftiScalarWriter() {
    }
}
