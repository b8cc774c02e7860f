/*
 * Scans a directory tree for DICOM image headers, groups classic single-frame slices by series UID
 * and turns each group into a checked, evenly spaced voxel grid. scan reads headers only up to the
 * pixel data, collects SID files and diagnostics, and builds one instance per group. The
 * constructor sorts slices along the slice normal, requires all of them to share size,
 * orientation, spacing, thickness and frame of reference, and to lie evenly along one line, then
 * builds a VoxelGeometry. mrsiGeometry reinterprets that grid for the chosen convention.
 */
package mbsq.spectrim.atlas;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;

/** A complete DICOM volume geometry discovered without decoding image pixels. */
public final class DicomGeometrySeries {
  /**
   * Selects how the stored origin is read: as voxel centres, or as in-plane grid corners, which
   * mrsiGeometry shifts half a step in both in-plane directions.
   */
  public enum Convention {
    DICOM_CENTRES("DICOM voxel centres"),
    SPECTRIM_DUMMY("spectrIm dummy: in-plane grid corners");

    private final String label;
    Convention(String label) { this.label = label; }

    @Override public String toString() { return label; }
  }

  /**
   * header holds tags only up to PixelData; position is ImagePositionPatient.
   */
  public record Slice(Path file, DicomObject header, double[] position) { }
  public record Scan(List<DicomGeometrySeries> series, List<Path> sidFiles,
      List<String> diagnostics) { }

  public final String description;
  public final String uid;
  public final String frameUid;
  public final List<Slice> slices;
  public final VoxelGeometry geometry;
  public final double thickness;
  public final boolean dummy;

  private DicomGeometrySeries(List<Slice> input) throws IOException {
    Slice first = input.get(0);
    DicomObject d = first.header();
    description = Objects.toString(d.getString(Tag.SeriesDescription), "Unnamed image series");
    uid = d.getString(Tag.SeriesInstanceUID);
    frameUid = d.getString(Tag.FrameOfReferenceUID);
    // Dummy series are recognised by description or protocol name; the constructor stores the flag
    // but does not use it.
    dummy = description.toLowerCase(Locale.ROOT).contains("dummy mrsi") ||
        Objects.toString(d.getString(Tag.ProtocolName), "").equalsIgnoreCase("TwixDummyMRSI");
    int cols = d.getInt(Tag.Columns), rows = d.getInt(Tag.Rows);
    double[] o = required(d, Tag.ImageOrientationPatient, 6);
    double[] sp = required(d, Tag.PixelSpacing, 2);
    // The first three cosines are the row direction and the last three the column direction; their
    // cross product is the slice normal.
    double[] x = Arrays.copyOfRange(o, 0, 3), y = Arrays.copyOfRange(o, 3, 6);
    double[] normal = VoxelGeometry.cross(x, y);
    // Both directions must be unit length and orthogonal to within 1e-4.
    if (Math.abs(VoxelGeometry.norm(x) - 1) > 1e-4 || Math.abs(VoxelGeometry.norm(y) - 1) > 1e-4 ||
        Math.abs(VoxelGeometry.dot(x, y)) > 1e-4) throw new IOException("Invalid direction cosines in " + description);
    if (sp[0] <= 0 || sp[1] <= 0) throw new IOException("Invalid pixel spacing");
    thickness = d.getDouble(Tag.SliceThickness, Double.NaN);
    if (!Double.isFinite(thickness) || thickness <= 0) throw new IOException("Missing positive SliceThickness in " + description);
    List<Slice> ordered = new ArrayList<>(input);
    // Ordering by projection onto the normal stacks slices along space, whatever their file order.
    ordered.sort(Comparator.comparingDouble(s -> VoxelGeometry.dot(s.position(), normal)));
    // The step is the mean spacing from the first to the last slice; e.g. slices at 0 and 12 mm
    // along the normal over 4 slices give 4 mm. A single slice uses SpacingBetweenSlices along the
    // normal, defaulting to the thickness.
    double[] z = ordered.size() > 1 ? VoxelGeometry.scale(VoxelGeometry.subtract(
        ordered.get(ordered.size() - 1).position(), ordered.get(0).position()), 1.0 / (ordered.size() - 1)) :
        VoxelGeometry.scale(normal, d.getDouble(Tag.SpacingBetweenSlices, thickness));
    // A non-positive step means the first and last slices coincide, for instance two files at the
    // same position.
    if (VoxelGeometry.dot(z, normal) <= 0) throw new IOException("Duplicate slice positions or invalid spacing in " + description);
    for (int k = 0; k < ordered.size(); ++k) {
      Slice s = ordered.get(k);
      DicomObject h = s.header();
      if (h.getInt(Tag.NumberOfFrames, 1) != 1) {
        throw new IOException("Enhanced/multiframe DICOM requires conversion before atlas preparation");
      }
      if (cols != h.getInt(Tag.Columns) || rows != h.getInt(Tag.Rows) ||
          !Objects.equals(frameUid, h.getString(Tag.FrameOfReferenceUID)))
        throw new IOException("Inconsistent dimensions or FrameOfReferenceUID in " + description);
      if (distance(required(h, Tag.ImageOrientationPatient, 6), o) > 1e-4 ||
          distance(required(h, Tag.PixelSpacing, 2), sp) > 1e-4)
        throw new IOException("Inconsistent orientation or pixel spacing in " + description);
      double sliceThickness = h.getDouble(Tag.SliceThickness, Double.NaN);
      if (!Double.isFinite(sliceThickness) || Math.abs(sliceThickness - thickness) > 1e-3)
        throw new IOException("Inconsistent slice thickness in " + description);
      // Each slice must lie within 0.05 mm of origin + k·step, catching gaps, repeats and uneven
      // spacing that the mean step hides.
      if (VoxelGeometry.norm(VoxelGeometry.subtract(s.position(), VoxelGeometry.add(
          ordered.get(0).position(), VoxelGeometry.scale(z, k)))) > .05)
        throw new IOException("Irregular or duplicate slice positions in " + description);
    }
    slices = List.copyOf(ordered);
    // PixelSpacing lists the spacing between rows first, so the row direction x steps by sp[1],
    // the distance between columns, and y by sp[0].
    geometry = new VoxelGeometry(cols, rows, ordered.size(), ordered.get(0).position(),
        VoxelGeometry.scale(x, sp[1]), VoxelGeometry.scale(y, sp[0]), z);
  }

