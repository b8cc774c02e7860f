/*
 * Loads a gzip-compressed run of little-endian 32-bit floats from a file under a root directory
 * and exposes it as a 3-D grid stored in one flat array. read checks the shape and its size,
 * resolve confines the path to the root, and value maps grid coordinates to the array index.
 */
package mbsq.spectrim.atlas;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

final class AtlasReviewVolume {
  final int nx, ny, nz;
  final float[] values;

  AtlasReviewVolume(int nx, int ny, int nz, float[] values) {
    this.nx = nx;
    this.ny = ny;
    this.nz = nz;
    this.values = values;
  }

  float value(int x, int y, int z) {
    // x varies fastest, then y, then z; e.g. in a 4x3x2 grid, (1,2,1) maps to 1 + 4*(2 + 3*1) =
    // 13, and there is no bounds check beyond the array's own.
    return values[x + nx * (y + ny * z)];
  }

  static Path resolve(Path root, String relative) throws IOException {
    Path base = root.toAbsolutePath().normalize();
    Path file = base.resolve(relative).normalize();
    // Rejects paths that leave the root by name (such as "../x"), by a symbolic link (via the
    // real-path check), or that are not regular files.
    if (!file.startsWith(base) || !Files.isRegularFile(file) ||
        !file.toRealPath().startsWith(base.toRealPath())) throw new IOException(
            "Missing or invalid atlas view volume: " + relative);
    return file;
  }

  static AtlasReviewVolume read(Path root, String relative, int[] shape)
      throws IOException {
    if (shape.length != 3) throw new IOException("Invalid atlas view dimensions");
    final int count;
    try {
      // multiplyExact turns int overflow into an exception instead of a wrapped, possibly small
      // count.
      count = Math.multiplyExact(shape[0], Math.multiplyExact(shape[1], shape[2]));
    } catch (ArithmeticException ex) {
      throw new IOException("Atlas view volume is too large", ex);
    }
    // Signs are tested separately because two negative dimensions give a positive product; the cap
    // keeps the array at most 128,000,000 bytes.
    if (shape[0] < 1 || shape[1] < 1 || shape[2] < 1 || count > 32_000_000)
      throw new IOException("Invalid atlas view dimensions");
    float[] values = new float[count];
    byte[] buffer = new byte[16 * 1024];
    try (InputStream input = new BufferedInputStream(
        new GZIPInputStream(Files.newInputStream(resolve(root, relative))))) {
      for (int offset = 0; offset < count; ) {
        // Each pass decodes at most 4096 floats (16 KiB / 4 bytes), fewer on the last pass;
        // readNBytes keeps reading until that many bytes arrive or the stream ends.
        int samples = Math.min(buffer.length / Float.BYTES, count - offset);
        int bytes = samples * Float.BYTES;
        if (input.readNBytes(buffer, 0, bytes) != bytes)
          throw new EOFException("Incomplete atlas view volume");
        ByteBuffer data = ByteBuffer.wrap(buffer, 0, bytes)
            .order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; ++i) values[offset++] = data.getFloat();
      }
      // Any byte left after count samples means the stored volume does not match the requested
      // shape.
      if (input.read() != -1) throw new IOException(
          "Atlas view volume has unexpected samples");
    }
    return new AtlasReviewVolume(shape[0], shape[1], shape[2], values);
  }
}
