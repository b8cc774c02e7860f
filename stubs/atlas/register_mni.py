"""STAND-IN for the atlas runtime's MNI152NLin2009cAsym registration (standard library only).

The real runtime registers the native anatomy to the MNI152 template with ANTs; that runtime
cannot be had here. This stand-in uses the identity transform: "MNI space" is the scanner RAS
space of the anatomy, sampled on a 2 mm axis-aligned grid around it, and the "template" is the
registered anatomy itself. It maps the native volumes to that grid by nearest-neighbour sampling
and writes the files and keys spectrIm reads: anatomy-navigation.json, map-previews.json, their
gzip float32 view volumes, registration.json and COMPLETE.

Usage: register_mni.py <native>/registration-request.json
       register_mni.py --previews|--anatomy-views <mniFolder> --template-directory <dir>
"""
import math
import sys
from pathlib import Path

import atlas_standin as A

SPACING = 2.0
NAN = float("nan")
# A perceptually ordered dark-to-bright ramp (inferno-like key colours), interpolated to 256 entries.
KEYS = [(0, 0, 4), (40, 11, 84), (101, 21, 110), (159, 42, 99), (212, 72, 66), (245, 125, 21),
        (250, 193, 39), (252, 255, 164)]


def colour_table():
    table = []
    for i in range(256):
        t = i / 255 * (len(KEYS) - 1)
        k = min(int(t), len(KEYS) - 2)
        f = t - k
        table.append([round(KEYS[k][c] + (KEYS[k + 1][c] - KEYS[k][c]) * f) for c in range(3)])
    return table


def mni_grid(shape, affine):
    """A 2 mm RAS grid covering the volume, with voxel centres at odd millimetres."""
    corners = []
    for i in (-0.5, shape[0] - 0.5):
        for j in (-0.5, shape[1] - 0.5):
            for k in (-0.5, shape[2] - 0.5):
                corners.append([sum(affine[r][c] * v for c, v in enumerate((i, j, k, 1))) for r in range(3)])
    origin, size = [], []
    for axis in range(3):
        low = min(c[axis] for c in corners)
        high = max(c[axis] for c in corners)
        first = 2 * math.floor(low / 2) + 1
        origin.append(float(first))
        size.append(max(1, math.ceil((high - first) / SPACING) + 1))
    return size, A.grid_affine(origin, [SPACING] * 3)


def finite_range(values, fallback=(0.0, 1.0)):
    finite = [v for v in values if math.isfinite(v)]
    if not finite:
        return list(fallback)
    return [min(finite), max(finite)]


