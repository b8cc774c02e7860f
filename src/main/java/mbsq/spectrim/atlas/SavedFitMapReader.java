/*
 * Turns a saved .tfr fit file into per-component parameter maps and exports them. read skips a
 * leading block of 16 × voxels × samples bytes, then expects one record per voxel in x-outer,
 * z-inner order: a "x_y_z" label followed by a NumericTDFDFitResults record. The first fitted
 * voxel fixes the component list, and every later fitted voxel must repeat it. Each component gets
 * one NaN-filled float array per Parameter, and fitted voxels overwrite their own slot. export
 * scales those arrays through SavedFitUnits, writes each as a NIfTI map via NiftiScalarWriter, and
 * writes a saved-fit-maps.json index.
 */
package mbsq.spectrim.atlas;

import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Stream;

import mbsq.quarito.tdfdfit.NumericTDFDFitResults;
import mbsq.quarito.tdfdfit.TDFDFittingParameters;

public final class SavedFitMapReader {
    /**
     * Each constant extracts one saved value from a component's fit parameters; id forms file-name
     * suffixes and JSON ids, label is shown to users, and units names the unscaled source unit.
     */
    public enum Parameter {
        AREA("area", "Area", "arbitrary fit amplitude",
                "Absolute saved spectral-fit amplitude (Area)") {
            // Area is the absolute amplitude, so a fitted amplitude of -3.5 maps to 3.5.
            double value(TDFDFittingParameters p) { return Math.abs(p.getAmplitude()); }
        },
        FREQUENCY("frequency", "Frequency", "spectral points",
                "Saved fitted frequency offset; core spectral-point convention") {
            double value(TDFDFittingParameters p) { return p.getOffset(); }
        },
        PHASE("phase", "Phase", "degrees",
                "Saved fitted zero-order phase; no wrapping or unwrapping") {
            double value(TDFDFittingParameters p) { return p.getPhase(); }
        },
        LORENTZIAN("lorentzian_width", "Lorentzian width", "spectral points",
                "Saved Lorentzian width parameter; core convention") {
            double value(TDFDFittingParameters p) { return p.getLwidth(); }
        },
        GAUSSIAN("gaussian_width", "Gaussian width", "spectral points",
                "Saved Gaussian width parameter; core convention") {
            double value(TDFDFittingParameters p) { return p.getGwidth(); }
        };
        public final String id, label, units, meaning;
        Parameter(String id, String label, String units, String meaning) {
            this.id = id; this.label = label; this.units = units; this.meaning = meaning;
        }
        abstract double value(TDFDFittingParameters parameters);
    }

    /**
     * index is the position in the saved model, number the component number stored in the fit, and
     * label a name made unique across the model.
     */
    public record Component(int index, int number, String name, String label, boolean baseline,
                            Map<Parameter, float[]> parameters) { }

    /**
     * values maps each component label to its area array, in model order, sharing the arrays held
     * in components.
     */
    public record Maps(Map<String, float[]> values, int fittedVoxels, List<Component> components) {}

    private SavedFitMapReader() {}

    public static List<Path> find(Path examination) throws IOException {
        try (Stream<Path> walk = Files.walk(examination)) {
            // The suffix test is case-insensitive and the recursive walk is sorted, so the list
            // order is stable.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".tfr"))
                    .sorted().toList();
        }
    }

    static Path matchingFit(Path sid, List<Path> fits) {
        if (sid == null) return null;
        String name = sid.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // For "…/matlab_ful.sid" the wanted name is "matlab_ful.tfr"; a name without a dot just
        // gets ".tfr" appended.
        String wanted = (dot < 0 ? name : name.substring(0, dot)) + ".tfr";
        Path same = sid.toAbsolutePath().normalize().resolveSibling(wanted);
        List<Path> named = fits.stream().filter(p -> p.getFileName().toString().equalsIgnoreCase(wanted)).toList();
        // A fit beside the SID file wins; otherwise a single case-insensitive name match anywhere
        // is accepted, and zero or several matches give null.
        for (Path path : named) if (path.toAbsolutePath().normalize().equals(same)) return path;
        return named.size() == 1 ? named.get(0) : null;
    }

