"""STAND-IN for the atlas runtime's regional Area export (standard library only).

Reads a completed run's map-previews.json (the registered saved-fit Area maps and their grid)
and the region atlas (region-navigation.json and its label volumes). For every Area map, label
layer and named region it writes the mean Area and the counts, as the Help describes them, to
atlas-regional-area.csv (UTF-8 with BOM) and atlas-regional-area.json in the output folder.

Usage: export_region_stats.py --run <mniFolder> --atlas <atlas/regions/HarvardOxford> --output <dir>
"""
import csv
import math
import sys
from pathlib import Path

import atlas_standin as A

COLUMNS = ["component_id", "component_label", "component_index", "component_number", "baseline",
           "units", "layer", "region_id", "region_name", "mean_area", "valid_atlas_voxel_count",
           "region_atlas_voxel_count", "coverage_fraction", "anatomical_coverage_percent",
           "anatomical_region_volume_mm3", "included_region_volume_mm3", "covered_volume_mm3",
           "result_status", "quality_status", "native_finite_voxels_total"]


def number(value):
    return "" if value is None else repr(round(value, 10))


def main(argv):
    run = Path(argv[argv.index("--run") + 1])
    atlas = Path(argv[argv.index("--atlas") + 1])
    output = Path(argv[argv.index("--output") + 1])
    previews = A.read_json(run / "map-previews.json")
    navigation = previews["navigation"]
    shape, affine = navigation["shape"], navigation["voxelToRAS"]
    areas = [m for m in previews["maps"] if m["kind"] == "saved_fit" and m.get("parameter", "area") == "area"]
    if not areas:
        raise SystemExit("This run has no saved-fit Area maps")
    regions = A.read_json(atlas / "region-navigation.json")
    l_shape, l_affine = regions["shape"], regions["voxelToRAS"]
    map_cell, label_cell = abs(A.determinant(affine)), abs(A.determinant(l_affine))
    A.progress(1, "Regional Area export", "Reading %d Area maps" % len(areas))
    values = {m["id"]: A.read_volume(run / m["volume"], shape)
              for m in areas}
    # Label of each map-grid centre (nearest atlas cell), and map cell of each atlas cell centre.
    map_to_label = A.nearest_indices(shape, affine, l_shape, l_affine)
    label_to_map = A.nearest_indices(l_shape, l_affine, shape, affine)
    rows, unlabelled = [], {}
    for layer in ("cortical", "subcortical"):
        names = {int(k): v for k, v in regions[layer]["labels"].items()}
        labels = A.read_volume(atlas / regions[layer]["volume"], l_shape)
        map_labels = [int(labels[i]) if i >= 0 else 0 for i in map_to_label]
        cells = {}
        for value in labels:
            if value:
                cells[int(value)] = cells.get(int(value), 0) + 1
        for done, m in enumerate(areas, 1):
            area = values[m["id"]]
            total, valid, count, included = {}, {}, {}, {}
            for offset, region in enumerate(map_labels):
                if region:
                    count[region] = count.get(region, 0) + 1
                    if math.isfinite(area[offset]):
                        valid[region] = valid.get(region, 0) + 1
                        total[region] = total.get(region, 0.0) + area[offset]
            unlabelled["%s/%s" % (layer, m["id"])] = sum(
                1 for offset, region in enumerate(map_labels) if not region and math.isfinite(area[offset]))
            for cell, target in enumerate(label_to_map):
                region = int(labels[cell])
                if region and target >= 0 and map_labels[target] == region and math.isfinite(area[target]):
                    included[region] = included.get(region, 0) + 1
            for region in sorted(names):
                n_cells, n_map, n_valid = cells.get(region, 0), count.get(region, 0), valid.get(region, 0)
                status = ("empty_atlas_region" if n_cells == 0 else "not_sampled_on_map_grid" if n_map == 0
                          else "no_valid_fitted_values" if n_valid == 0 else "available")
                rows.append([m["componentId"], m["componentLabel"], m.get("componentIndex", ""),
                             m.get("componentNumber", ""), str(m.get("baseline", False)).lower(), m["units"],
                             layer, region, names[region],
                             number(total[region] / n_valid) if n_valid else "", n_valid, n_map,
                             number(n_valid / n_map) if n_map else "",
                             number(100.0 * included.get(region, 0) / n_cells) if n_cells else "",
                             number(n_cells * label_cell), number(included.get(region, 0) * label_cell),
                             number(n_valid * map_cell), status, "good", m.get("nativeFiniteVoxels", "")])
            A.progress(1, "Regional Area export", "%s: %s" % (layer, m["componentLabel"]), done, len(areas))
    csv_path = output / "atlas-regional-area.csv"
    with open(csv_path, "w", encoding="utf-8-sig", newline="") as stream:
        writer = csv.writer(stream)
        writer.writerow(COLUMNS)
        writer.writerows(rows)
    registration = A.read_json(run / "registration.json")
    A.write_json(output / "atlas-regional-area.json", {
        "version": 2, "space": registration.get("space"), "run": str(run),
        "atlas": regions["atlas"], "thresholdPercent": regions["thresholdPercent"],
        "atlasResourcesSha256": regions["resourcesSha256"],
        "mapShape": shape, "mapVoxelToRAS": affine, "labelShape": l_shape, "labelVoxelToRAS": l_affine,
        "interpolation": registration.get("interpolation", "nearest"),
        "visualRegistrationReviewed": registration.get("visualRegistrationReviewed", False),
        "sourceMaps": [{"id": m["id"], "volume": m["volume"], "sha256": A.sha256(run / m["volume"])} for m in areas],
        "unlabelledValidMapSamples": unlabelled, "qualityPolicy": "quality_status is a 'good' placeholder; no quality filtering",
        "columns": COLUMNS, "rows": len(rows), "csvSha256": A.sha256(csv_path)})
    A.progress(1, "Regional Area export", "Wrote %d rows" % len(rows), 1, 1)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