def centroid(values, shape, present):
    total, sums = 0, [0, 0, 0]
    nx, ny = shape[0], shape[1]
    for offset, value in enumerate(values):
        if present(value):
            total += 1
            sums[0] += offset % nx
            sums[1] += (offset // nx) % ny
            sums[2] += offset // (nx * ny)
    if total == 0:
        return [s // 2 for s in shape]
    return [min(shape[a] - 1, round(sums[a] / total)) for a in range(3)]


def write_views(native, out, request):
    """Writes the anatomy and map view volumes and both JSON indexes into out."""
    A.progress(2, "Read native data", "Reading native anatomy and MRSI volumes")
    anatomy_files = sorted(native.glob("anatomy_*.nii.gz"))
    if len(anatomy_files) != 1:
        raise SystemExit("Expected exactly one anatomy_*.nii.gz in " + str(native))
    contrast = anatomy_files[0].name[len("anatomy_"):-len(".nii.gz")]
    a_shape, a_affine, anatomy = A.read_nifti(anatomy_files[0])
    shape, affine = mni_grid(a_shape, a_affine)
    A.progress(3, "Register anatomy", "Identity transform: stand-in runtime, no registration performed")
    A.progress(4, "Resample anatomy", "Resampling anatomy to the %d x %d x %d grid" % tuple(shape))
    index = A.nearest_indices(shape, affine, a_shape, a_affine)
    registered = [anatomy[i] if i >= 0 else NAN for i in index]
    coverage = [1.0 if i >= 0 and math.isfinite(anatomy[i]) else 0.0 for i in index]
    template = [v if math.isfinite(v) else 0.0 for v in registered]
    A.write_volume(out / "anatomy.f32.gz", registered)
    A.write_volume(out / "coverage.f32.gz", coverage)
    A.write_volume(out / "template.f32.gz", template)
    low, high = finite_range(registered)
    if high <= low:
        high = low + 1
    A.write_json(out / "anatomy-navigation.json", {
        "version": 1, "format": A.FORMAT, "shape": shape, "voxelToRAS": affine,
        "reference": "template.f32.gz", "registeredAnatomy": "anatomy.f32.gz", "coverage": "coverage.f32.gz",
        "referenceRange": [low, high], "anatomyRange": [low, high],
        "contourLevels": [low + (high - low) / 3, low + 2 * (high - low) / 3],
        "coverageThreshold": 0.5, "centre": centroid(coverage, shape, lambda v: v > 0), "contrast": contrast})

    s_shape, s_affine, support = A.read_nifti(native / "mrsi_measured_support.nii.gz")
    m_index = A.nearest_indices(shape, affine, s_shape, s_affine)
    preparation = A.read_json(native / "preparation.json")
    sources = [{"path": "mrsi_sid_rms.nii.gz", "id": "mrsi_sid_rms", "label": "SID RMS magnitude",
                "kind": "sid_rms", "meaning": "RMS magnitude of complex SID samples; arbitrary units",
                "units": "arbitrary units"}]
    if (native / "mrsi_current_scalar_map.nii.gz").is_file():
        sources.append({"path": "mrsi_current_scalar_map.nii.gz", "id": "mrsi_current_scalar_map",
                        "label": preparation.get("ScalarMapName", "Viewer scalar map"), "kind": "scalar_map",
                        "meaning": "Viewer scalar map at atlas preparation", "units": preparation.get("ScalarMapUnits", "unspecified")})
    for entry in request.get("mapFiles", []):
        sources.append({"path": entry["path"], "id": entry["output"],
                        "label": "%s (fitted %s)" % (entry["componentLabel"], entry["parameterLabel"]),
                        "kind": "saved_fit", "meaning": entry["meaning"], "units": entry["units"],
                        "componentId": entry["componentId"], "componentLabel": entry["componentLabel"],
                        "componentIndex": entry["componentIndex"], "componentNumber": entry["componentNumber"],
                        "baseline": entry["baseline"], "parameter": entry["parameter"],
                        "parameterLabel": entry["parameterLabel"]})
    (out / "maps").mkdir(exist_ok=True)
    maps = []
    for number, source in enumerate(sources, 1):
        n_shape, n_affine, native_values = A.read_nifti(native / source.pop("path"))
        if n_shape != s_shape:
            raise SystemExit("Map grid differs from the measured support: " + source["id"])
        measured = [v if support[i] > 0 else NAN for i, v in enumerate(native_values)]
        mapped = [measured[i] if i >= 0 else NAN for i in m_index]
        volume = "maps/%s.f32.gz" % source["id"]
        A.write_volume(out / volume, mapped)
        native_finite = sum(1 for v in measured if math.isfinite(v))
        valid = sum(1 for v in mapped if math.isfinite(v))
        low, high = finite_range(mapped)
        source.update({"volume": volume, "colourMinimum": low, "colourMaximum": high,
                       "cutVoxelIndices": centroid(mapped, shape, math.isfinite),
                       "nativeFiniteVoxels": native_finite,
                       "caption": "%d native finite voxels; %d valid %g mm atlas samples; unavailable or uncovered samples transparent"
                       % (native_finite, valid, SPACING)})
        maps.append(source)
        A.progress(5, "Map MRSI volumes", "Mapped " + source["label"], number, len(sources))
    A.progress(6, "Write map previews", "Writing map-previews.json")
    low, high = finite_range(template)
    A.write_json(out / "map-previews.json", {
        "version": 2,
        "navigation": {"format": A.FORMAT, "shape": shape, "voxelToRAS": affine, "colourMapRgb": colour_table(),
                       "backgroundMinimum": low, "backgroundMaximum": high if high > low else low + 1,
                       "reference": "template.f32.gz"},
        "maps": maps})
    return contrast


def main(argv):
    if argv and argv[0] in ("--previews", "--anatomy-views"):
        out = Path(argv[1])
        write_views(out.parent, out, A.read_json(out.parent / "registration-request.json"))
        return 0
    request = A.read_json(argv[0])
    native = Path(request["nativeDirectory"])
    out = Path(request["outputDirectory"])
    out.mkdir(parents=True, exist_ok=True)
    try:
        contrast = write_views(native, out, request)
        A.progress(7, "Record registration", "Writing registration.json")
        A.write_json(out / "registration.json", {
            "space": A.SPACE, "transform": "identity (atlas runtime stand-in; no registration performed)",
            "interpolation": "nearest", "nativeDirectory": str(native),
            "templateDirectory": request["templateDirectory"], "anatomicalContrast": contrast,
            "nonlinear": request["nonlinear"], "measuredSlicesOneBased": request["measuredSlicesOneBased"],
            "visualRegistrationReviewed": False})
        (out / "COMPLETE").write_text("MNI registration complete\n")
    except BaseException:
        (out / "INCOMPLETE").write_text("Registration failed; do not use this output\n")
        raise
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
