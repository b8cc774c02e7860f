/*
 * Runs a bundled Python script that writes regional area CSV and JSON files for a finished
 * registration run, and returns the CSV path. It checks the run markers, the runtime files,
 * atlas-label availability for the run's space, and cancellation, in that order. Only then does it
 * create an output directory inside the run folder and start the process.
 */
package mbsq.spectrim.atlas;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Exports per-region area CSVs for a completed registration run. */
public final class AtlasRegionalStatistics
{
    private AtlasRegionalStatistics() { }

    public static Path export(Path registrationFolder) throws IOException
    {
        Path run = registrationFolder.toAbsolutePath().normalize();
        // A run counts as complete only with a COMPLETE file and no INCOMPLETE marker.
        if (!Files.isRegularFile(run.resolve("COMPLETE"))
            || Files.exists(run.resolve("INCOMPLETE")))
            throw new IOException("Select a completed MNI registration run");
        Path root = MniAtlasRegistration.runtimeRoot();
        // The system property, when set, replaces the bundled interpreter path.
        Path python = Path.of(System.getProperty("spectrim.atlas.python",
            root.resolve("RuntimePython/python.exe").toString()));
        Path script = root.resolve("atlas/export_region_stats.py");
        Path atlas = root.resolve("atlas/regions/HarvardOxford");
        if (!Files.isRegularFile(python) || !Files.isRegularFile(script))
            throw new IOException("Regional statistics runtime unavailable; rebuild the application");
        // Refuses to export when the atlas cannot load or the run's registration space differs
        // from the atlas space.
        if (!MniAtlasRegistration.loadRegionAtlas().forRun(run).available())
            throw new IOException("Atlas labels unavailable; reload atlas labels before exporting");
        DicomGeometrySeries.checkCancelled();
        // The directory gets a unique suffix and is left in place on failure, so the log can be
        // inspected.
        Path output = Files.createTempDirectory(run, "regional-area-");
        Path log = output.resolve("export.log");
        ProcessBuilder builder = new ProcessBuilder(python.toString(), "-B", "-u",
            script.toString(), "--run", run.toString(), "--atlas", atlas.toString(),
            "--output", output.toString());
        // Restricts imports to the bundled site-packages, ignores user site packages, skips .pyc
        // files and forces UTF-8 output.
        builder.environment().put("PYTHONPATH",
            root.resolve("RuntimeAtlasPython/site-packages").toString());
        builder.environment().put("PYTHONNOUSERSITE", "1");
        builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        // Standard output and standard error go to the one log file that is quoted on failure.
        builder.redirectErrorStream(true);
        builder.redirectOutput(log.toFile());
        Process process = builder.start();
        try {
            // Success needs a zero exit code and both output files present.
            if (process.waitFor() != 0
                || !Files.isRegularFile(output.resolve("atlas-regional-area.csv"))
                || !Files.isRegularFile(output.resolve("atlas-regional-area.json")))
                throw new IOException("Regional Area CSV export failed. See " + log
                    + "\n" + Files.readString(log, StandardCharsets.UTF_8));
            return output.resolve("atlas-regional-area.csv");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before reporting cancellation. The finally block kills
            // the process if it is still running after an interrupt or error.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Regional Area CSV export cancelled");
        } finally {
            if (process.isAlive())
                process.destroyForcibly();
        }
    }
}
