/*
 * Builds a 3-D Gaussian smoothing of complex volumes and, from it, a per-slice binary brain mask.
 * Volumes hold interleaved float pairs (real, imaginary), with voxel index x + nx·y + nx·ny·z and
 * each time point stored after a full volume. brainMask integrates a spectral window per voxel,
 * smooths the result with gaussian, and thresholds it against the maximum. Each slice is then
 * cleaned in order by closing, hole filling, keeping the largest component and an optional inward
 * erosion. Both entry points take an EpsiExecution; the overloads without one run serially.
 */
package mbsq.spectrim.io.epsi;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mbsq.quarito.imageprocessing.MorphologicOperator;

final class EpsiFilters {
  static EpsiVolume gaussian(EpsiVolume v, double... sigma) throws IOException {
    return gaussian(v, EpsiExecution.serial(new EpsiTransforms()), sigma);
  }

  /**
   * Separable filter: one pass along x, then y, then z. The first two passes write into temporary
   * arrays, and the last writes into out.data. sigma needs at least three entries, one per axis.
   */
  static EpsiVolume gaussian(EpsiVolume v, EpsiExecution execution, double... sigma) throws IOException {
    EpsiVolume out = new EpsiVolume(v.nx, v.ny, v.nz, v.nt);
    float[] in = v.data;
    int[] size = {v.nx, v.ny, v.nz};
    int[] stride = {1, v.nx, v.nx * v.ny};
    for (int axis = 0; axis < 3; axis++) {
      float[] target = axis == 2 ? out.data : new float[in.length];
      // The kernel covers two sigmas. Sigma 0.3 gives radius 1 and weights of about 0.0038, 0.9923
      // and 0.0038; sigma 0 gives a single weight of 1.
      int radius = (int) Math.ceil(2 * sigma[axis]);
      double[] kernel = kernel(radius, sigma[axis]);
      float[] source = in;
      int length = size[axis];
      int s = stride[axis];
      // Iterates over every voxel of every time point. Each output depends only on the source
      // array of this pass, so chunks never write the same element.
      execution.forEach(v.voxels * v.nt, (from, to, transforms) -> {
        for (int voxel = from; voxel < to; voxel++) {
          // Checks for cancellation once every 4096 voxels.
          if ((voxel & 0xFFF) == 0)
            EpsiVolume.checkCancelled();
          // Position along the current axis, taken from the stride; for the z axis, time points
          // are skipped by the modulo.
          int coordinate = (voxel / s) % length;
          double re = 0, im = 0;
          for (int offset = -radius; offset <= radius; offset++) {
            // Edge voxels are clamped, so samples beyond the border repeat the border value.
            int neighbor = Math.max(0, Math.min(length - 1, coordinate + offset));
            int p = 2 * (voxel + (neighbor - coordinate) * s);
            double weight = kernel[offset + radius];
            re += weight * source[p];
            im += weight * source[p + 1];
          }
          int p = 2 * voxel;
          target[p] = (float) re;
          target[p + 1] = (float) im;
        }
      });
      in = target;
    }
    return out;
  }

  static double[] kernel(int radius, double sigma) {
    double[] k = new double[2 * radius + 1];
    double sum = 0;
    for (int i = -radius; i <= radius; i++) {
      k[i + radius] = sigma == 0 ? 1 : Math.exp(-0.5 * i * i / (sigma * sigma));
      sum += k[i + radius];
    }
    for (int i = 0; i < k.length; i++) k[i] /= sum;
    return k;
  }

  static boolean[] brainMask(EpsiVolume water, double bandwidth, double centerMHz,
      double fraction, int exteriorErosion) throws IOException {
    return brainMask(water, bandwidth, centerMHz, fraction, exteriorErosion,
        EpsiExecution.serial(new EpsiTransforms()));
  }

  static boolean[] brainMask(EpsiVolume water, double bandwidth, double centerMHz,
      double fraction, int exteriorErosion, EpsiExecution execution) throws IOException {
    EpsiVolume integral = new EpsiVolume(water.nx, water.ny, water.nz, 1);
    // Sums the complex samples whose frequency falls between 2.6 and 6.3 ppm, then stores the
    // magnitude of that sum in the real slot. For example, bandwidth 1000, centre 100 and nt 101
    // map t from 0 to 100 onto -0.35 to 9.65 ppm in steps of 0.1, which selects t from 30 to 66.
    execution.forEach(water.voxels, (from, to, transforms) -> {
      for (int v = from; v < to; v++) {
        if ((v & 0x3F) == 0)
          EpsiVolume.checkCancelled();
        double re = 0, im = 0;
        for (int t = 0; t < water.nt; t++) {
          // Linearly spaces nt points across the bandwidth, divides by the centre frequency, and
          // offsets the result by 4.65.
          double ppm = (-bandwidth / 2 + bandwidth * t / (water.nt - 1)) / centerMHz + 4.65;
          if (ppm > 2.6 && ppm < 6.3) {
            int p = 2 * (v + water.voxels * t);
            re += water.data[p];
            im += water.data[p + 1];
          }
        }
        integral.data[2 * v] = (float) Math.hypot(re, im);
      }
    });
    EpsiVolume smooth = gaussian(integral, execution, 0.3, 0.3, 0.3);
    double max = 0;
    for (int v = 0; v < smooth.voxels; v++)
      max = Math.max(max, smooth.data[2 * v]);
    boolean[] mask = new boolean[water.voxels];
    // A volume with no positive finite signal yields an all-false mask.
    if (max <= 0 || !Double.isFinite(max))
      return mask;
    double threshold = fraction * max;
    int plane = water.nx * water.ny;
    // The smallest component kept. nz 10 gives 10 pixels, while nz 32 gives round(3.125) = 3,
    // raised to the floor of 5.
    int minimum = Math.max(5, (int) Math.round(100.0 / water.nz));
    // Slices run in parallel; each writes only its own plane of mask.
    execution.forEach(water.nz, (from, to, transforms) -> {
      for (int z = from; z < to; z++) {
        EpsiVolume.checkCancelled();
        int[] m = new int[plane];
        for (int i = 0; i < plane; i++)
          m[i] = smooth.data[2 * (i + z * plane)] > threshold ? 1 : 0;
        m = close(m, water.nx, water.ny, 2);
        fillHoles(m, water.nx, water.ny);
        m = largest(m, water.nx, water.ny, minimum);
        if (exteriorErosion > 0)
          m = erodeInside(m, water.nx, water.ny, exteriorErosion);
        for (int i = 0; i < plane; i++) mask[i + z * plane] = m[i] != 0;
      }
    });
    return mask;
  }