  public VoxelGeometry mrsiGeometry(Convention convention) {
    if (convention == Convention.DICOM_CENTRES) return geometry;
    // E.g. in-plane steps (2,0,0) and (0,2,0) move the origin by (1,1,0); the steps and size are
    // kept.
    double[] centre = VoxelGeometry.add(geometry.origin(),
        VoxelGeometry.scale(VoxelGeometry.add(geometry.step(0), geometry.step(1)), .5));
    return new VoxelGeometry(geometry.nx, geometry.ny, geometry.nz, centre,
        geometry.step(0), geometry.step(1), geometry.step(2));
  }

  public static Scan scan(Path root) throws IOException {
    if (!Files.isDirectory(root)) throw new IOException("Select an examination directory");
    Map<String, List<Slice>> grouped = new LinkedHashMap<>();
    List<Path> sid = new ArrayList<>();
    List<String> diagnostics = new ArrayList<>();
    try (Stream<Path> stream = Files.walk(root)) {
      // Sorted traversal keeps file, series and diagnostic order stable; the LinkedHashMap keeps
      // series in first-seen order.
      for (Path file : stream.filter(Files::isRegularFile).sorted().toList()) {
        checkCancelled();
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".sid")) { sid.add(file); continue; }
        // Files without an extension are also tried as DICOM; other extensions are skipped.
        if (!name.endsWith(".dcm") && !name.endsWith(".ima") && name.contains(".")) continue;
        DicomObject d;
        try (DicomInputStream in = new DicomInputStream(file.toFile())) {
          // Parsing stops at PixelData, so no pixels are decoded.
          in.setHandler(new StopTagInputHandler(Tag.PixelData));
          d = in.readDicomObject();
        } catch (Exception ex) {
          // Read failures are reported only for .dcm and .ima files; extensionless files fail
          // silently.
          if (name.endsWith(".dcm") || name.endsWith(".ima"))
            diagnostics.add("Unreadable DICOM: " + file.getFileName());
          continue;
        }
        String uid = d.getString(Tag.SeriesInstanceUID);
        // Files without a series UID or image size are skipped without a diagnostic.
        if (uid == null || d.getInt(Tag.Rows, 0) == 0 || d.getInt(Tag.Columns, 0) == 0) continue;
        if (d.getDoubles(Tag.ImagePositionPatient) == null || d.getDoubles(Tag.ImageOrientationPatient) == null) {
          diagnostics.add("Image without classic spatial tags: " + file.getFileName()); continue;
        }
        double[] position;
        try { position = required(d, Tag.ImagePositionPatient, 3); }
        catch (IOException ex) { diagnostics.add(ex.getMessage() + ": " + file.getFileName()); continue; }
        grouped.computeIfAbsent(uid, ignored -> new ArrayList<>())
            .add(new Slice(file, d, position));
      }
    }
    List<DicomGeometrySeries> series = new ArrayList<>();
    for (List<Slice> group : grouped.values()) {
      // A group that fails validation adds its message to the diagnostics instead of ending the
      // scan.
      try { series.add(new DicomGeometrySeries(group)); }
      catch (IOException | IllegalArgumentException ex) { diagnostics.add(ex.getMessage()); }
    }
    return new Scan(List.copyOf(series), List.copyOf(sid), List.copyOf(diagnostics));
  }

  private static double[] required(DicomObject d, int tag, int count) throws IOException {
    double[] v = d.getDoubles(tag);
    if (v == null || v.length != count)
      throw new IOException(String.format(Locale.ROOT, "Missing geometry tag %08X", tag));
    for (double a : v) if (!Double.isFinite(a)) throw new IOException("Non-finite DICOM geometry");
    return v;
  }

  private static double distance(double[] a, double[] b) {
    double sum = 0;
    for (int i = 0; i < a.length; ++i) sum += (a[i] - b[i]) * (a[i] - b[i]);
    return Math.sqrt(sum);
  }

  public static void checkCancelled() throws IOException {
    // Only reads the interrupt flag, so it stays set for callers further up.
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedIOException("Atlas preparation cancelled");
  }

  @Override public String toString() {
    return description + " (" + geometry.nx + " x " + geometry.ny + " x " + geometry.nz + ")";
  }
}
