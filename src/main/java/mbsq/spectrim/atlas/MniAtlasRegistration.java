/*
 * Runs the bundled Python atlas scripts as child processes and turns their outcome into Java
 * return values or exceptions. runtimeRoot finds the runtime folder; each entry point builds a
 * ProcessBuilder with the runtime's site-packages on PYTHONPATH, user site-packages disabled and
 * all output merged into a log file, blocks until the process ends, and destroys it if it is still
 * alive on the way out. register exports native data and a measured-support volume, writes a JSON
 * request and streams finished log lines to a progress consumer. loadRegionAtlas and
 * ensureMapPreviews generate files only when reading or validating the existing ones fails, and
 * check them again afterwards.
 */
package mbsq.spectrim.atlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Owns the blocking bridge to the bundled atlas runtime; callers stay off the EDT. */
public final class MniAtlasRegistration {
    /**
     * Only static methods; no instances.
     */
    private MniAtlasRegistration() {}

    /** Loads the Harvard-Oxford region atlas, generating it on first use. */
    static synchronized AtlasRegionLookup loadRegionAtlas() throws InterruptedIOException {
        // The class-level lock makes a second caller wait while a first one generates the region
        // files, so two scripts never write the same directory at once.
        Path root;
        Path directory;
        try {
            root = runtimeRoot();
            directory = root.resolve("atlas/regions/HarvardOxford");
        } catch (IOException noRuntime) {
            return AtlasRegionLookup.unavailable("Atlas runtime unavailable");
        }
        try {
            // Any read failure is treated as first use and triggers generation.
            return AtlasRegionLookup.read(directory);
        } catch (IOException firstUse) {
            // Generate the region files once; any failure yields an unavailable lookup.
            Path log = directory.resolve("region-atlas.log");
            Process process = null;
            try {
                // The spectrim.atlas.python property overrides the runtime's own interpreter.
                Path python = Path.of(System.getProperty("spectrim.atlas.python",
                        root.resolve("RuntimePython/python.exe").toString()));
                // -B stops Python writing bytecode files and -u unbuffers output so the log fills
                // as the script runs.
                ProcessBuilder builder = new ProcessBuilder(python.toString(), "-B", "-u",
                        root.resolve("atlas/prepare_regions.py").toString(),
                        "--directory", directory.toString());
                builder.environment().put("PYTHONPATH", root.resolve("RuntimeAtlasPython/site-packages").toString());
                // Keeps packages from the user's own site-packages off the import path, so only
                // the runtime's packages are loaded.
                builder.environment().put("PYTHONNOUSERSITE", "1");
                builder.redirectErrorStream(true);
                builder.redirectOutput(log.toFile());
                process = builder.start();
                // A non-zero exit falls through to an unavailable lookup; a read that still fails
                // after a clean exit throws IOException and ends there too.
                if (process.waitFor() == 0) return AtlasRegionLookup.read(directory);
            } catch (InterruptedException cancelled) {
                // Interruption is reported as an IOException subtype; the finally block still
                // destroys the process.
                throw new InterruptedIOException("Atlas region preparation cancelled");
            } catch (IOException ignored) {
                // Fall through to an unavailable lookup.
            } finally {
                if (process != null && process.isAlive()) process.destroyForcibly();
            }
            return AtlasRegionLookup.unavailable("See atlas/regions/HarvardOxford/region-atlas.log; reopen to retry");
        }
    }

