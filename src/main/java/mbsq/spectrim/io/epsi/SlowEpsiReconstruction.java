package mbsq.spectrim.io.epsi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/**
 * Java SLOW EPSI reconstruction. A reconstruction exports its SIDs as matlab_SERIES.sid beside a
 * reconstruction.json holding the grid, the acquisition values and each series' centre chemical
 * shift ("referencePpm": {"SERIES": ppm}).
 */
public final class SlowEpsiReconstruction {
  /** Grid size and acquisition of one reconstruction; frequency and bandwidth in Hz, TE/TR in ms. */
  public record Info(int nx, int ny, int nz, double frequencyHz, double bandwidthHz,
                     double echoTimeMs, double repetitionTimeMs) { }

  /** An exported SID's reconstruction: its Info, its folder and the series' ppm references. */
  public record Export(Info info, Path folder, Map<String, Double> referencePpms) {
    public Double referencePpm(String series) { return referencePpms.get(series); }
  }

  private SlowEpsiReconstruction() {}

  /**
   * Returns null when the SID is not a SLOW export: its name is not matlab_*.sid or no
   * reconstruction.json lies beside it.
   */
  public static Export exportedSid(File sid) throws IOException {
    Path folder = sid.toPath().toAbsolutePath().getParent();
    String name = sid.getName();
    Path json = folder.resolve("reconstruction.json");
    if (!name.startsWith("matlab_") || !name.endsWith(".sid") || !Files.isRegularFile(json)) return null;
    try {
      JsonObject value = new JsonParser().parse(Files.readString(json)).getAsJsonObject();
      Info info = new Info(value.get("nx").getAsInt(), value.get("ny").getAsInt(), value.get("nz").getAsInt(),
          value.get("frequencyHz").getAsDouble(), value.get("bandwidthHz").getAsDouble(),
          value.get("echoTimeMs").getAsDouble(), value.get("repetitionTimeMs").getAsDouble());
      Map<String, Double> references = new TreeMap<>();
      if (value.has("referencePpm"))
        for (var entry : value.getAsJsonObject("referencePpm").entrySet())
          references.put(entry.getKey(), entry.getValue().getAsDouble());
      return new Export(info, folder, references);
    } catch (RuntimeException ex) {
      throw new IOException("Invalid SLOW reconstruction.json: " + json, ex);
    }
  }
}
