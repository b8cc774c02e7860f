/*
 * Checks export settings and an SID spectra file against their MRSI voxel geometry, writes them as
 * a JSON request, and runs an external Python worker that turns them into a NIfTI-MRS folder.
 * Settings come from the caller or from suggested, which reads a sibling SLOW reconstruction when
 * one is found. export calls request first, so every check runs before any folder or process is
 * created. It then writes export-request.json into a fresh folder, runs the worker with its output
 * sent to export.log, and forwards log lines to a progress callback. The export counts as
 * successful only when the process exits with 0 and leaves a COMPLETE file.
 */
package mbsq.spectrim.atlas;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import mbsq.spectrim.io.epsi.SlowEpsiReconstruction;

/** Builds and runs the native NIfTI-MRS exporter running in the atlas runtime. */
public final class NiftiMrsExport {
  private NiftiMrsExport() {}

  public enum Layout {
    X_FASTEST("x_fastest", "spectrIm legacy SID (x fastest, then y, z)"),
    Y_FASTEST("y_fastest", "SLOW reconstruction SID (y fastest, then x, z)");
    /**
     * key is the string written into the JSON request; label is what toString returns, so combo
     * boxes show it.
     */
    final String key, label;

    Layout(String key, String label) {
      this.key = key;
      this.label = label;
    }

    public String toString() {
      return label;
    }
  }

  public enum Encoding {
    SPECTRIM_FD(
        "spectrim_fd", "Frequency domain - existing spectrIm SID importer"),
    SLOW_FD("slow_fd", "Frequency domain - Java SLOW reconstruction"),
    CENTERED_FD("centered_fd", "Frequency domain - centred standard FFT"),
    TIME_DOMAIN("time_domain", "Time domain - NIfTI-MRS phase convention");
    final String key, label;

    Encoding(String key, String label) {
      this.key = key;
      this.label = label;
    }

    public String toString() {
      return label;
    }
  }

  /**
   * The compact constructor rejects bad values before any export starts; TE, TR and reference
   * shift may be null, and a null check is skipped for each of them.
   */
  public record Settings(
      double frequencyMHz,
      double bandwidthHz,
      String nucleus,
      Double echoTimeSeconds,
      Double repetitionTimeSeconds,
      Double referencePpm,
      Layout layout,
      Encoding encoding,
      String metadataSource) {
    public Settings {
      if (!Double.isFinite(frequencyMHz)
          || frequencyMHz <= 0
          || !Double.isFinite(bandwidthHz)
          || bandwidthHz <= 0)
        throw new IllegalArgumentException(
            "Enter positive spectrometer frequency (MHz) and spectral width (Hz).");
      // Only uppercase DICOM spellings pass: "1H", "13C" and "129XE" match, but "1h" and "01H" do
      // not, so callers uppercase user input first.
      if (nucleus == null || !nucleus.matches("[1-9][0-9]*[A-Z]{1,2}"))
        throw new IllegalArgumentException("Enter a DICOM nucleus such as 1H, 13C or 31P.");
      // TE may be zero but TR must be strictly positive; NaN and infinities are rejected for all
      // three.
      if ((echoTimeSeconds != null
              && (!Double.isFinite(echoTimeSeconds) || echoTimeSeconds < 0))
          || (repetitionTimeSeconds != null
              && (!Double.isFinite(repetitionTimeSeconds) || repetitionTimeSeconds <= 0))
          || (referencePpm != null && !Double.isFinite(referencePpm)))
        throw new IllegalArgumentException("Invalid TE, TR or reference chemical shift.");
      layout = Objects.requireNonNull(layout, "Select the SID voxel order");
      encoding = Objects.requireNonNull(encoding, "Select the SID spectral encoding");
      // A null source is replaced rather than rejected, so the request always carries a
      // metadataSource text.
      metadataSource = Objects.requireNonNullElse(metadataSource, "Explicit acquisition settings");
    }
  }

