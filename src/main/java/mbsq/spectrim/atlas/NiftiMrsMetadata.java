/*
 * Builds the acquisition metadata (spectrometer frequency in MHz, bandwidth in Hz, nucleus, echo
 * and repetition times in seconds, ppm reference) used for NIfTI-MRS export. capture records the
 * GlobalModel's values, examination folder, spectroscopy file and grid when the atlas window
 * opens. resolve later asks NiftiMrsExport for settings suggested for the selected file. Those
 * settings take precedence, and the snapshot only fills their null fields. The snapshot
 * contributes values only when its grid and source file agree with the selection.
 */
package mbsq.spectrim.atlas;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

import mbsq.spectrim.model.GlobalModel;
import mbsq.spectrim.spectra.Spectra;

final class NiftiMrsMetadata {

    /**
     * Any field may be null, meaning unknown; source is a human-readable provenance note that
     * grows when fillMissing merges in snapshot values.
     */
    record Values(
            Double frequencyMHz,
            Double bandwidthHz,
            String nucleus,
            Double echoTimeSeconds,
            Double repetitionTimeSeconds,
            Double referencePpm,
            NiftiMrsExport.Layout layout,
            NiftiMrsExport.Encoding encoding,
            String source) {

        static Values empty() {
            return new Values(null, null, null, null, null, null, null, null,
                    "Explicit acquisition settings");
        }

        static Values from(NiftiMrsExport.Settings settings) {
            return settings == null ? empty() : new Values(settings.frequencyMHz(), settings.bandwidthHz(),
                    settings.nucleus(), settings.echoTimeSeconds(), settings.repetitionTimeSeconds(),
                    settings.referencePpm(), settings.layout(), settings.encoding(), settings.metadataSource());
        }

        /**
         * Only the six acquisition values count here; a Values carrying just a layout, encoding or
         * source string reports nothing available.
         */
        boolean available() {
            return frequencyMHz != null || bandwidthHz != null || nucleus != null
                    || echoTimeSeconds != null || repetitionTimeSeconds != null || referencePpm != null;
        }

        Values withoutReference() {
            return new Values(frequencyMHz, bandwidthHz, nucleus, echoTimeSeconds, repetitionTimeSeconds,
                    null, layout, encoding, source);
        }

        /** Fill only omitted fields; a loaded model must never overrule a source header. */
        Values fillMissing(Values loaded) {
            // used is computed before merging so the provenance note is appended only when the
            // loaded side actually supplied one of the six acquisition values; layout and encoding
            // are also filled but never trigger the note.
            boolean used = (frequencyMHz == null && loaded.frequencyMHz != null)
                    || (bandwidthHz == null && loaded.bandwidthHz != null)
                    || (nucleus == null && loaded.nucleus != null)
                    || (echoTimeSeconds == null && loaded.echoTimeSeconds != null)
                    || (repetitionTimeSeconds == null && loaded.repetitionTimeSeconds != null)
                    || (referencePpm == null && loaded.referencePpm != null);
            return new Values(first(frequencyMHz, loaded.frequencyMHz), first(bandwidthHz, loaded.bandwidthHz),
                    first(nucleus, loaded.nucleus), first(echoTimeSeconds, loaded.echoTimeSeconds),
                    first(repetitionTimeSeconds, loaded.repetitionTimeSeconds), first(referencePpm, loaded.referencePpm),
                    first(layout, loaded.layout), first(encoding, loaded.encoding), source
                            + (used ? "; missing optional values from GlobalModel at window opening" : ""));
        }
    }

    /** Observable acquisition state captured when the atlas window opens. */
    record Snapshot(Values values, Path examination, Path spectroscopy, int nx, int ny, int nz) {

        /** Reuse the model only for its own voxel slab, never as a fallback for an unknown source file. */
        Values forSelection(Path currentExamination, Path sid, VoxelGeometry geometry) {
            // The grid must match exactly, e.g. a snapshot of 16×16×1 against a 16×16×8 selection
            // yields no values at all.
            if (nx != geometry.nx || ny != geometry.ny || nz != geometry.nz) {
                return Values.empty();
            }
            // capture stores spectroscopy already normalized, so equals compares like with like.
            Path selectedSource = sid.toAbsolutePath().normalize();
            boolean exactSpectroscopy = selectedSource.equals(spectroscopy);
            Path current = normalized(currentExamination);
            // The selection must lie inside the current examination folder, and the snapshot must
            // belong to that folder, either by its recorded examination or, when none was
            // recorded, by its spectroscopy file living under it.
            boolean sameExamination = current != null && selectedSource.startsWith(current)
                    && (current.equals(examination)
                    || (examination == null && spectroscopy != null && spectroscopy.startsWith(current)));
            if (!exactSpectroscopy && !sameExamination) {
                return Values.empty();
            }
            // Kinds are 1 for water files, 2 for matlab_ful/par/dif files and 0 when unrecognised.
            int modelWaterFul = componentKind(spectroscopy);
            int selectedWaterFul = componentKind(selectedSource);
            // An unrecognised selected name keeps the reference; a recognised one that differs
            // from the model's kind (including a model kind of 0) drops it.
            if (!exactSpectroscopy && selectedWaterFul != 0 && modelWaterFul != selectedWaterFul) {
                // A different component kind (water vs. metabolite): the ppm reference does not carry over.
                return values.withoutReference();
            }
            return values;
        }
    }

