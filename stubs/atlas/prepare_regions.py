"""STAND-IN for the atlas runtime's Harvard-Oxford region preparation (standard library only).

The real runtime resamples the Harvard-Oxford cortical and subcortical atlases (25% threshold) to
MNI152NLin2009cAsym; those data cannot be had here. This stand-in writes a few labelled blocks on
a 4 mm MNI grid in the files and keys spectrIm reads: region-navigation.json, resources.json and
two gzip float32 label volumes.

Usage: prepare_regions.py --directory <atlas/regions/HarvardOxford>
"""
import sys
from pathlib import Path

import atlas_standin as A

SPACING = 4.0
ORIGIN = [-90.0, -126.0, -72.0]
SHAPE = [46, 55, 46]
CORTICAL = {1: "Left anterior block", 2: "Right anterior block",
            3: "Left posterior block", 4: "Right posterior block"}
SUBCORTICAL = {1: "Left deep block", 2: "Right deep block"}


def cortical(x, y, z):
    if abs(x) > 70 or not -100 <= y <= 70 or not -50 <= z <= 80:
        return 0
    return (1 if y > 0 else 3) + (1 if x > 0 else 0)


def subcortical(x, y, z):
    if abs(x) > 30 or not -40 <= y <= 30 or not -30 <= z <= 30:
        return 0
    return 2 if x > 0 else 1


def main(argv):
    directory = Path(argv[argv.index("--directory") + 1])
    directory.mkdir(parents=True, exist_ok=True)
    A.progress(8, "Load atlas labels", "Preparing stand-in region blocks")
    layers = {}
    for name, rule, labels in (("cortical", cortical, CORTICAL), ("subcortical", subcortical, SUBCORTICAL)):
        values = []
        for k in range(SHAPE[2]):
            for j in range(SHAPE[1]):
                for i in range(SHAPE[0]):
                    values.append(float(rule(ORIGIN[0] + SPACING * i, ORIGIN[1] + SPACING * j, ORIGIN[2] + SPACING * k)))
        volume = name + ".f32.gz"
        A.write_volume(directory / volume, values)
        layers[name] = {"labels": {str(k): v for k, v in labels.items()}, "volume": volume,
                        "sha256": A.sha256(directory / volume)}
    A.write_json(directory / "resources.json", {
        "atlas": "Harvard-Oxford stand-in blocks",
        "note": "Atlas runtime stand-in: labelled blocks, not the Harvard-Oxford atlas"})
    A.write_json(directory / "region-navigation.json", dict(
        version=1, space=A.SPACE, format=A.FORMAT, resourcesSha256=A.sha256(directory / "resources.json"),
        atlas="Harvard-Oxford stand-in blocks", thresholdPercent=25, shape=SHAPE,
        voxelToRAS=A.grid_affine(ORIGIN, [SPACING] * 3), **layers))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