  /**
   * Returns null when exportedSid yields null, letting the caller fall back to other defaults; it
   * throws when a reconstruction exists but its grid or sample order differs.
   */
  public static Settings suggested(Path sid, VoxelGeometry geometry) throws IOException {
    var result = SlowEpsiReconstruction.exportedSid(sid.toFile());
    if (result == null) return null;
    var info = result.info();
    if (info.nx() != geometry.nx || info.ny() != geometry.ny || info.nz() != geometry.nz)
      throw new IOException(
          "SLOW reconstruction dimensions disagree with the selected MRSI DICOM grid.");
    var json =
        new JsonParser()
            .parse(Files.readString(result.folder().resolve("reconstruction.json")))
            .getAsJsonObject();
    // Only this exact order string is accepted, since the Y_FASTEST and SLOW_FD choices below
    // depend on that sample layout.
    if (!json.has("order")
        || !"little-endian float32; z,x,y,t; flipped/conjugated FD"
            .equals(json.get("order").getAsString()))
      throw new IOException("Unsupported SLOW SID sample order in reconstruction.json.");
    String name = sid.getFileName().toString();
    // Drops the first 7 and last 4 characters of the file name; a 20-character name gives
    // characters 7 to 15. Names shorter than 11 characters throw StringIndexOutOfBoundsException.
    String series = name.substring(7, name.length() - 4);
    // Hz becomes MHz (123,200,000 Hz gives 123.2) and ms becomes seconds (30 ms gives 0.03); a TE
    // or TR that is not positive becomes null, meaning unknown.
    return new Settings(
        info.frequencyHz() / 1_000_000,
        info.bandwidthHz(),
        "1H",
        info.echoTimeMs() > 0 ? info.echoTimeMs() / 1000 : null,
        info.repetitionTimeMs() > 0 ? info.repetitionTimeMs() / 1000 : null,
        result.referencePpm(series),
        Layout.Y_FASTEST,
        Encoding.SLOW_FD,
        "Validated sibling SLOW reconstruction.json; settings reviewed at export");
  }

  /**
   * Validates the inputs and returns the request as an insertion-ordered map, so the JSON fields
   * appear in this order.
   */
  static Map<String, Object> request(
      Path sid,
      VoxelGeometry geometry,
      double thickness,
      String convention,
      int samples,
      Settings settings,
      boolean[] measured)
      throws IOException {
    // measured must hold exactly one flag per z plane, and at least one flag must be set.
    if (samples < 2 || measured == null || measured.length != geometry.nz)
      throw new IOException("Invalid spectral sample count or measured-plane selection.");
    boolean any = false;
    for (boolean plane : measured) any |= plane;
    if (!any) throw new IOException("Select at least one measured MRSI plane.");
    // With more than one plane the z spacing must match the slice thickness within 0.05, so gapped
    // or overlapping slices are refused.
    if (!Double.isFinite(thickness)
        || thickness <= 0
        || (geometry.nz > 1 && Math.abs(geometry.spacing(2) - thickness) > 0.05))
      throw new IOException(
          "NIfTI-MRS requires contiguous MRSI slices; slice thickness and spacing disagree.");
    // Visits each axis pair once, (1,0), (2,0) and (2,1); the dot product divided by both spacings
    // is the cosine of the angle between the axes, which must be within 1e-6 of zero.
    for (int axis = 0; axis < 3; axis++)
      for (int other = 0; other < axis; other++) {
        var a = geometry.step(axis);
        var b = geometry.step(other);
        double product = VoxelGeometry.dot(a, b) / (geometry.spacing(axis) * geometry.spacing(other));
        if (Math.abs(product) > 1.0e-6)
          throw new IOException("NIfTI-MRS qform cannot represent this sheared MRSI grid.");
      }
    // Expects 8 bytes per sample per geometry.size(); 512 samples with a size of 2048 need 8 × 512
    // × 2048 = 8,388,608 bytes. multiplyExact throws ArithmeticException on overflow.
    if (Files.size(sid) != Math.multiplyExact(8L * samples, geometry.size()))
      throw new IOException("SID length changed or does not match its geometry.");
    Map<String, Object> values = new LinkedHashMap<>();
    // An absolute path is needed because the worker runs with the runtime root as its working
    // directory.
    values.put("sidFile", sid.toAbsolutePath().normalize().toString());
    values.put(
        "dimensions", new int[] {geometry.nx, geometry.ny, geometry.nz});
    values.put("samples", samples);
    values.put("rasAffine", geometry.rasAffine());
    values.put("sliceThicknessMm", thickness);
    values.put("geometryConvention", convention);
    // Copying the array keeps later changes to the caller's array out of the request.
    values.put("measuredSlices", measured.clone());
    values.put("layout", settings.layout().key);
    values.put("encoding", settings.encoding().key);
    values.put("frequencyMHz", settings.frequencyMHz());
    values.put("bandwidthHz", settings.bandwidthHz());
    values.put("nucleus", settings.nucleus());
    values.put("echoTimeSeconds", settings.echoTimeSeconds());
    values.put("repetitionTimeSeconds", settings.repetitionTimeSeconds());
    values.put("referencePpm", settings.referencePpm());
    values.put("metadataSource", settings.metadataSource());
    return values;
  }