    static Snapshot capture(GlobalModel model, Path examination) {
        // Without spectra the grid is recorded as 0×0×0, so forSelection returns empty values for
        // any geometry that is not itself 0×0×0.
        if (model == null || model.getSpectra() == null) {
            return new Snapshot(Values.empty(), normalized(examination), null, 0, 0, 0);
        }
        Spectra spectra = model.getSpectra();
        int[] grid = spectra.getGridSize();
        // Division by 1,000,000 turns a model value of 123,200,000 into 123.2; non-positive or
        // non-finite values stay null.
        Double frequencyMHz = positive(model.getResonanceFrequency());
        if (frequencyMHz != null) {
            frequencyMHz = frequencyMHz / 1_000_000.0;
        }
        Double bandwidth = positive(model.getBandwidth());
        // When no bandwidth is stored it is taken as the reciprocal of the time-domain step, e.g.
        // a step of 0.0005 gives 2000.
        if (bandwidth == null) {
            Double dt = positive(model.getTDstep());
            if (dt != null) {
                bandwidth = positive(1.0 / dt);
            }
        }
        // The nucleus is trusted only when CSI data is loaded.
        String nucleus = model.getCSIData() == null ? null : model.getNucleus();
        if (nucleus != null) {
            nucleus = nucleus.trim().toUpperCase(Locale.ROOT);
            // After trimming and upper-casing, "1h" becomes "1H" and passes; "H1" or "1" fail the
            // mass-number-then-symbol pattern and are discarded.
            if (!nucleus.matches("[1-9][0-9]*[A-Z]{1,2}")) {
                nucleus = null;
            }
        }
        // TE and TR are divided by 1000, so 30 becomes 0.03; each is null when non-positive or
        // non-finite.
        Double echoTimeSeconds = positive(model.getTE());
        Double repetitionTimeSeconds = positive(model.getTR());
        if (echoTimeSeconds != null) {
            echoTimeSeconds = echoTimeSeconds / 1_000.0;
        }
        if (repetitionTimeSeconds != null) {
            repetitionTimeSeconds = repetitionTimeSeconds / 1_000.0;
        }
        // The ppm reference only has to be finite, so zero and negative values are kept; layout
        // and encoding are left for export settings to supply.
        Values values = new Values(frequencyMHz, bandwidth, nucleus,
                echoTimeSeconds, repetitionTimeSeconds, finite(model.getPPMReference()), null, null,
                "GlobalModel acquisition snapshot at atlas window opening; settings reviewed at export");
        Path source = null;
        String sourceFile = model.getSpectroscopyFile();
        // Blank or unparseable file names leave source null, which makes exactSpectroscopy false
        // for every selection.
        if (sourceFile != null && !sourceFile.isBlank()) {
            try {
                source = Path.of(sourceFile).toAbsolutePath().normalize();
            } catch (InvalidPathException ignored) {
                // Unparseable path: the source file stays unknown.
            }
        }
        // The first three grid entries are read as nx, ny, nz.
        return new Snapshot(values, normalized(examination), source, grid[0], grid[1], grid[2]);
    }

    static Values resolve(Path sid, VoxelGeometry geometry, Snapshot model, Path currentExamination)
            throws IOException {
        // The snapshot is narrowed to this selection first, so fillMissing never sees values from
        // an unrelated file or grid.
        Values loaded = model == null ? Values.empty() : model.forSelection(currentExamination, sid, geometry);
        NiftiMrsExport.Settings reconstruction = NiftiMrsExport.suggested(sid, geometry);
        // Without suggested settings, the snapshot values (possibly empty) are the whole result.
        if (reconstruction == null) {
            return loaded;
        }
        return Values.from(reconstruction).fillMissing(loaded);
    }

    private static Path normalized(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }

    private static Double positive(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : null;
    }

    private static Double finite(double value) {
        return Double.isFinite(value) ? value : null;
    }

    private static <T> T first(T reviewed, T loaded) {
        return reviewed == null ? loaded : reviewed;
    }

    private static int componentKind(Path sid) {
        if (sid == null) {
            return 0;
        }
        String name = sid.getFileName().toString().toLowerCase(Locale.ROOT);
        // Matches names such as water.sid, matlab_wat.tfr or WATER.SID once lower-cased.
        if (name.matches("(matlab_)?(wat|water)\\.(sid|tfr)")) {
            return 1;
        }
        return name.matches("matlab_(ful|par|dif)\\.(sid|tfr)") ? 2 : 0;
    }

    private NiftiMrsMetadata() {
    }
}
