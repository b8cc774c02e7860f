package mbsq.spectrim.atlas;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mbsq.quarito.tdfdfit.TDFDFitPrototypeModelSpectrumParameters;
import mbsq.spectrim.model.GlobalModel;

/** Acquisition and model metadata needed to express saved model coordinates as physical units. */
public record SavedFitUnits(Path sid, int nx, int ny, int nz, int samples, Double bandwidthHz,
			    Double frequencyMHz, Double referencePpm, List<ModelComponent> model,
			    String source) {
	/** Meaning of the stored ppm-like coordinate for a model component. */
	public enum FrequencyKind { LINE_POSITION, PATTERN_SHIFT, LEGACY_METABOLITE, UNKNOWN }

	/** Immutable component name and coordinate semantics from the active model. */
	public record ModelComponent(String name, FrequencyKind frequencyKind) { }
	/** Linear physical-unit transform for stored parameter values. */
	record Scale(double multiplier, double intercept, String units, String meaning) {
		/** Applies the parameter transform to finite voxels while preserving mask outside values. */
		float[] apply(float[] raw) {
			// An identity transform returns the input array itself, not a copy, so writes to the
			// result also change raw.
			if(multiplier == 1 && intercept == 0) return raw;
			var values = new float[raw.length];
			for(int i = 0; i < raw.length; i++) {
				// Non-finite inputs stay NaN. A finite input whose scaled value overflows the
				// float range also becomes NaN rather than infinity.
				float value = Float.isFinite(raw[i]) ? (float)(raw[i] * multiplier + intercept) : Float.NaN;
				values[i] = Float.isFinite(value) ? value : Float.NaN;
			}
			return values;
		}
	}
	/**
	 * Normalizes inputs so equality in matches and null checks in scale can rely on them.
	 * Non-positive or non-finite bandwidth and frequency become null.
	 */
	public SavedFitUnits {
		sid = sid == null ? null : sid.toAbsolutePath().normalize();
		// Defensive copy; a null model or null element fails here.
		model = List.copyOf(model);
		bandwidthHz = positive(bandwidthHz);
		frequencyMHz = positive(frequencyMHz);
		referencePpm = referencePpm == null || !Double.isFinite(referencePpm) ? null : referencePpm;
	}
	/** Explicit unavailable value retaining the reason for UI disclosure. */
	public static SavedFitUnits unavailable(String reason) {
		return new SavedFitUnits(null, 0, 0, 0, 0, null, null, null, List.of(), reason);
	}
	/** Captures acquisition and model semantics from the active GlobalModel. */
	public static SavedFitUnits capture(GlobalModel global) {
		return capture(global, TDFDFitPrototypeModelSpectrumParameters.getInstance());
	}
	static SavedFitUnits capture(GlobalModel global, TDFDFitPrototypeModelSpectrumParameters prototype) {
		var grid = NiftiMrsMetadata.capture(global, null);
		var values = grid.values();
		var components = new ArrayList<ModelComponent>();
		if(prototype != null) {
			var names = prototype.getSpectralComponentsNames();
			int lines = prototype.getNumberOfSimpleLines();
			// Component names are taken as simple lines first, then parametric and numeric
			// patterns, then the rest. For example, with 3 lines and 2 patterns, indices 0-2 are
			// LINE_POSITION, 3-4 are PATTERN_SHIFT, and 5 onward are LEGACY_METABOLITE.
			int patterns = prototype.getNumberOfParametricPatterns() + prototype.getNumberOfNumericPatterns();
			for(int i = 0; i < names.size(); i++)
				components.add(new ModelComponent(names.get(i),
					i < lines ? FrequencyKind.LINE_POSITION :
					i < lines + patterns ? FrequencyKind.PATTERN_SHIFT : FrequencyKind.LEGACY_METABOLITE));
		}
		return new SavedFitUnits(grid.spectroscopy(), grid.nx(), grid.ny(), grid.nz(),
			global == null || global.getSpectra() == null ? 0 : global.getSpectraVectorSize(),
			values.bandwidthHz(), values.frequencyMHz(), values.referencePpm(), components,
			"GlobalModel spectroscopy acquisition and active TDFDFit model snapshot");
	}
	/** Returns whether this snapshot applies to the selected TFR and its prepared grid. */
	boolean matches(NativeAtlasPreparation.Prepared selected, Path selectedTfr) {
		if(sid == null || selected.sid() == null || selectedTfr == null) return false;
		var grid = selected.mrsi();
		return sid.equals(selected.sid().toAbsolutePath().normalize())
			&& sid.resolveSibling(stem(sid) + ".tfr").equals(selectedTfr.toAbsolutePath().normalize())
			&& grid.nx == nx && grid.ny == ny && grid.nz == nz && samples == selected.samples();
	}
	/** Returns this snapshot if valid for the selection, otherwise an unavailable replacement. */
	SavedFitUnits forSelection(NativeAtlasPreparation.Prepared selected, Path selectedTfr) {
		return matches(selected, selectedTfr) ? this : unavailable(
			"No matching GlobalModel SID, sibling TFR, spatial grid and spectral sample count; load the matching acquisition before opening atlas preparation");
	}
	/** Maps saved fitted components to coordinate semantics without guessing line/pattern origin. */
	List<FrequencyKind> frequencyKinds(List<SavedFitMapReader.Component> saved) {
		var persisted = saved.stream()
			.filter(v -> !baseline(v.name())).map(SavedFitMapReader.Component::name).toList();
		// Model baselines are dropped only when they are simple lines. Baselines of other kinds
		// stay and take part in the name comparison.
		var active = model.stream().filter(v -> !baseline(v.name()) || v.frequencyKind() != FrequencyKind.LINE_POSITION).toList();
		// Simple and parametric baselines share the numbered-baseline form but have different
		// coordinate origins. Pair components only when the retained names match in identical order.
		boolean aligned = !persisted.isEmpty() && persisted.equals(active.stream().map(ModelComponent::name).toList());
		var kinds = new ArrayList<FrequencyKind>();
		int activeIndex = 0;
		for(var component : saved)
			kinds.add(!aligned ? FrequencyKind.UNKNOWN : baseline(component.name()) ? FrequencyKind.LINE_POSITION : active.get(activeIndex++).frequencyKind());
		return kinds;
	}
	/** Converts one saved model parameter coordinate without creating derived metabolite maps. */
	Scale scale(SavedFitMapReader.Parameter parameter, FrequencyKind frequencyKind) {
		// Hz per spectral point, for example 2000 Hz / 1024 samples = 1.953 Hz.
		double hzPerPoint = bandwidthHz == null || samples < 1 ? Double.NaN : bandwidthHz / samples;
		boolean hzAvailable = Double.isFinite(hzPerPoint) && hzPerPoint > 0;
		// Widths convert to Hz whatever the component kind.
		if(parameter == SavedFitMapReader.Parameter.LORENTZIAN || parameter == SavedFitMapReader.Parameter.GAUSSIAN)
			return hzAvailable ? new Scale(hzPerPoint, 0, "Hz",
				"Saved " + parameter.label.toLowerCase(Locale.ROOT) + " parameter converted using GlobalModel bandwidth / fitted sample count")
				: raw(parameter, "matching positive bandwidth and sample count unavailable");
		// Other parameters keep their own units unchanged.
		if(parameter != SavedFitMapReader.Parameter.FREQUENCY)
			return new Scale(1, 0, parameter.units, parameter.meaning);
		if(!hzAvailable || frequencyMHz == null)
			return raw(parameter, "matching bandwidth, sample count or spectrometer frequency unavailable");
		if(frequencyKind == FrequencyKind.UNKNOWN)
			return raw(parameter, "load the matching TDFDFit model: component names/order do not establish line versus pattern frequency origin");
		if(frequencyKind == FrequencyKind.LEGACY_METABOLITE)
			return raw(parameter, "legacy MRMetaboliteModel uses a separate frequency-origin convention that is not persisted in the TFR");
		// For example, 1.953 Hz / 123.2 MHz ≈ 0.01585 ppm per point.
		double stepPpm = hzPerPoint / frequencyMHz;
		// The negative multiplier makes ppm fall as the point index rises.
		if(frequencyKind == FrequencyKind.PATTERN_SHIFT)
			return new Scale(-stepPpm, 0, "ppm", "Saved pattern frequency shift in ppm (relative to the model, not an absolute resonance position)");
		if(referencePpm == null)
			return raw(parameter, "matching centre chemical shift unavailable");
		// Line frequencies are counted from floor(samples / 2); the intercept adds that offset in ppm.
		return new Scale(-stepPpm, referencePpm + (samples / 2) * stepPpm, "ppm",
			"Fitted line chemical shift in ppm; GlobalModel centre reference and core half-spectrum offset");
	}
	private Scale raw(SavedFitMapReader.Parameter parameter, String reason) {
		// Keeps the stored value and appends the reason and the source to the meaning.
		return new Scale(1, 0, parameter.units, parameter.meaning + "; physical-unit conversion unavailable: " + reason + ". " + source);
	}
	/** Returns manifest provenance for every conversion factor except absent optional values. */
	Map<String, Object> provenance() {
		// Insertion order fixes the key order in the manifest. Formulas are written even when
		// their inputs are absent.
		var result = new LinkedHashMap<String, Object>();
		result.put("source", source);
		if(sid != null) result.put("spectroscopyFile", sid.toString());
		result.put("spectralSamples", samples);
		result.put("spatialDimensions", List.of(nx, ny, nz));
		if(bandwidthHz != null) result.put("bandwidthHz", bandwidthHz);
		if(frequencyMHz != null) result.put("spectrometerFrequencyMHz", frequencyMHz);
		if(referencePpm != null) result.put("centreChemicalShiftPpm", referencePpm);
		result.put("widthFormula", "width_Hz = saved_width_points * bandwidthHz / spectralSamples");
		result.put("lineFrequencyFormula", "ppm = centrePpm - (saved_frequency_points - floor(spectralSamples/2)) * bandwidthHz / spectralSamples / spectrometerFrequencyMHz");
		result.put("patternFrequencyFormula", "shift_ppm = -saved_frequency_points * bandwidthHz / spectralSamples / spectrometerFrequencyMHz");
		result.put("modelComponents", model);
		return result;
	}
	private static boolean baseline(String name) {
		// Whole-name, case-insensitive match; at least one digit is required.
		return name != null && name.matches("(?i)general_baseline_[0-9]+");
	}
	private static String stem(Path path) {
		var name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		// Only the last extension is removed: "a.b.sid" becomes "a.b".
		return dot < 0 ? name : name.substring(0, dot);
	}
	private static Double positive(Double value) {
		return value != null && Double.isFinite(value) && value > 0 ? value : null;
	}
}
