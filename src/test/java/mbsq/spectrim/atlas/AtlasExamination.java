/*
 * Writes a small test examination into a folder and reads geometry back from NIfTI-1 output. write
 * produces ten 40 x 40 T2 slices and two 8 x 8 MRSI grid slices as dcm4che2 DICOM files, all on
 * one axial frame of reference centred on 0. It also writes a little-endian float file with
 * SAMPLES pairs per voxel for all 128 grid voxels, and a .tfr file of per-voxel NAA records whose
 * value depends on which side of x = 0 the voxel lies. useStandInRuntime points the atlas system
 * properties at the stubs folder and at a python3 found on PATH.
 */
package mbsq.spectrim.atlas;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

/**
 * A made-up examination: an axial T2 series (40 x 40 x 10, 2 mm) and a dummy MRSI series (8 x 8 x
 * 2, 10 mm) centred on the scanner origin, a SID with 4 samples per voxel and a .tfr whose NAA Area
 * is 2 on the patient's left (LPS x > 0) and 5 on the right. Points the atlas runtime at the
 * stand-in under stubs/.
 */
final class AtlasExamination {
    /**
     * Sets both the size of each voxel's block in csi.sid and the size of the zero block at the
     * start of csi.tfr.
     */
    static final int SAMPLES = 4;

    private AtlasExamination() {}

    static void useStandInRuntime() {
        // Resolved against the working folder, so the tests must run from the folder that contains
        // stubs.
        System.setProperty("spectrim.atlas.home", Path.of("stubs").toAbsolutePath().toString());
        // The loop does not stop at the first match, so the last folder on PATH with an executable
        // python3 wins. An unset PATH gives null and a NullPointerException here.
        for (String dir : System.getenv("PATH").split(File.pathSeparator))
            if (Files.isExecutable(Path.of(dir, "python3")))
                System.setProperty("spectrim.atlas.python", Path.of(dir, "python3").toString());
    }

