/*
 * Builds a scanner-space Prepared bundle from an anatomical DICOM series, an MRSI geometry
 * reference series and a raw SID file, and exports it. prepare derives the MRSI grid from the
 * reference and checks the SID size against it. It then reads the anatomy as rescaled floats,
 * takes a per-voxel RMS of the complex spectra and estimates how much of each MRSI voxel lies
 * inside the anatomical lattice, then writes a text report. export writes those arrays as NIfTI
 * volumes, together with the report, JSON metadata and a PNG preview, into a fresh folder that
 * ends marked COMPLETE or INCOMPLETE. The long loops call DicomGeometrySeries.checkCancelled once
 * per slice or voxel.
 */
package mbsq.spectrim.atlas;

import com.google.gson.GsonBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

/** Scanner-native preparation package. It deliberately performs no normalization or tissue correction. */
public final class NativeAtlasPreparation {
    public enum Contrast { T2, T1, MP2RAGE_UNI, FLAIR, OTHER }

    /**
     * The compact constructor stores a copy and rejects arrays whose length differs from
     * geometry.size(). The accessor returns another copy, so callers never share the stored array.
     */
    public record ScalarMap(String name, String units, VoxelGeometry geometry, float[] values) {
        public ScalarMap { values = values.clone(); if (values.length != geometry.size()) throw new IllegalArgumentException("Map dimensions"); }
        public float[] values() { return values.clone(); }
    }

    /**
     * anatomyValues follow the anatomy geometry, while sidRms and fovFraction follow the mrsi grid
     * with one value per voxel.
     */
    public record Prepared(DicomGeometrySeries anatomy, DicomGeometrySeries reference, DicomGeometrySeries.Convention convention,
            Contrast contrast, Path sid, int samples, VoxelGeometry mrsi, float[] anatomyValues, float[] sidRms,
            float[] fovFraction, String report) {}

    private NativeAtlasPreparation() {}

    /**
     * Each complex float32 sample takes 8 bytes per voxel, so the file must be a positive whole
     * multiple of 8*grid.size(). For example, a 16x16x1 grid needs 2048 bytes per sample, and a
     * 2,097,152-byte file gives 1024 samples.
     */
    public static int sidSamples(Path file, VoxelGeometry grid) throws IOException {
        long sampleBytes = 8L * grid.size(), size = Files.size(file);
        if (size == 0 || size % sampleBytes != 0 || size / sampleBytes > Integer.MAX_VALUE)
            throw new IOException("SID length does not match the dummy-DICOM grid and complex float32 samples");
        return Math.toIntExact(size / sampleBytes);
    }

    public static Prepared prepare(DicomGeometrySeries anatomy, DicomGeometrySeries reference,
                                   DicomGeometrySeries.Convention convention, Contrast contrast, Path sid) throws IOException {
        // The reference only supplies geometry, so the anatomy must be a different series object
        // and not a dummy.
        if (anatomy == reference || anatomy.dummy) throw new IOException("Select real anatomical images separately from the MRSI geometry reference");
        VoxelGeometry mrsi = reference.mrsiGeometry(convention);
        // The sample count is fixed here and passed to readSidRms, which checks it against the
        // file again.
        int samples = sidSamples(sid, mrsi);
        float[] anatomicalValues = readAnatomy(anatomy), rms = readSidRms(sid, mrsi, samples);
        float[] fraction = fovFractions(mrsi, anatomy.geometry);
        return new Prepared(anatomy, reference, convention, contrast, sid, samples, mrsi, anatomicalValues, rms, fraction,
                report(anatomy, reference, convention, contrast, mrsi, samples, fraction));
    }

