/*
 * Reads a contiguous batch of receiver-channel records for one scan through a single buffered
 * input over the whole file, after a cancellation check and a range check, and exposes that
 * input's read-call and byte counters.
 */
package mbsq.spectrim.io.epsi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import mbsq.spectrim.io.siemens.SiemensTwixFile;

final class EpsiCoilReader {
  static final int BUFFER_BYTES = 1024 * 1024;
  private final SiemensTwixFile twix;
  private final SiemensTwixFile.BufferedInput input;
  EpsiCoilReader(FileChannel channel, SiemensTwixFile twix) throws IOException {this.twix = twix; input = new SiemensTwixFile.BufferedInput(channel, channel.size());}
  ByteBuffer channels(SiemensTwixFile.Scan scan, int first, int count) throws IOException {
    EpsiVolume.checkCancelled();
    // The bound is written as first > channels - count so that first + count cannot overflow;
    // count must be at least one.
    if (count < 1 || first < 0 || first > scan.channels() - count) throw new IOException("Invalid SLOW receiver batch");
    // Each record is the channel header plus 8 bytes per sample, so 1024 samples give 8192 bytes
    // plus the header per channel; multiplyExact throws ArithmeticException rather than wrapping.
    int size = Math.multiplyExact(count, twix.channelHeaderSize() + Math.multiplyExact(scan.samples(), 8));
    return input.read(twix.channelOffset(scan, first), size);
  }
  long readCalls() { return input.readCalls(); }
  long bytesRead() { return input.bytesRead(); }
}