    static Path write(Path root, String anatomyDescription) throws IOException {
        Path exam = Files.createDirectories(root.resolve("exam"));
        // Slice k starts at z = -9 + 2k, so k = 0..9 covers -9..9 mm in 2 mm steps. The in-plane
        // position -39 with 40 pixels of 2 mm spans -40..40 mm.
        for (int k = 0; k < 10; k++)
            dicom(exam.resolve("t2_" + k + ".dcm"), anatomyDescription, "1.2.826.0.1.1", 40, 2, 2,
                new double[] {-39, -39, -9 + 2 * k}, k);
        // The dummy grid's first pixel is the in-plane corner of the first voxel (spectrIm dummy).
        for (int k = 0; k < 2; k++)
            dicom(exam.resolve("dummy_" + k + ".dcm"), "Dummy MRSI grid", "1.2.826.0.1.2", 8, 10, 10,
                new double[] {-40, -40, -5 + 10 * k}, k);
        // 128 voxels = 8 x 8 x 2, with 8 bytes (two floats) per sample. Each voxel's first float
        // is voxel + 1 and its second is 0, so voxel 0 holds 1.0 and voxel 127 holds 128.0.
        ByteBuffer sid = ByteBuffer.allocate(8 * SAMPLES * 128).order(ByteOrder.LITTLE_ENDIAN);
        for (int voxel = 0; voxel < 128; voxel++)
            for (int s = 0; s < SAMPLES; s++) sid.putFloat(voxel + 1).putFloat(0);
        Files.write(exam.resolve("csi.sid"), sid.array());
        try (DataOutputStream tfr = new DataOutputStream(Files.newOutputStream(exam.resolve("csi.tfr")))) {
            // A block of 16 x SAMPLES x 128 zero bytes comes before the per-voxel records.
            tfr.write(new byte[16 * SAMPLES * 128]);
            // Records run x outermost, then y, then z, each keyed by the text "x_y_z". writeUTF
            // writes a two-byte length before the characters.
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) for (int z = 0; z < 2; z++) {
                tfr.writeUTF(x + "_" + y + "_" + z);
                tfr.writeInt(12);
                tfr.writeInt(1);
                tfr.writeUTF("NAA");
                tfr.writeInt(1);
                // -35 + 10x is the voxel centre in x: the corner -40, plus half a voxel 5, plus 10
                // mm per step. For x = 3 that is -5, giving 5. For x = 4 it is 5, giving 2. So x
                // 0..3 hold 5 and x 4..7 hold 2, and the other four values are the same for every
                // voxel.
                for (double value : new double[] {-35 + 10 * x > 0 ? 2 : 5, 100, 10, 3, 1}) tfr.writeDouble(value);
            }
        }
        return exam;
    }

    private static void dicom(Path file, String description, String series, int size, double pixel,
                              double thickness, double[] position, int instance) throws IOException {
        BasicDicomObject d = new BasicDicomObject();
        d.putString(Tag.SOPClassUID, VR.UI, UID.MRImageStorage);
        // Instance numbers start at 0, so the UIDs end in .1, .2 and so on.
        d.putString(Tag.SOPInstanceUID, VR.UI, series + "." + (instance + 1));
        d.putString(Tag.SeriesInstanceUID, VR.UI, series);
        d.putString(Tag.FrameOfReferenceUID, VR.UI, "1.2.826.0.1.9");
        d.putString(Tag.SeriesDescription, VR.LO, description);
        d.putDoubles(Tag.ImagePositionPatient, VR.DS, position);
        // Rows run along +x and columns along +y, which makes every slice axial.
        d.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] {1, 0, 0, 0, 1, 0});
        d.putDoubles(Tag.PixelSpacing, VR.DS, new double[] {pixel, pixel});
        d.putDouble(Tag.SliceThickness, VR.DS, thickness);
        d.putInt(Tag.Rows, VR.US, size);
        d.putInt(Tag.Columns, VR.US, size);
        d.putInt(Tag.SamplesPerPixel, VR.US, 1);
        d.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        d.putInt(Tag.BitsAllocated, VR.US, 16);
        // 16 bits are allocated per pixel, 12 are stored, and the high bit is 11, unsigned.
        d.putInt(Tag.BitsStored, VR.US, 12);
        d.putInt(Tag.HighBit, VR.US, 11);
        d.putInt(Tag.PixelRepresentation, VR.US, 0);
        ByteBuffer pixels = ByteBuffer.allocate(2 * size * size).order(ByteOrder.LITTLE_ENDIAN);
        // Each pixel is 100 plus its column index, so every row is the same ramp: 100..139 for T2
        // and 100..107 for the grid.
        for (int p = 0; p < size * size; p++) pixels.putShort((short) (100 + p % size));
        d.putBytes(Tag.PixelData, VR.OW, pixels.array());
        d.initFileMetaInformation(UID.ExplicitVRLittleEndian);
        try (DicomOutputStream out = new DicomOutputStream(file.toFile())) { out.writeDicomFile(d); }
    }

    /** The dimensions and the sform rows of a gzip NIfTI-1 header: {nx, ny, nz}, then 3 x 4 floats. */
    static float[] niftiGeometry(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            // The NIfTI-1 header is 348 bytes. dim[1..3] are shorts at offset 42, and the srow_x,
            // srow_y and srow_z rows are 12 floats from offset 280. A file shorter than the header
            // leaves the buffer too small, and the reads below throw.
            ByteBuffer h = ByteBuffer.wrap(in.readNBytes(348)).order(ByteOrder.LITTLE_ENDIAN);
            float[] result = new float[15];
            for (int i = 0; i < 3; i++) result[i] = h.getShort(42 + 2 * i);
            for (int i = 0; i < 12; i++) result[3 + i] = h.getFloat(280 + 4 * i);
            return result;
        }
    }
}