    /**
     * Reads one file per z plane in slice-list order and fills out at z*nx*ny. Only single-sample
     * monochrome images with 8 or 16 allocated bits and consistent stored and high bits are
     * accepted. Each value becomes stored value * slope + intercept.
     */
    public static float[] readAnatomy(DicomGeometrySeries series) throws IOException {
        VoxelGeometry grid = series.geometry;
        float[] out = new float[grid.size()];
        int plane = grid.nx * grid.ny;
        for (int z = 0; z < grid.nz; z++) {
            DicomGeometrySeries.checkCancelled();
            DicomObject d;
            try (DicomInputStream in = new DicomInputStream(series.slices.get(z).file().toFile())) { d = in.readDicomObject(); }
            DicomElement px = d.get(Tag.PixelData);
            if (px == null || px.hasFragments()) throw new IOException("Atlas preparation currently reads uncompressed classic image DICOM; decompress this series first using the existing DICOM tools");
            int bits = d.getInt(Tag.BitsAllocated), stored = d.getInt(Tag.BitsStored), high = d.getInt(Tag.HighBit);
            if (d.getInt(Tag.SamplesPerPixel, 1) != 1 || (bits != 8 && bits != 16)
                    || stored < 1 || stored > bits || high < stored - 1 || high >= bits)
                throw new IOException("Unsupported anatomical pixel encoding");
            String photometric = d.getString(Tag.PhotometricInterpretation);
            if (!"MONOCHROME1".equals(photometric) && !"MONOCHROME2".equals(photometric))
                throw new IOException("Anatomy must be monochrome");
            boolean signed = d.getInt(Tag.PixelRepresentation) == 1;
            double slope = d.getDouble(Tag.RescaleSlope, 1), intercept = d.getDouble(Tag.RescaleIntercept, 0);
            // A zero or non-finite slope, or a non-finite intercept, is rejected instead of
            // producing degenerate or NaN voxels.
            if (!Double.isFinite(slope) || slope == 0 || !Double.isFinite(intercept)) throw new IOException("Invalid anatomical rescale values");
            short[] s = bits == 16 ? d.getShorts(Tag.PixelData) : null;
            byte[] b = bits == 8 ? d.getBytes(Tag.PixelData) : null;
            if ((bits == 16 ? s.length : b.length) < plane) throw new IOException("Truncated anatomical pixel data");
            // The stored bits lie at bit positions high-stored+1 through high. For example,
            // stored=12 and high=15 give shift=4, mask=0xfff and sign=0x800.
            int mask = (1 << stored) - 1, shift = high - stored + 1, sign = 1 << (stored - 1);
            for (int p = 0; p < plane; p++) {
                // The shift binds tighter than the mask, so the pixel is shifted down first and
                // then masked.
                int v = (bits == 16 ? (s[p] & 0xffff) : (b[p] & 0xff)) >>> shift & mask;
                // Two's-complement extension within the stored width: with stored=12, 0xfff
                // becomes 4095-4096=-1.
                if (signed && (v & sign) != 0) v -= 1 << stored;
                out[z * plane + p] = (float) (v * slope + intercept);
            }
        }
        return out;
    }

    /**
     * The SID is read voxel by voxel: each voxel holds samples little-endian float pairs, real
     * then imaginary. The RMS is sqrt(mean(re²+im²)). For example, samples (3,4) and (0,0) give
     * sqrt(25/2)≈3.536.
     */
    public static float[] readSidRms(Path sid, VoxelGeometry grid, int samples) throws IOException {
        // Guards against the file changing size between prepare's check and this read.
        if (samples != sidSamples(sid, grid)) throw new IOException("SID changed during inspection");
        float[] out = new float[grid.size()];
        ByteBuffer spectrum = ByteBuffer.allocate(Math.multiplyExact(8, samples)).order(ByteOrder.LITTLE_ENDIAN);
        try (FileChannel in = FileChannel.open(sid, StandardOpenOption.READ)) {
            for (int voxel = 0; voxel < out.length; voxel++) {
                DicomGeometrySeries.checkCancelled();
                spectrum.clear();
                while (spectrum.hasRemaining()) if (in.read(spectrum) < 0) throw new EOFException("Truncated SID");
                // flip switches the buffer from filling to reading, starting at the first float.
                spectrum.flip();
                double sum = 0; boolean finite = true;
                for (int s = 0; s < samples; s++) {
                    double re = spectrum.getFloat(), im = spectrum.getFloat();
                    finite &= Double.isFinite(re) && Double.isFinite(im); sum += re * re + im * im;
                }
                // Any non-finite component makes the whole voxel NaN, which suggest then treats as
                // having no signal.
                out[voxel] = finite ? (float) Math.sqrt(sum / samples) : Float.NaN;
            }
        }
        return out;
    }