  /**
   * Copies the mask into a zero border of width radius, calls dilate then erode on the padded
   * copy, and copies the inner region back into mask in place.
   */
  private static int[] close(int[] mask, int nx, int ny, int radius) {
    int nx2 = nx + 2 * radius, ny2 = ny + 2 * radius;
    int[] padded = new int[nx2 * ny2];
    for (int y = 0; y < ny; y++)
      System.arraycopy(mask, y * nx, padded, (y + radius) * nx2 + radius, nx);
    MorphologicOperator operator = new MorphologicOperator(radius);
    padded = operator.erode(nx2, ny2, operator.dilate(nx2, ny2, padded));
    for (int y = 0; y < ny; y++)
      System.arraycopy(padded, (y + radius) * nx2 + radius, mask, y * nx, nx);
    return mask;
  }

  private static int[] erodeInside(int[] mask, int nx, int ny, int radius) {
    int nx2 = nx + 2 * radius, ny2 = ny + 2 * radius;
    int[] padded = new int[nx2 * ny2];
    // The padding is filled with ones, so the image border is not treated as background by the
    // erode call.
    Arrays.fill(padded, 1);
    for (int y = 0; y < ny; y++)
      System.arraycopy(mask, y * nx, padded, (y + radius) * nx2 + radius, nx);
    padded = new MorphologicOperator(radius).erode(nx2, ny2, padded);
    for (int y = 0; y < ny; y++)
      System.arraycopy(padded, (y + radius) * nx2 + radius, mask, y * nx, nx);
    return mask;
  }

  /**
   * Flood-fills background pixels 4-connected to the image border. Any zero pixel the fill does
   * not reach is enclosed and is set to 1.
   */
  private static void fillHoles(int[] mask, int nx, int ny) {
    boolean[] outside = new boolean[mask.length];
    ArrayDeque<Integer> queue = new ArrayDeque<>();
    for (int i = 0; i < mask.length; i++) {
      int x = i % nx, y = i / nx;
      if ((x == 0 || x == nx - 1 || y == 0 || y == ny - 1) && mask[i] == 0) {
        outside[i] = true;
        queue.add(i);
      }
    }
    while (!queue.isEmpty()) {
      int i = queue.remove();
      for (int[] offset : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
        int x = i % nx + offset[0], y = i / nx + offset[1];
        int neighbor = x + nx * y;
        if (x >= 0 && x < nx && y >= 0 && y < ny && !outside[neighbor] && mask[neighbor] == 0) {
          outside[neighbor] = true;
          queue.add(neighbor);
        }
      }
    }
    for (int i = 0; i < mask.length; i++)
      if (!outside[i])
        mask[i] = 1;
  }

  /**
   * Finds 8-connected components by breadth-first search in raster order. A later component
   * replaces the current best only if it is strictly larger, so ties keep the first one. If no
   * component reaches minimum, the whole mask becomes zero.
   */
  private static int[] largest(int[] mask, int nx, int ny, int minimum) {
    boolean[] seen = new boolean[mask.length];
    List<Integer> best = List.of();
    for (int start = 0; start < mask.length; start++) {
      if (mask[start] == 0 || seen[start])
        continue;
      List<Integer> component = new ArrayList<>();
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      seen[start] = true;
      queue.add(start);
      while (!queue.isEmpty()) {
        int i = queue.remove();
        component.add(i);
        for (int dy = -1; dy <= 1; dy++)
          for (int dx = -1; dx <= 1; dx++) {
            // The neighbour index is used only after the x and y bounds are checked, because an
            // out-of-row x can still give an in-range index.
            int x = i % nx + dx, y = i / nx + dy;
            int neighbor = x + nx * y;
            if (x >= 0 && x < nx && y >= 0 && y < ny && mask[neighbor] != 0 && !seen[neighbor]) {
              seen[neighbor] = true;
              queue.add(neighbor);
            }
          }
      }
      if (component.size() >= minimum && component.size() > best.size())
        best = component;
    }
    Arrays.fill(mask, 0);
    for (int i : best)
      mask[i] = 1;
    return mask;
  }
}