    private static String name(TDFDFittingParameters p, int index) {
        String name = p.getComponentName();
        // Index is zero-based, so the third unnamed component becomes "Unnamed component 3".
        return name == null || name.isBlank() ? "Unnamed component " + (index + 1) : name;
    }

    private static List<Component> components(List<TDFDFittingParameters> raw, int voxels) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < raw.size(); i++) counts.merge(name(raw.get(i), i), 1, Integer::sum);
        List<Component> result = new ArrayList<>();
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < raw.size(); i++) {
            TDFDFittingParameters p = raw.get(i);
            String name = name(p, i);
            // Repeated names get their one-based position, e.g. two "NAA" entries at indices 1 and
            // 4 become "NAA [component 2]" and "NAA [component 5]".
            String label = counts.get(name) > 1 ? name + " [component " + (i + 1) + "]" : name;
            // If a label still collides, for instance with a component literally named that way, "
            // [1]", " [2]" … are appended until it is new.
            String base = label; int suffix = 1; while (!labels.add(label)) label = base + " [" + suffix++ + "]";
            Map<Parameter, float[]> maps = new EnumMap<>(Parameter.class);
            for (Parameter parameter : Parameter.values()) {
                // NaN marks voxels that never receive a fitted value.
                float[] values = new float[voxels]; Arrays.fill(values, Float.NaN);
                maps.put(parameter, values);
            }
            result.add(new Component(i, p.getNumber(), name, label,
                    name.toLowerCase(Locale.ROOT).startsWith("general_baseline"), maps));
        }
        return result;
    }

    public static Maps read(Path tfr, VoxelGeometry geometry, int samples) throws IOException {
        return read(tfr, geometry, samples, m -> {});
    }

    private static Maps read(
            Path tfr, VoxelGeometry geometry, int samples, Consumer<String> progress) throws IOException {
        List<Component> componentModel = null;
        int fitted = 0;
        int index = 0;
        int voxels = geometry.size();
        // multiplyExact throws ArithmeticException instead of wrapping when voxels × samples is
        // too large.
        long sidData = Math.multiplyExact(16L * voxels, samples);
        // The file must be strictly longer than the skipped block, since at least the voxel
        // records have to follow it.
        if (samples < 1 || Files.size(tfr) <= sidData) {
            throw new IOException("TFR is too short for the selected MRSI dimensions and SID sample count");
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(tfr)))) {
            in.skipNBytes(sidData);
            for (int x = 0; x < geometry.nx; x++) for (int y = 0; y < geometry.ny; y++) for (int z = 0; z < geometry.nz; z++) {
                DicomGeometrySeries.checkCancelled();
                String expected = x + "_" + y + "_" + z;
                // Each record label must name the voxel the loops expect next, which catches both
                // a wrong grid size and a different traversal order.
                if (!expected.equals(in.readUTF())) {
                    throw new IOException("TFR dimensions/order differ from selected MRSI grid at " + expected);
                }
                NumericTDFDFitResults result = new NumericTDFDFitResults();
                result.readFromDataInputStream(in);
                Vector<TDFDFittingParameters> raw = result.getFittedParametersVector();
                // A voxel counts as fitted when the fit ran at least one iteration or any
                // component has a finite non-zero amplitude; unfitted voxels are read but leave
                // their NaN slots untouched.
                boolean present = result.getM_lastIter() > 0 || raw.stream()
                        .anyMatch(p -> Double.isFinite(p.getAmplitude()) && p.getAmplitude() != 0.0);
                if (present) {
                    if (componentModel == null) componentModel = components(raw, voxels);
                    // Each fitted voxel is checked against the first fitted voxel's component
                    // count, names and numbers, so maps never mix different models.
                    if (componentModel.size() != raw.size()) throw new IOException("TFR component model differs at " + expected);
                    for (int c = 0; c < raw.size(); c++) {
                        TDFDFittingParameters p = raw.get(c);
                        Component component = componentModel.get(c);
                        if (!component.name().equals(name(p, c)) || component.number() != p.getNumber()) {
                            throw new IOException("TFR component model differs at " + expected + ", component " + (c + 1));
                        }
                        for (Parameter parameter : Parameter.values()) {
                            float value = (float) parameter.value(p);
                            // Casting to float can overflow to infinity, so non-finite results are
                            // stored as NaN like unfitted voxels.
                            component.parameters().get(parameter)[geometry.offset(x,y,z)] = Float.isFinite(value) ? value : Float.NaN;
                        }
                    }
                    fitted++;
                }
                index++;
                // Progress is reported every voxels/20 records (every 50th of 1000) and on the
                // last one; max(1, …) avoids a zero divisor for grids under 20 voxels.
                if (index % Math.max(1, voxels / 20) == 0 || index == voxels) progress.accept(
                        AtlasTaskProgress.event(1, "Read core fitting results",
                                "Reading TFR voxel records", index, voxels));
            }
            // Any byte left after the last expected voxel means the file does not belong to this
            // grid.
            if (in.read() != -1) {
                throw new IOException("Unexpected trailing TFR records; verify dimensions and selected fit file");
            }
        } catch (IllegalArgumentException ex) {
            // Argument errors raised while parsing the records are reported as an IOException
            // about invalid results.
            throw new IOException("Invalid saved fitting results", ex);
        }
        // A file whose voxels are all unfitted is rejected rather than exported as all-NaN maps.
        if (fitted == 0 || componentModel == null || componentModel.isEmpty()) {
            throw new IOException("The saved TFR contains no fitted components");
        }
        Map<String, float[]> areaView = new LinkedHashMap<>();
        for (Component component : componentModel) areaView.put(component.label(), component.parameters().get(Parameter.AREA));
        return new Maps(areaView, fitted, List.copyOf(componentModel));
    }

    public static List<Map<String, Object>> export(
            Path tfr, NativeAtlasPreparation.Prepared prepared, Path outputFolder) throws IOException {
        return export(tfr, prepared, outputFolder, m -> {});
    }

    public static List<Map<String, Object>> export(
            Path tfr, NativeAtlasPreparation.Prepared prepared, Path outputFolder,
            Consumer<String> progress) throws IOException {
        // Without an acquisition snapshot, units come from SavedFitUnits.unavailable.
        return export(tfr, prepared, outputFolder,
                SavedFitUnits.unavailable("No GlobalModel acquisition snapshot supplied"), progress);
    }

    public static List<Map<String, Object>> export(
            Path tfr, NativeAtlasPreparation.Prepared prepared, Path outputFolder,
            SavedFitUnits acquisitionUnits, Consumer<String> progress) throws IOException {
        Maps maps = read(tfr, prepared.mrsi(), prepared.samples(), progress);
        List<Map<String, Object>> descriptions = new ArrayList<>();
        int done = 0;
        int total = maps.components().size() * Parameter.values().length;
        // Units are narrowed to this prepared selection and fit file before any map is scaled, and
        // the frequency kind list is indexed by component index.
        SavedFitUnits units = acquisitionUnits.forSelection(prepared, tfr);
        List<SavedFitUnits.FrequencyKind> frequencyKinds = units.frequencyKinds(maps.components());
        Set<String> notices = new LinkedHashSet<>();
        for (Component component : maps.components()) {
            // Notices cover only frequency and Lorentzian width; the LinkedHashSet keeps each
            // distinct text once, in first-seen order, and spectral-point notices add the scale's
            // meaning.
            for (Parameter parameter : List.of(Parameter.FREQUENCY, Parameter.LORENTZIAN)) {
                SavedFitUnits.Scale scale = units.scale(parameter,
                        frequencyKinds.get(component.index()));
                notices.add(parameter.label + ": " + scale.units()
                        + (scale.units().equals("spectral points") ? " — " + scale.meaning() : ""));
            }
        }
        for (String notice : notices) progress.accept("Fit map units — " + notice);
        for (Component component : maps.components()) for (Parameter parameter : Parameter.values()) {
            DicomGeometrySeries.checkCancelled();
            // The slug uses the one-based index plus the raw name with other characters replaced
            // by underscores, e.g. index 0 "NAA+NAAG" gives "fit_01_NAA_NAAG"; the index prefix
            // keeps names distinct even when labels needed disambiguation.
            String componentSlug = String.format(Locale.ROOT, "fit_%02d_", component.index() + 1)
                    + component.name().replaceAll("[^A-Za-z0-9_]", "_");
            // Area maps use the bare slug, while other parameters add their id, e.g.
            // "fit_01_NAA_NAAG_phase".
            String fileBase = componentSlug + (parameter == Parameter.AREA ? "" : "_" + parameter.id);
            SavedFitUnits.Scale scale = units.scale(parameter,
                    frequencyKinds.get(component.index()));
            NiftiScalarWriter.write(outputFolder.resolve(fileBase + ".nii.gz"), prepared.mrsi(),
                    scale.apply(component.parameters().get(parameter)),
                    component.label() + ": " + parameter.label + " (" + scale.units() + ")");
            Map<String, Object> description = new LinkedHashMap<>();
            description.put("path", fileBase + ".nii.gz");
            description.put("output", fileBase);
            description.put("name", component.label());
            description.put("componentId", componentSlug);
            description.put("componentName", component.name());
            description.put("componentLabel", component.label());
            description.put("componentIndex", component.index() + 1);
            description.put("componentNumber", component.number());
            description.put("baseline", component.baseline());
            description.put("parameter", parameter.id);
            // Pattern-shift frequencies converted to ppm are relabelled as a shift; all other
            // cases keep the parameter label.
            description.put("parameterLabel",
                    parameter == Parameter.FREQUENCY && frequencyKinds.get(component.index())
                            == SavedFitUnits.FrequencyKind.PATTERN_SHIFT && scale.units().equals("ppm")
                    ? "Frequency shift" : parameter.label);
            description.put("units", scale.units());
            description.put("meaning", scale.meaning() + "; " + scale.units());
            description.put("sourceUnits", parameter.units);
            // Multiplier and intercept record the linear conversion the scale applied, so readers
            // can recover source values.
            description.put("conversionMultiplier", scale.multiplier());
            description.put("conversionIntercept", scale.intercept());
            if (parameter == Parameter.FREQUENCY) {
                description.put("frequencyConvention",
                        frequencyKinds.get(component.index()).name());
            }
            descriptions.add(description);
            progress.accept(AtlasTaskProgress.event(1, "Export fitted parameter maps",
                    component.label() + ": " + parameter.label, ++done, total));
        }
        // The JSON index is written only after every map succeeds, and it lists each map's
        // description under "maps".
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", tfr.getFileName().toString());
        metadata.put("fittedVoxels", maps.fittedVoxels());
        metadata.put("componentCount", maps.components().size());
        metadata.put("meaning", "All stored model components, including baseline terms; original names and model order retained, repeated names disambiguated. Area = abs(amplitude); phase remains degrees without wrapping. Frequency is ppm and widths Hz only where matching GlobalModel acquisition settings and the required frequency convention are available; otherwise explicitly labelled core spectral points. Line frequencies are absolute chemical shifts; pattern frequencies are shifts relative to the model. Fixed/linked values are included. No concentration calibration, tissue correction or fit-quality filtering. Unfitted/non-finite values remain NaN; valid zeros are converted normally. Source TFR signal volumes and parameters are unchanged.");
        metadata.put("unitCalibration", units.provenance());
        metadata.put("maps", descriptions);
        Files.writeString(outputFolder.resolve("saved-fit-maps.json"), new GsonBuilder().setPrettyPrinting().create().toJson(metadata), StandardCharsets.UTF_8);
        return descriptions;
    }
}