    /**
     * Samples each MRSI voxel at 27 points offset by -1/3, 0 and +1/3 voxel along each axis, and
     * tests each point with anatomy.contains in patient coordinates. The fraction is the inside
     * count over 27, so 18 inside points give about 0.667.
     */
    public static float[] fovFractions(VoxelGeometry mrsi, VoxelGeometry anatomy) throws IOException {
        float[] out = new float[mrsi.size()];
        double[] o = {-1d / 3d, 0, 1d / 3d};
        for (int z = 0; z < mrsi.nz; z++) for (int y = 0; y < mrsi.ny; y++) for (int x = 0; x < mrsi.nx; x++) {
            DicomGeometrySeries.checkCancelled();
            int inside = 0;
            for (double dz : o) for (double dy : o) for (double dx : o)
                if (anatomy.contains(mrsi.patient(x + dx, y + dy, z + dz))) inside++;
            out[mrsi.offset(x, y, z)] = inside / 27f;
        }
        return out;
    }

    /**
     * Classifies each fraction as full (exactly 1), outside (exactly 0) or partial.
     */
    private static String report(DicomGeometrySeries anatomy, DicomGeometrySeries reference,
                                 DicomGeometrySeries.Convention convention, Contrast contrast, VoxelGeometry mrsi,
                                 int samples, float[] fov) {
        int full = 0, partial = 0, none = 0;
        for (float f : fov) if (f == 1) full++; else if (f == 0) none++; else partial++;
        // The gap is slice spacing minus thickness. For example, spacing 6 and thickness 5 give 1;
        // an overlap such as spacing 4 with thickness 5 prints as 0 through Math.max.
        double gap = anatomy.geometry.spacing(2) - anatomy.thickness;
        return "Native atlas preparation — scanner space\n\n" +
                "Anatomical contrast: " + contrast + "\nAnatomy: " + anatomy +
                "\nAnatomical sampling: " + anatomy.geometry + '\n' +
                String.format(Locale.ROOT, "Slice thickness %.4f mm; spacing %.4f mm; gap %.4f mm.\n",
                        anatomy.thickness, anatomy.geometry.spacing(2), Math.max(0, gap)) +
                "MRSI geometry source: " + reference + "\nConvention: " + convention + "\nMRSI: " + mrsi +
                "\nSID complex samples per voxel: " + samples + "\nRaw DICOM first-pixel LPS: " +
                Arrays.toString(reference.geometry.origin()) + "\nMRSI first-voxel centre LPS: " + Arrays.toString(mrsi.origin()) +
                "\nEstimated anatomical-FOV overlap (27 samples/voxel): full=" + full + ", partial=" + partial + ", outside=" + none +
                "\n\nThe overlay uses scanner coordinates; motion and anatomical alignment require visual review.\n" +
                "Different or generated FrameOfReferenceUIDs do not establish alignment.\n" +
                "SID RMS is a diagnostic signal magnitude, not a fitted metabolite concentration.\n" +
                "FOV overlap is neither a brain mask nor a spectral quality mask and does not exclude slice gaps.\n" +
                "Anatomy retains actual slice spacing; no extra planes are generated across gaps.\n" +
                "Atlas normalization and tissue correction have not been performed.\n";
    }