    /** Regenerates map previews unless navigation and anatomy views are complete; throws if they stay incomplete. */
    static void ensureMapPreviews(Path folder) throws Exception {
        // Navigation readiness is checked first because it also chooses between a full preview run
        // and an anatomy-only run.
        boolean mapsReady = navigationReady(folder);
        if (mapsReady && anatomyReady(folder)) return;
        Path root = runtimeRoot();
        String override = System.getProperty("spectrim.atlas.python");
        Path python = override == null ? root.resolve("RuntimePython/python.exe") : Path.of(override);
        // When navigation is already complete, only the anatomy views are regenerated.
        Path log = folder.resolve(mapsReady ? "anatomy-preview-refresh.log" : "preview-refresh.log");
        ProcessBuilder builder = new ProcessBuilder(python.toString(), "-B", "-u",
                root.resolve("atlas/register_mni.py").toString(),
                mapsReady ? "--anatomy-views" : "--previews",
                folder.toAbsolutePath().toString(), "--template-directory",
                root.resolve("atlas/templates/MNI152NLin2009cAsym").toString());
        builder.redirectErrorStream(true);
        builder.redirectOutput(log.toFile());
        builder.environment().put("PYTHONPATH", root.resolve("RuntimeAtlasPython/site-packages").toString());
        builder.environment().put("PYTHONNOUSERSITE", "1");
        // Matplotlib's config and cache directory is placed inside the output folder.
        builder.environment().put("MPLCONFIGDIR", folder.resolve("plot-cache").toString());
        // Caps the thread count ITK uses by default at 4.
        builder.environment().put("ITK_GLOBAL_DEFAULT_NUMBER_OF_THREADS", "4");
        Process process = builder.start();
        try {
            // Success needs a zero exit and both indexes valid afterwards; otherwise the whole log
            // is put into the exception message.
            if (process.waitFor() != 0 || !navigationReady(folder) || !anatomyReady(folder))
                throw new IOException("Could not refresh map previews. See " + log + "\n"
                        + Files.readString(log));
        } catch (InterruptedException interrupted) {
            // Destroyed at once on interruption; the finally block covers every other way out.
            process.destroyForcibly();
            throw new InterruptedIOException("Map preview loading cancelled");
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    /**
     * Ready only when anatomy-navigation.json has version 1 and its reference, registeredAnatomy
     * and coverage entries all resolve; a missing file, a missing key or a failed resolve ends in
     * the catch and gives false.
     */
    private static boolean anatomyReady(Path folder) {
        try {
            JsonObject index = new JsonParser().parse(
                    Files.readString(folder.resolve("anatomy-navigation.json"))).getAsJsonObject();
            if (index.get("version").getAsInt() != 1) return false;
            for (String key : new String[] { "reference", "registeredAnatomy", "coverage" })
                AtlasReviewVolume.resolve(folder, index.get(key).getAsString());
            return true;
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Ready only when map-previews.json has version 2, its navigation reference resolves and every
     * map's volume resolves; an empty maps array passes.
     */
    private static boolean navigationReady(Path folder) {
        try {
            JsonObject index = new JsonParser().parse(
                    Files.readString(folder.resolve("map-previews.json"))).getAsJsonObject();
            if (index.get("version").getAsInt() != 2) return false;
            AtlasReviewVolume.resolve(folder, index.getAsJsonObject("navigation")
                    .get("reference").getAsString());
            for (JsonElement map : index.getAsJsonArray("maps"))
                AtlasReviewVolume.resolve(folder, map.getAsJsonObject().get("volume").getAsString());
            return true;
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Writes the stored EPSI measurement support, not numeric signal, and records
     * its slice selection in the native preparation metadata.
     */
    static void writeMeasuredSupport(NativeAtlasPreparation.Prepared prepared, Path folder,
            boolean[] slices) throws IOException {
        // The volume is built by MrsiSliceSelection.support from the MRSI geometry and the slice
        // flags.
        NiftiScalarWriter.write(folder.resolve("mrsi_measured_support.nii.gz"), prepared.mrsi(),
                MrsiSliceSelection.support(prepared.mrsi(), slices),
                "Measured EPSI slice support; excluded planes are padding");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Map<String, Object> metadata = (Map<String, Object>) gson.fromJson(
                Files.readString(folder.resolve("preparation.json")), Map.class);
        // Both keys overwrite any value left by an earlier run; every other key read from
        // preparation.json is written back.
        metadata.put("MeasuredMRSISlicesOneBased", MrsiSliceSelection.format(slices));
        metadata.put("MeasuredSupportMeaning",
                "Selected physical voxel cells. Other stored planes are padding, excluded from MNI maps. Numeric zero values inside measured slices remain valid.");
        Files.writeString(folder.resolve("preparation.json"), gson.toJson(metadata), StandardCharsets.UTF_8);
    }

    static Path runtimeRoot() throws IOException {
        // Search upward from the override, the working directory and the code location.
        List<Path> starts = new ArrayList<>();
        // Start points are searched in order: the spectrim.atlas.home property, the working
        // directory, then the location of the running code.
        String override = System.getProperty("spectrim.atlas.home");
        if (override != null) starts.add(Path.of(override));
        starts.add(Path.of(System.getProperty("user.dir")));
        try {
            // The code location can fail to resolve; that start is then skipped.
            starts.add(Path.of(MniAtlasRegistration.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {}
        for (Path start : starts) {
            // Walks from each start up to the filesystem root; the first folder holding both
            // register_mni.py and the site-packages directory wins.
            for (Path root = start.toAbsolutePath(); root != null; root = root.getParent()) {
                if (Files.isRegularFile(root.resolve("atlas/register_mni.py"))
                        && Files.isDirectory(root.resolve("RuntimeAtlasPython/site-packages"))) return root;
            }
        }
        throw new IOException("Atlas runtime unavailable. Restore the atlas and RuntimeAtlasPython folders alongside spectrIm's RuntimePython.");
    }

    /** Exports native data, then blocks until the registration script completes. */
    public static Path register(NativeAtlasPreparation.Prepared prepared, Path parent,
                                boolean nativeReviewed,
                                NativeAtlasPreparation.ScalarMap currentMap, Path savedFit,
                                Consumer<String> progress) throws Exception {
        // Uses the suggested measured slices.
        return register(prepared, parent, nativeReviewed, currentMap, savedFit,
                MrsiSliceSelection.suggest(prepared), progress);
    }

    /** Registers with the given measured MRSI slices and no acquisition snapshot. */
    public static Path register(NativeAtlasPreparation.Prepared prepared, Path parent,
                                boolean nativeReviewed,
                                NativeAtlasPreparation.ScalarMap currentMap, Path savedFit,
                                boolean[] measuredSlices, Consumer<String> progress) throws Exception {
        return register(prepared, parent, nativeReviewed, currentMap, savedFit, measuredSlices,
                SavedFitUnits.unavailable("No GlobalModel acquisition snapshot supplied"), progress);
    }

    /** Uses the given saved-fit acquisition snapshot when exporting saved-fit maps. */
    public static Path register(NativeAtlasPreparation.Prepared prepared, Path parent,
                                boolean nativeReviewed,
                                NativeAtlasPreparation.ScalarMap currentMap, Path savedFit,
                                boolean[] measuredSlices, SavedFitUnits acquisition,
                                Consumer<String> progress) throws Exception {
        // Rejected before anything is exported or written.
        if (prepared.contrast() == NativeAtlasPreparation.Contrast.OTHER)
            throw new IOException("Select T2, T1, MP2RAGE UNI or FLAIR before MNI registration");
        Path root = runtimeRoot();
        String pythonOverride = System.getProperty("spectrim.atlas.python");
        Path python = pythonOverride == null
                ? root.resolve("RuntimePython/python.exe") : Path.of(pythonOverride);
        // runtimeRoot checked only the scripts and packages, so the interpreter's presence is
        // checked separately.
        if (!Files.isRegularFile(python)) throw new IOException("Bundled RuntimePython/python.exe is unavailable");
        progress.accept(AtlasTaskProgress.event(1, "Export native data",
                "Exporting native geometry and numeric maps", 0, 0));
        // Exports into a folder created under the absolute, normalised parent; later steps write
        // into the returned folder.
        Path nativeFolder = NativeAtlasPreparation.export(prepared,
                parent.toAbsolutePath().normalize(), nativeReviewed, currentMap);
        writeMeasuredSupport(prepared, nativeFolder, measuredSlices);
        // Without a saved fit the request carries an empty mapFiles list.
        List<Map<String, Object>> maps = savedFit == null ? List.of()
                : SavedFitMapReader.export(savedFit, prepared, nativeFolder, acquisition, progress);
        Path output = nativeFolder.resolve("MNI152NLin2009cAsym");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("nativeDirectory", nativeFolder.toString());
        request.put("outputDirectory", output.toString());
        request.put("templateDirectory", root.resolve("atlas/templates/MNI152NLin2009cAsym").toString());
        request.put("mapFiles", maps);
        request.put("nonlinear", true);
        request.put("measuredSlicesOneBased", MrsiSliceSelection.format(measuredSlices));
        Path requestFile = nativeFolder.resolve("registration-request.json");
        Path log = nativeFolder.resolve("registration.log");
        // The request file is the script's only argument, so every setting for the run travels
        // through this JSON.
        Files.writeString(requestFile, new GsonBuilder().setPrettyPrinting().create().toJson(request), StandardCharsets.UTF_8);
        ProcessBuilder builder = new ProcessBuilder(python.toString(), "-B", "-u",
                root.resolve("atlas/register_mni.py").toString(), requestFile.toString());
        // The script runs with the runtime root as its working directory.
        builder.directory(root.toFile());
        builder.redirectErrorStream(true);
        builder.redirectOutput(log.toFile());
        builder.environment().put("PYTHONPATH", root.resolve("RuntimeAtlasPython/site-packages").toString());
        builder.environment().put("PYTHONNOUSERSITE", "1");
        builder.environment().put("MPLCONFIGDIR", nativeFolder.resolve("plot-cache").toString());
        builder.environment().put("ITK_GLOBAL_DEFAULT_NUMBER_OF_THREADS", "4");
        // A fixed ANTs random seed makes repeated registrations of the same data give the same
        // result.
        builder.environment().put("ANTS_RANDOM_SEED", "1977");
        Process process = builder.start();
        int delivered = 0;
        try {
            // The log is re-read every 500 ms. Only finished lines past the delivered count are
            // forwarded, so each line reaches progress once and whole.
            while (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                String text = Files.readString(log, StandardCharsets.UTF_8);
                // Text after the last newline is held back as a possibly unfinished line: for
                // "a\nb\npar" only a and b are delivered and par waits for the next pass.
                List<String> lines = text.substring(0, text.lastIndexOf('\n') + 1).lines().toList();
                while (delivered < lines.size()) progress.accept(lines.get(delivered++));
            }
            // After exit the whole log is read, so a final line without a newline is delivered
            // too.
            List<String> finalLines = Files.readAllLines(log, StandardCharsets.UTF_8);
            while (delivered < finalLines.size()) progress.accept(finalLines.get(delivered++));
            // Success needs a zero exit and a COMPLETE marker in the output folder; otherwise the
            // log is attached to the exception.
            if (process.exitValue() != 0 || !Files.isRegularFile(output.resolve("COMPLETE")))
                throw new IOException("MNI registration failed. See " + log + "\n"
                        + Files.readString(log, StandardCharsets.UTF_8));
            return output;
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            // Leaves a marker in the native folder so partial output from the cancelled run can be
            // recognised.
            Files.writeString(nativeFolder.resolve("REGISTRATION_CANCELLED"),
                    "Cancelled; do not use incomplete registration output\n");
            throw new InterruptedIOException("Atlas registration cancelled");
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }
}
