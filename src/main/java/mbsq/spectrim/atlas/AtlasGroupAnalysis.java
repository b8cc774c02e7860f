/*
 * Checks a list of examinations, runs a bundled Python script on them and returns the path of the
 * group CSV that the script writes. The checks require at least two inputs, unique
 * subject/examination ID pairs, unique CSV paths, and a JSON file with the same stem beside each
 * CSV. The examinations are written as a JSON request into a new temporary directory under the
 * output parent, and the script is started with that request file as its only argument. All script
 * output goes to a log in the same directory. The log text is added to the failure message, and an
 * interrupted wait becomes an InterruptedIOException.
 */
package mbsq.spectrim.atlas;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Combines regional Area CSV exports of several examinations into one group table. */
public final class AtlasGroupAnalysis {
    /**
     * The compact constructor strips and checks both IDs. It makes the CSV path absolute and
     * normalized, so that two spellings of the same file compare equal in the duplicate check.
     */
    public record Examination(String subjectId, String examinationId, Path csv) {
        public Examination {
            subjectId = identifier(subjectId);
            examinationId = identifier(examinationId);
            csv = Objects.requireNonNull(csv).toAbsolutePath().normalize();
        }

        /**
         * Rejects null, blank, or any character below 32 or equal to 127, such as a tab or a
         * newline; otherwise returns the stripped value, so " s01 " becomes "s01".
         */
        private static String identifier(String value) {
            if (value == null || value.isBlank() || value.chars().anyMatch(c -> c < 32 || c == 127)) {
                throw new IllegalArgumentException("Enter subject and examination IDs for every CSV.");
            }
            return value.strip();
        }
    }

    private AtlasGroupAnalysis() {}

    public static Path combine(List<Examination> examinations, Path outputParent) throws IOException {
        // The copy fixes the input list for the rest of the run.
        List<Examination> inputs = List.copyOf(examinations);
        if (inputs.size() < 2) throw new IOException("Select at least two regional CSV exports.");
        // Each identity is a two-element list, so ("s1","e1") and ("s1","e2") are both accepted,
        // but a repeated pair is rejected.
        Set<List<String>> identities = new HashSet<>();
        Set<Path> paths = new HashSet<>();
        for (Examination input : inputs) {
            if (!identities.add(List.of(input.subjectId(), input.examinationId())))
                throw new IOException("Each subject and examination ID pair must be unique.");
            if (!paths.add(input.csv())) throw new IOException("The same regional CSV was selected more than once.");
            // The JSON sibling takes the CSV's stem, so "scan.csv" needs "scan.json", and a name
            // with no dot such as "scan" also needs "scan.json".
            if (!Files.isRegularFile(input.csv())
                    || !Files.isRegularFile(input.csv().resolveSibling(stem(input.csv()) + ".json")))
                throw new IOException("Keep each regional CSV beside its matching JSON file: " + input.csv());
        }
        Path runtime = MniAtlasRegistration.runtimeRoot();
        // The system property, when set, overrides the default interpreter location under the
        // runtime root.
        Path python = Path.of(System.getProperty("spectrim.atlas.python", runtime.resolve("RuntimePython/python.exe").toString()));
        Path script = runtime.resolve("atlas/combine_region_stats.py");
        if (!Files.isRegularFile(python) || !Files.isRegularFile(script))
            throw new IOException("Group CSV runtime unavailable; rebuild the application");
        DicomGeometrySeries.checkCancelled();
        Path parent = outputParent.toAbsolutePath().normalize();
        Files.createDirectories(parent);
        // The directory gets a generated suffix, so each run writes into a new folder and earlier
        // results are kept.
        Path output = Files.createTempDirectory(parent, "group-regional-area-");
        Path request = output.resolve("combine-request.json");
        Path log = output.resolve("combine.log");
        ArrayList<Map<String, String>> cases = new ArrayList<>();
        for (Examination input : inputs) cases.add(Map.of(
                "subject_id", input.subjectId(), "examination_id", input.examinationId(), "csv", input.csv().toString()));
        // The request holds a version, one map per examination with its IDs and absolute CSV path,
        // and the directory the script must write into.
        Files.writeString(request, new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                "version", 1, "examinations", cases, "outputDirectory", output.toString())),
                StandardCharsets.UTF_8);
        ProcessBuilder builder = new ProcessBuilder(
                python.toString(), "-B", "-u", script.toString(), request.toString());
        // These variables keep user site-packages and PYTHONPATH entries out of the interpreter,
        // stop bytecode files and force UTF-8 I/O; "-B" also stops bytecode and "-u" unbuffers
        // output into the log.
        builder.environment().put("PYTHONNOUSERSITE", "1");
        builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        builder.environment().put("PYTHONPATH", "");
        builder.environment().put("PYTHONIOENCODING", "utf-8");
        // Stderr is merged into stdout, and both go to the log file, so no pipe fills up while
        // waitFor blocks.
        builder.redirectErrorStream(true);
        builder.redirectOutput(log.toFile());
        Process process = builder.start();
        try {
            // Success needs exit code 0 and both result files present; otherwise the whole log is
            // placed in the message.
            if (process.waitFor() != 0 || !Files.isRegularFile(output.resolve("atlas-group-regional-area.csv"))
                    || !Files.isRegularFile(output.resolve("atlas-group-regional-area.json")))
                throw new IOException("Group CSV combination failed. See " + log + "\n"
                        + Files.readString(log, StandardCharsets.UTF_8));
            return output.resolve("atlas-group-regional-area.csv");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Group CSV combination cancelled");
        } finally {
            // Kills the script if it is still running, for example after an interrupt; after a
            // normal exit this does nothing.
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    /**
     * Cuts at the last dot only, so "a.b.csv" gives "a.b".
     */
    private static String stem(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