    /**
     * A non-null map must match the MRSI grid to within 0.05 by maximumCornerDifference. Output
     * goes into a new uniquely named native-atlas- folder under parent, so earlier exports are
     * never overwritten.
     */
    public static Path export(Prepared p, Path parent, boolean reviewed, ScalarMap map) throws IOException {
        if (map != null && p.mrsi.maximumCornerDifference(map.geometry()) > 0.05)
            throw new IOException("Current map geometry differs from the selected dummy-DICOM grid");
        Files.createDirectories(parent);
        Path folder = Files.createTempDirectory(parent, "native-atlas-");
        boolean complete = false;
        try {
            NiftiScalarWriter.write(folder.resolve("anatomy_" + p.contrast + ".nii.gz"), p.anatomy.geometry,
                p.anatomyValues, "Native anatomy; scanner RAS mm");
            // An all-ones volume that records the grid extent only.
            float[] grid = new float[p.mrsi.size()]; Arrays.fill(grid, 1f);
            NiftiScalarWriter.write(folder.resolve("mrsi_grid.nii.gz"), p.mrsi, grid, "MRSI acquisition grid support; not brain mask");
            NiftiScalarWriter.write(folder.resolve("mrsi_sid_rms.nii.gz"), p.mrsi, p.sidRms, "SID spectral RMS; diagnostic; not metabolite concentration");
            NiftiScalarWriter.write(folder.resolve("mrsi_anatomy_fov_fraction.nii.gz"), p.mrsi, p.fovFraction, "Approximate anatomical FOV fraction; not quality mask");
            if (map != null) {
                float[] values = map.values();
                float[] valid = new float[values.length];
                // The valid volume is 1 exactly where the map value is finite and 0 for NaN or
                // infinity.
                for (int i = 0; i < values.length; i++) valid[i] = Float.isFinite(values[i]) ? 1f : 0f;
                NiftiScalarWriter.write(folder.resolve("mrsi_current_scalar_map.nii.gz"), p.mrsi, values, "Native scalar map: " + map.name());
                NiftiScalarWriter.write(folder.resolve("mrsi_current_scalar_valid.nii.gz"), p.mrsi, valid, "Finite map values; not spectral quality assessment");
            }
            Files.writeString(folder.resolve("geometry-report.txt"), p.report + "\nVisual review recorded: " + reviewed + "\n", StandardCharsets.UTF_8);
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("Workflow", "spectrIm-QMRS native atlas preparation, stage 1");
            metadata.put("Space", "scanner");
            metadata.put("AnatomicalContrast", p.contrast.toString());
            metadata.put("AtlasNormalizationPerformed", false); metadata.put("TissueCorrectionPerformed", false);
            metadata.put("GeometryConvention", p.convention.toString());
            metadata.put("VisualAlignmentReviewed", reviewed);
            metadata.put("MRSIVoxelToRAS", p.mrsi.rasAffine());
            metadata.put("AnatomyVoxelToRAS", p.anatomy.geometry.rasAffine());
            metadata.put("MRSIShape", new int[]{p.mrsi.nx, p.mrsi.ny, p.mrsi.nz});
            metadata.put("SIDFileName", p.sid.getFileName().toString());
            metadata.put("SIDComplexSamples", p.samples);
            metadata.put("AnatomySliceThicknessMm", p.anatomy.thickness);
            metadata.put("AnatomySliceSpacingMm", p.anatomy.geometry.spacing(2));
            metadata.put("AnatomySliceGapHandling", "Original planes at actual slice spacing; no extra planes generated. NIfTI lattice does not encode thinner acquired slice support; consult slice thickness.");
            metadata.put("FOVFractionMethod", "3x3x3 equal subvoxel samples; anatomical lattice FOV only, excluding neither interslice gaps nor nonbrain tissue");
            metadata.put("SIDRMSMeaning", "sqrt(mean(real^2+imag^2)); arbitrary units; no metabolite quantification");
            metadata.put("MRSISourceFiles", p.reference.slices.stream().map(s -> s.file().getFileName().toString()).toList());
            metadata.put("AnatomySourceFiles", p.anatomy.slices.stream().map(s -> s.file().getFileName().toString()).toList());
            // True only when both series carry the same non-null UID; two nulls count as no match.
            metadata.put("FrameOfReferenceUIDMatch", Objects.equals(p.reference.frameUid, p.anatomy.frameUid) && p.reference.frameUid != null);
            if (map != null) { metadata.put("ScalarMapName", map.name()); metadata.put("ScalarMapUnits", map.units()); }
            Files.writeString(folder.resolve("preparation.json"), new GsonBuilder().setPrettyPrinting().create().toJson(metadata), StandardCharsets.UTF_8);
            // Integer division picks the middle anatomical plane, so nz=5 gives index 2.
            int z = p.anatomy.geometry.nz / 2;
            ImageIO.write(GridOverlayPanel.render(p, z, true), "PNG", folder.resolve("overlay_preview.png").toFile());
            // Written after every other file, so its presence means all earlier writes succeeded.
            Files.writeString(folder.resolve("COMPLETE"), "Native export complete\n", StandardCharsets.US_ASCII);
            complete = true;
            return folder;
        } finally {
            // Any exception or cancellation before complete is set leaves an INCOMPLETE marker
            // beside whatever files were already written.
            if (!complete) Files.writeString(folder.resolve("INCOMPLETE"), "Export failed or was cancelled; do not use this bundle\n", StandardCharsets.US_ASCII);
        }
    }
}
