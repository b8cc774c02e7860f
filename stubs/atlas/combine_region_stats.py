"""STAND-IN for the atlas runtime's group regional table (standard library only).

Reads combine-request.json ({"examinations": [{"subject_id", "examination_id", "csv"}],
"outputDirectory"}), checks every regional CSV against the JSON beside it (checksum, space, atlas,
columns and the same component/layer/region rows), and writes the long table
atlas-group-regional-area.csv (UTF-8 with BOM: subject_id, examination_id, then the regional
columns unchanged) and atlas-group-regional-area.json.

Usage: combine_region_stats.py <combine-request.json>
"""
import csv
import hashlib
import json
import sys
from pathlib import Path


def sha256(path):
    return hashlib.sha256(Path(path).read_bytes()).hexdigest()


def main(argv):
    request = json.loads(Path(argv[0]).read_text(encoding="utf-8"))
    output = Path(request["outputDirectory"])
    header, keys, reference, rows, sources = None, None, None, [], []
    for case in request["examinations"]:
        path = Path(case["csv"])
        sidecar = path.with_suffix(".json")
        meta = json.loads(sidecar.read_text(encoding="utf-8"))
        if meta.get("csvSha256") != sha256(path):
            raise SystemExit("CSV checksum does not match its JSON: %s" % path)
        identity = (meta.get("space"), meta.get("atlas"), meta.get("thresholdPercent"), meta.get("version"))
        with open(path, encoding="utf-8-sig", newline="") as stream:
            table = list(csv.reader(stream))
        columns = table[0]
        index = [columns.index(c) for c in ("component_id", "layer", "region_id")]
        row_keys = sorted(tuple(row[i] for i in index) for row in table[1:])
        if header is None:
            header, keys, reference = columns, row_keys, identity
        elif columns != header or identity != reference:
            raise SystemExit("Incompatible regional export (space, atlas, version or columns): %s" % path)
        elif row_keys != keys:
            raise SystemExit("Regional rows (components, layers, regions) differ: %s" % path)
        rows += [[case["subject_id"], case["examination_id"]] + row for row in table[1:]]
        sources.append({"subject_id": case["subject_id"], "examination_id": case["examination_id"],
                        "csv": str(path), "csvSha256": sha256(path), "json": str(sidecar),
                        "jsonSha256": sha256(sidecar), "rows": len(table) - 1, "run": meta.get("run"),
                        "visualRegistrationReviewed": meta.get("visualRegistrationReviewed", False)})
        print("Read %s / %s: %d rows" % (case["subject_id"], case["examination_id"], len(table) - 1), flush=True)
    runs = [s["run"] for s in sources]
    if len(set(runs)) != len(runs):
        raise SystemExit("The same registration run was selected more than once")
    target = output / "atlas-group-regional-area.csv"
    with open(target, "w", encoding="utf-8-sig", newline="") as stream:
        writer = csv.writer(stream)
        writer.writerow(["subject_id", "examination_id"] + header)
        writer.writerows(rows)
    summary = {"version": 1, "space": reference[0], "atlas": reference[1], "thresholdPercent": reference[2],
               "examinations": sources, "rowCount": len(rows),
               "unreviewedExaminations": [[s["subject_id"], s["examination_id"]] for s in sources
                                          if not s["visualRegistrationReviewed"]],
               "csvSha256": sha256(target)}
    (output / "atlas-group-regional-area.json").write_text(json.dumps(summary, indent=2) + "\n", encoding="utf-8")
    print("Wrote %d rows to %s" % (len(rows), target), flush=True)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
