/*
 * Holds a complex 4-D volume in one float array and runs in-place FFTs over it. axis copies each
 * line along one dimension into a double buffer, optionally wraps the transform in shifts,
 * transforms it and writes it back scaled. spatial chains axis over x, y and z. spectral
 * transforms each voxel's time series and then mirrors the volume along y. Work goes through
 * EpsiExecution, whose ranges index lines or voxels and which supplies the transform instance used
 * inside each range.
 */
package mbsq.spectrim.io.epsi;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Dense in-memory interleaved float32 complex volume, x fastest, then y, z and time.
 */
final class EpsiVolume {
    final int nx;

    final int ny;

    final int nz;

    final int nt;

    /**
     * Number of spatial positions nx*ny*nz; also the element distance between consecutive time
     * points of one voxel.
     */
    final int voxels;

    final float[] data;

    EpsiVolume(int nx, int ny, int nz, int nt) {
        if (nx < 1 || ny < 1 || nz < 1 || nt < 1) {
            throw new IllegalArgumentException("Invalid EPSI dimensions");
        }

        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.nt = nt;
        // multiplyExact makes oversized dimensions throw ArithmeticException instead of wrapping,
        // so data.length = 2*voxels*nt always fits an int and every index from at stays in range.
        voxels = Math.multiplyExact(Math.multiplyExact(nx, ny), nz);
        data = new float[Math.multiplyExact(Math.multiplyExact(voxels, nt), 2)];
    }

    /**
     * Array index of a sample's real part; the imaginary part is the next index. Example with
     * nx=4, ny=3: (1,2,1,0) gives 2*(1+4*(2+3*1)) = 42.
     */
    int at(int x, int y, int z, int t) {
        return 2 * (x + nx * (y + ny * z) + voxels * t);
    }

    /**
     * Returns a fresh nt-by-2 copy of one voxel's time series; voxel is the flat spatial index
     * x+nx*(y+ny*z).
     */
    double[][] spectrum(int voxel) {
        double[][] result = new double[nt][2];
        readSpectrum(voxel, result);
        return result;
    }

    void readSpectrum(int voxel, double[][] result) {
        for (int t = 0; t < nt; t++) {
            int p = 2 * (voxel + voxels * t);
            result[t][0] = data[p];
            result[t][1] = data[p + 1];
        }
    }

    /**
     * Writes a time series back into the volume, narrowing each part to float; values needs at
     * least nt rows.
     */
    void spectrum(int voxel, double[][] values) {
        for (int t = 0; t < nt; t++) {
            int p = 2 * (voxel + voxels * t);
            data[p] = (float) values[t][0];
            data[p + 1] = (float) values[t][1];
        }
    }

    void axis(int axis, boolean inverse, boolean centered, double scale, EpsiTransforms fft) throws IOException {
        axis(axis, inverse, centered, scale, EpsiExecution.serial(fft));
    }

    void axis(int axis, boolean inverse, boolean centered, double scale, EpsiExecution execution) throws IOException {
        // n is the line length, stride the element distance between neighbours on a line, and
        // block the span that stride-many interleaved lines cover; there are data.length/(2n)
        // lines in all.
        int n = new int[]{nx, ny, nz, nt}[axis];
        int stride = switch (axis) {
            case 0 -> 1;
            case 1 -> nx;
            case 2 -> nx * ny;
            default -> voxels;
        };
        int block = stride * n;
        execution.forEach(data.length / (2 * n), (from, to, fft) -> {
            double[][] line = new double[n][2];
            for (int l = from; l < to; l++) {
                // Polls for interruption only on every 64th line index, to keep the check cheap.
                if ((l & 63) == 0) {
                    checkCancelled();
                }
                // Line l starts in block l/stride at offset l%stride. Example for axis 1 with
                // nx=4, ny=3: stride 4, block 12, so l=5 gives base 12, offset 1 and elements 13,
                // 17 and 21.
                int base = l / stride * block;
                int offset = l % stride;
                for (int i = 0; i < n; i++) {
                    int p = 2 * (base + offset + i * stride);
                    line[i][0] = data[p];
                    line[i][1] = data[p + 1];
                }
                // For centered transforms the line is shifted before and after the FFT, with the
                // direction flag of the two shifts opposite and swapped for the inverse.
                if (centered) {
                    EpsiTransforms.shift(line, !inverse);
                }
                // The time axis goes through temporal, the spatial axes through transform.
                if (axis == 3) {
                    fft.temporal(line, inverse);
                } else {
                    fft.transform(line, inverse);
                }
                if (centered) {
                    EpsiTransforms.shift(line, inverse);
                }
                for (int i = 0; i < n; i++) {
                    int p = 2 * (base + offset + i * stride);
                    data[p] = (float) (line[i][0] * scale);
                    data[p + 1] = (float) (line[i][1] * scale);
                }
            }
        });
    }

    void spatial(EpsiTransforms fft) throws IOException {
        spatial(EpsiExecution.serial(fft));
    }

    void spatial(EpsiExecution execution) throws IOException {
        // Each axis gets a forward centered transform scaled by 1/sqrt of its length, so the
        // factors combine to 1/sqrt(nx*ny*nz); a 16x16x8 volume is scaled by 1/32.
        axis(0, false, true, 1 / Math.sqrt(nx), execution);
        axis(1, false, true, 1 / Math.sqrt(ny), execution);
        axis(2, false, true, 1 / Math.sqrt(nz), execution);
    }

    void spectral(EpsiTransforms fft) throws IOException {
        spectral(EpsiExecution.serial(fft));
    }

    void spectral(EpsiExecution execution) throws IOException {
        // First pass: forward temporal transform of every voxel followed by a shift, reusing one
        // line buffer per range.
        execution.forEach(voxels, (from, to, fft) -> {
            double[][] line = new double[nt][2];
            for (int v = from; v < to; v++) {
                if ((v & 63) == 0) {
                    checkCancelled();
                }
                readSpectrum(v, line);
                fft.temporal(line, false);
                EpsiTransforms.shift(line, false);
                spectrum(v, line);
            }
        });
        // Mirror the volume along y.
        execution.forEach(nz * (ny / 2) * nx, (from, to, fft) -> {
            for (int v = from; v < to; v++) {
                if ((v & 63) == 0) {
                    checkCancelled();
                }
                // Only rows below ny/2 are visited and each swaps with its mirror row, so every
                // pair is swapped exactly once; ny=5 swaps rows 0/4 and 1/3 and leaves row 2, and
                // ny=1 visits nothing.
                int x = v % nx;
                int y = v / nx % (ny / 2);
                int z = v / (nx * (ny / 2));
                for (int t = 0; t < nt; t++) {
                    for (int c = 0; c < 2; c++) {
                        int a = at(x, y, z, t) + c;
                        int b = at(x, ny - 1 - y, z, t) + c;
                        float f = data[a];
                        data[a] = data[b];
                        data[b] = f;
                    }
                }
            }
        });
    }

    /**
     * isInterrupted does not clear the flag, so the thread stays interrupted after the exception.
     */
    static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("DAT reconstruction cancelled");
        }
    }
}
