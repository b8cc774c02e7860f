"""STAND-IN for the atlas runtime's NIfTI-MRS exporter (standard library only).

The real runtime converts with NiBabel and NumPy; it cannot be had here. This stand-in reads the
SID named in export-request.json (little-endian complex float32, voxel-major), converts each
voxel's spectrum to a time-domain FID according to the requested encoding, and writes into the
request's folder: mrsi_spectra.nii.gz (NIfTI-1, complex64, x, y, z, time, with the NIfTI-MRS
JSON header extension), mrsi_measured_support.nii.gz, mrsi_finite_measured_spectra.nii.gz,
nifti-mrs.json and COMPLETE.

Encodings as this stand-in reads them: time_domain = FIDs as stored; centered_fd = fftshift(fft(FID));
spectrim_fd = the centred spectrum stored in reversed frequency order; slow_fd = the centred
spectrum reversed and conjugated.

Usage: export_nifti_mrs.py <folder>/export-request.json
"""
import cmath
import gzip
import json
import math
import struct
import sys
from array import array
from pathlib import Path

import atlas_standin as A


def inverse_fft(spectrum):
    n = len(spectrum)
    if n & (n - 1):
        return [sum(spectrum[k] * cmath.exp(2j * math.pi * k * t / n) for k in range(n)) / n for t in range(n)]
    values = list(spectrum)
    j = 0
    for i in range(1, n):
        bit = n >> 1
        while j & bit:
            j ^= bit
            bit >>= 1
        j |= bit
        if i < j:
            values[i], values[j] = values[j], values[i]
    length = 2
    while length <= n:
        step = cmath.exp(2j * math.pi / length)
        for start in range(0, n, length):
            w = 1
            for k in range(length // 2):
                a, b = values[start + k], values[start + k + length // 2] * w
                values[start + k], values[start + k + length // 2] = a + b, a - b
                w *= step
        length *= 2
    return [v / n for v in values]


def to_fid(samples, encoding):
    if encoding == "time_domain":
        return samples
    if encoding == "spectrim_fd":
        samples = samples[::-1]
    elif encoding == "slow_fd":
        samples = [v.conjugate() for v in samples[::-1]]
    half = len(samples) // 2
    return inverse_fft(samples[half:] + samples[:half])


def header(shape, affine, datatype, bitpix, pixdim4, extension):
    h = bytearray(352)
    struct.pack_into("<i", h, 0, 348)
    struct.pack_into("<8h", h, 40, len(shape), *shape, *([1] * (7 - len(shape))))
    struct.pack_into("<hh", h, 70, datatype, bitpix)
    spacing = [math.sqrt(sum(affine[r][c] ** 2 for r in range(3))) for c in range(3)]
    struct.pack_into("<8f", h, 76, 1, *spacing, pixdim4, 1, 1, 1)
    struct.pack_into("<ff", h, 108, 352 + len(extension), 1)
    h[123] = 2 + 8  # mm and seconds
    struct.pack_into("<hh", h, 252, 0, 1)
    for r in range(3):
        struct.pack_into("<4f", h, 280 + 16 * r, *affine[r])
    h[328:336] = b"mrs_v0_2"
    h[344:348] = b"n+1\0"
    if extension:
        h[348] = 1
    return bytes(h) + extension


def write(path, shape, affine, datatype, bitpix, values, pixdim4=0.0, extension=b""):
    data = array("f", values)
    if sys.byteorder == "big":
        data.byteswap()
    with gzip.open(path, "wb") as stream:
        stream.write(header(shape, affine, datatype, bitpix, pixdim4, extension))
        stream.write(data.tobytes())


def main(argv):
    request_file = Path(argv[0])
    folder = request_file.parent
    request = A.read_json(request_file)
    nx, ny, nz = request["dimensions"]
    samples = request["samples"]
    measured = request["measuredSlices"]
    affine = request["rasAffine"]
    voxels = nx * ny * nz
    metadata = {"SpectrometerFrequency": [request["frequencyMHz"]], "ResonantNucleus": [request["nucleus"]]}
    if "echoTimeSeconds" in request:
        metadata["EchoTime"] = request["echoTimeSeconds"]
    if "repetitionTimeSeconds" in request:
        metadata["RepetitionTime"] = request["repetitionTimeSeconds"]
    if "referencePpm" in request:
        metadata["TxOffset"] = request["referencePpm"]
    metadata["ConversionMethod"] = "spectrIm atlas runtime stand-in (%s, %s)" % (request["layout"], request["encoding"])
    fids = [None] * voxels
    finite = [0.0] * voxels
    with open(request["sidFile"], "rb") as sid:
        for v in range(voxels):
            raw = array("f")
            raw.frombytes(sid.read(8 * samples))
            if sys.byteorder == "big":
                raw.byteswap()
            if request["layout"] == "y_fastest":
                y, x, z = v % ny, (v // ny) % nx, v // (nx * ny)
            else:
                x, y, z = v % nx, (v // nx) % ny, v // (nx * ny)
            offset = x + nx * (y + ny * z)
            fids[offset] = to_fid([complex(raw[2 * s], raw[2 * s + 1]) for s in range(samples)], request["encoding"])
            ok = measured[z] and all(math.isfinite(c.real) and math.isfinite(c.imag) for c in fids[offset])
            finite[offset] = 1.0 if ok else 0.0
            if v % max(1, voxels // 20) == 0 or v == voxels - 1:
                print("Converted %d / %d voxel spectra" % (v + 1, voxels), flush=True)
    data = []
    for s in range(samples):
        for fid in fids:
            data += (fid[s].real, fid[s].imag)
    text = json.dumps(metadata).encode("utf-8")
    size = 8 + len(text) + (-(8 + len(text)) % 16)
    extension = struct.pack("<ii", size, 44) + text + b" " * (size - 8 - len(text))
    write(folder / "mrsi_spectra.nii.gz", [nx, ny, nz, samples], affine, 32, 64, data,
          1.0 / request["bandwidthHz"], extension)
    support = [1.0 if measured[v // (nx * ny)] else 0.0 for v in range(voxels)]
    write(folder / "mrsi_measured_support.nii.gz", [nx, ny, nz], affine, 16, 32, support)
    write(folder / "mrsi_finite_measured_spectra.nii.gz", [nx, ny, nz], affine, 16, 32, finite)
    A.write_json(folder / "nifti-mrs.json", dict(metadata, request=request_file.name,
                                                  metadataSource=request["metadataSource"]))
    (folder / "COMPLETE").write_text("NIfTI-MRS export complete\n")
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
