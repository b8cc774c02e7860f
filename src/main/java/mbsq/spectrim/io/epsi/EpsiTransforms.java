/*
 * Performs in-place complex 1-D transforms on arrays of (real, imaginary) pairs, plus the circular
 * shifts that centre zero frequency. Arrays whose length is a power of two go straight to the FFT.
 * Other lengths use a chirp-based method whose chirp tables and padded work array are cached per
 * length on the instance. Because of those caches, an instance should be used by one thread at a
 * time. The temporal variant refuses time axes whose length is not a power of two.
 */
package mbsq.spectrim.io.epsi;

import java.util.HashMap;
import java.util.Map;

import mbsq.quarito.signalprocessing.FFT;

final class EpsiTransforms {
  private final FFT fft = new FFT();
  private final Map<Integer, Chirp> chirps = new HashMap<>();
  private final Map<Integer, double[][]> workspace = new HashMap<>();

  static void requireTimePoints(int length) {
    // Accepts only positive powers of two; 1 passes, while 0 and 6 are rejected.
    if (length <= 0 || (length & (length - 1)) != 0)
      throw new IllegalArgumentException("TD sample count " + length
          + " is not 2^N. Processing refused; no padding or truncation is applied.");
  }

  void transform(double[][] data, boolean inverse) {
    int n = data.length;
    if (n == 1)
      return;
    // Inverse transforms conjugate the input, run the forward path, then conjugate again and
    // divide by n; dividing the imaginary part by -n does both at once.
    if (inverse)
      for (double[] value : data)
        value[1] = -value[1];
    if ((n & (n - 1)) == 0)
      fft.fft_1d(data);
    else
      spatialChirpTransform(data);
    if (inverse)
      for (double[] value : data) {
        value[0] /= n;
        value[1] /= -n;
      }
  }

  void temporal(double[][] data, boolean inverse) {
    requireTimePoints(data.length);
    transform(data, inverse);
  }

  static void shift(double[][] data, boolean inverseAxis) {
    int n = data.length;
    // Rotates left by ceil(n/2) forward and floor(n/2) inverse, so for n 5 the forward shift is 3
    // and the inverse shift is 2, and each undoes the other.
    int shift = inverseAxis ? n / 2 : (n + 1) / 2;
    rotateLeft(data, shift);
  }

  static void rotateLeft(double[][] data, int steps) {
    // Rotation by three reversals in place. Zero steps leaves the array unchanged, and an empty
    // array makes floorMod throw ArithmeticException.
    steps = Math.floorMod(steps, data.length);
    reverse(data, 0, steps - 1);
    reverse(data, steps, data.length - 1);
    reverse(data, 0, data.length - 1);
  }

  private static void reverse(double[][] data, int from, int to) {
    for (; from < to; from++, to--) {
      double[] value = data[from];
      data[from] = data[to];
      data[to] = value;
    }
  }

  // Chirp-z (Bluestein) transform for lengths that are not a power of two.
  private void spatialChirpTransform(double[][] data) {
    int n = data.length;
    Chirp chirp = chirps.computeIfAbsent(n, this::chirp);
    // The padded work array is reused between calls and must be zeroed, because the tail beyond n
    // is padding for the convolution.
    double[][] x = workspace.computeIfAbsent(chirp.kernel.length, size -> new double[size][2]);
    for (double[] value : x) {
      value[0] = 0;
      value[1] = 0;
    }
    for (int i = 0; i < n; i++) {
      double re = data[i][0], im = data[i][1];
      // Multiplies each sample by the conjugate chirp, that is by cos minus i times sin.
      x[i][0] = re * chirp.cos[i] + im * chirp.sin[i];
      x[i][1] = im * chirp.cos[i] - re * chirp.sin[i];
    }
    fft.fft_1d(x);
    for (int i = 0; i < x.length; i++) {
      double re = x[i][0], im = x[i][1];
      // Multiplies by the transformed kernel and conjugates. The second forward FFT, divided by
      // the length and conjugated again, then acts as the inverse FFT, which completes a circular
      // convolution.
      x[i][0] = re * chirp.kernel[i][0] - im * chirp.kernel[i][1];
      x[i][1] = -(re * chirp.kernel[i][1] + im * chirp.kernel[i][0]);
    }
    fft.fft_1d(x);
    for (int i = 0; i < n; i++) {
      double re = x[i][0] / x.length;
      double im = -x[i][1] / x.length;
      data[i][0] = re * chirp.cos[i] + im * chirp.sin[i];
      data[i][1] = im * chirp.cos[i] - re * chirp.sin[i];
    }
  }

  /**
   * Pads to the smallest power of two that is at least 2n - 1, so n 3 gives 8.
   */
  private Chirp chirp(int n) {
    int size = 1;
    while (size < 2 * n - 1)
      size *= 2;
    double[] cos = new double[n], sin = new double[n];
    double[][] kernel = new double[size][2];
    for (int i = 0; i < n; i++) {
      // Phase π·i²/n with i² reduced modulo 2n. This keeps the argument small without changing its
      // cosine or sine, and the long product avoids int overflow.
      double phase = Math.PI * ((long) i * i % (2L * n)) / n;
      cos[i] = Math.cos(phase);
      sin[i] = Math.sin(phase);
      kernel[i][0] = cos[i];
      kernel[i][1] = sin[i];
      // Mirrors the kernel at size - i so the circular convolution also covers negative index
      // differences.
      if (i != 0) {
        kernel[size - i][0] = cos[i];
        kernel[size - i][1] = sin[i];
      }
    }
    fft.fft_1d(kernel);
    return new Chirp(cos, sin, kernel);
  }

  private record Chirp(double[] cos, double[] sin, double[][] kernel) {}
}