  /**
   * Unpacks a prepared atlas session into the overload below.
   */
  public static Path export(
      NativeAtlasPreparation.Prepared prepared,
      Path parent,
      Settings settings,
      boolean[] measured,
      Consumer<String> progress)
      throws Exception {
    return export(
        prepared.sid(),
        prepared.mrsi(),
        prepared.reference().thickness,
        prepared.convention().toString(),
        prepared.samples(),
        parent,
        settings,
        measured,
        progress);
  }

  static Path export(
      Path sid,
      VoxelGeometry geometry,
      double thickness,
      String convention,
      int samples,
      Path parent,
      Settings settings,
      boolean[] measured,
      Consumer<String> progress)
      throws Exception {
    var request =
        request(sid, geometry, thickness, convention, samples, settings, measured);
    Path root = MniAtlasRegistration.runtimeRoot();
    Path worker = root.resolve("atlas/export_nifti_mrs.py");
    // The spectrim.atlas.python system property replaces the bundled interpreter path.
    String override = System.getProperty("spectrim.atlas.python");
    Path python = override == null ? root.resolve("RuntimePython/python.exe") : Path.of(override);
    if (!Files.isRegularFile(worker) || !Files.isRegularFile(python))
      throw new IOException(
          "NIfTI-MRS exporter unavailable. Rebuild spectrIm and restore the atlas runtime.");
    final Path folder;
    parent = parent.toAbsolutePath().normalize();
    Files.createDirectories(parent);
    // createDirectory fails if the folder exists; the random UUID gives each export its own
    // folder.
    folder = Files.createDirectory(parent.resolve("nifti-mrs-" + UUID.randomUUID()));
    Path requestFile = folder.resolve("export-request.json");
    Path log = folder.resolve("export.log");
    Files.writeString(
        requestFile, new GsonBuilder().setPrettyPrinting().create().toJson(request), StandardCharsets.UTF_8);
    // -u disables output buffering so progress reaches export.log while the worker runs; -B stops
    // it writing bytecode files.
    var builder = new ProcessBuilder(python.toString(), "-B", "-u", worker.toString(), requestFile.toString());
    builder.directory(root.toFile());
    builder.redirectErrorStream(true);
    builder.redirectOutput(log.toFile());
    // Restricts module lookup to the bundled site-packages, and PYTHONNOUSERSITE keeps the user's
    // own site-packages out.
    builder.environment().put("PYTHONPATH", root.resolve("RuntimeAtlasPython/site-packages").toString());
    builder.environment().put("PYTHONNOUSERSITE", "1");
    Process process = builder.start();
    int delivered = 0;
    try {
      // Polls every 500 ms. The whole log is reread each time, only finished lines are forwarded,
      // and delivered keeps lines from being forwarded twice.
      while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
        var text = Files.readString(log, StandardCharsets.UTF_8);
        // Cuts the text after the last newline so a half-written line waits for the next poll;
        // with no newline yet, lastIndexOf gives -1 and nothing is forwarded.
        var lines = text.substring(0, text.lastIndexOf('\n') + 1).lines().toList();
        while (delivered < lines.size()) progress.accept(lines.get(delivered++));
      }
      // After exit the whole file is read, including a final line without a newline.
      var finalLines = Files.readAllLines(log, StandardCharsets.UTF_8);
      while (delivered < finalLines.size()) progress.accept(finalLines.get(delivered++));
      if (process.exitValue() != 0 || !Files.isRegularFile(folder.resolve("COMPLETE")))
        throw new IOException("NIfTI-MRS export failed. See " + log + "\n" + Files.readString(log));
    } catch (InterruptedException ex) {
      process.destroyForcibly();
      process.waitFor(5, TimeUnit.SECONDS);
      Files.deleteIfExists(folder.resolve("COMPLETE"));
      Files.writeString(folder.resolve("CANCELLED"), "Cancelled; do not use incomplete output.\n");
      throw new InterruptedIOException("NIfTI-MRS export cancelled");
    } finally {
      // Also covers exceptions from reading the log or from the progress callback, so no worker
      // outlives this call.
      if (process.isAlive()) process.destroyForcibly();
    }
    return folder;
  }
}
