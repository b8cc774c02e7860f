/*
 * Locates the spectroscopy measurement inside a Siemens Twix raw-data file and walks its scan
 * headers. open reads either the directory layout or the single-measurement layout and parses each
 * candidate's protocol buffers into a key/value map. It keeps the last candidate whose
 * sSpecPara.lVectorSize is positive, recording where its scan data starts and ends. visitImages
 * then steps through that byte range header by header through a BufferedInput window, skipping
 * sync blocks and non-image scans and passing the rest to a ScanVisitor as Scan records. The
 * length and modification time captured at open let checkUnchanged detect a file that changed in
 * between.
 */
package mbsq.spectrim.io.siemens;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbsq.spectrim.io.dicom.SiemensCsaTextDecoder;

/** Siemens Twix VB/VD measurement file access. */
public final class SiemensTwixFile {
    /**
     * Upper bound on a measurement header's declared size, which also bounds the array allocated
     * to read it.
     */
    private static final int MAX_HEADER = 16 * 1024 * 1024;

    /**
     * Matches one XProtocol scalar parameter: group 1 is the quoted name and group 2 the brace
     * body, which may not contain nested braces.
     */
    private static final Pattern XPROTOCOL = Pattern.compile(
            "<Param(?:String|Long|Double|Bool)\\.\"([^\"]+)\">\\s*\\{([^{}]*)}", Pattern.DOTALL);

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    /** Absolute source path. */
    public final File file;

    /** Parsed protocol header of the selected measurement. */
    public final Map<String, String> header;

    /** True when the file starts with its directory of measurements. */
    public final boolean vd;

    /** 1-based measurement index. */
    public final int measurement;

    /**
     * First byte after the measurement header, where scan headers begin.
     */
    private final long dataStart;

    /**
     * Exclusive end of the measurement; for the single-measurement layout this is the file length.
     */
    private final long end;

    /**
     * Size and timestamp snapshot that checkUnchanged compares against.
     */
    private final long fileLength;

    private final long modified;

    private SiemensTwixFile(File file, Map<String, String> header, boolean vd, int measurement, long start, long end) {
        this.file = file.getAbsoluteFile();
        this.header = Map.copyOf(header);
        this.vd = vd;
        this.measurement = measurement;
        dataStart = start;
        this.end = end;
        fileLength = file.length();
        modified = file.lastModified();
    }

    /** Opens the last measurement that has a spectroscopy protocol header. */
    public static SiemensTwixFile open(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // Both layouts are read as two unsigned little-endian ints; a first value below 10000
            // with a count of 1 to 64 is taken as the directory layout.
            ByteBuffer first = read(input, 8);
            long firstInt = Integer.toUnsignedLong(first.getInt());
            long count = Integer.toUnsignedLong(first.getInt());
            boolean vd = firstInt < 10_000 && count >= 1 && count <= 64;
            // The directory layout is searched from the last entry down to the first; the other
            // layout makes a single pass at offset 0 spanning the whole file.
            for (int index = vd ? (int) count - 1 : 0; index >= 0; index--) {
                long offset = 0;
                long length = input.length();
                if (vd) {
                    // Directory entries are 152 bytes each after the 8-byte prefix, with the
                    // measurement offset and length as longs at entry bytes 8 and 16.
                    input.seek(8L + index * 152L);
                    ByteBuffer entry = read(input, 152);
                    offset = entry.getLong(8);
                    length = entry.getLong(16);
                    requireRange(input, offset, length);
                }
                input.seek(offset);
                // The declared size counts its own 4-byte field, hence size-4 bytes remain to read
                // and at least 8 is required.
                long size = Integer.toUnsignedLong(read(input, 4).getInt());
                if (size < 8 || size > MAX_HEADER || size > length) {
                    throw new IOException("Invalid Twix measurement header length");
                }
                Map<String, String> values = readProtocol(read(input, (int) size - 4));
                // A malformed lVectorSize throws and ends the search instead of moving on to the
                // next measurement.
                if (number(values, "sSpecPara.lVectorSize") > 0) {
                    // The data region runs from just after the header to offset+length, and the
                    // measurement number is stored 1-based.
                    return new SiemensTwixFile(file, values, vd, index + 1, offset + size, offset + length);
                }
            }
        }
        throw new IOException("No spectroscopy ASCCONV header found in this DAT file");
    }

    /** ADC header fields of one scan. */
    public record Scan(long offset, int samples, int channels, long flags, int line, int average, int slice,
            int partition, int echo, int phase, int repetition, int set, int segment) {}

    @FunctionalInterface
    public interface ScanVisitor {
        void visit(Scan scan) throws IOException;
    }

    /** Visits image ADC blocks in acquisition order, stopping at the measurement end marker. */
    public void visitImages(ScanVisitor visitor) throws IOException {
        checkUnchanged();
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long position = dataStart;
            // Layout-dependent scan header size and the offsets of the flags and sample-count
            // fields.
            int headerSize = vd ? 192 : 128;
            int flagsOffset = vd ? 40 : 20;
            int samplesOffset = vd ? 48 : 28;
            // Only scan headers go through the buffer, so consecutive headers within one window
            // cost a single channel read.
            BufferedInput headers = new BufferedInput(input.getChannel(), end);
            while (position < end) {
                checkCancelled();
                if (end - position < headerSize) {
                    throw new IOException("Truncated Twix scan header");
                }
                ByteBuffer mdh = headers.read(position, headerSize);
                // The returned buffer is a slice of a shared window, so fields are read by
                // absolute index from its position.
                int base = mdh.position();
                long flags = mdh.getLong(base + flagsOffset);
                // The low 25 bits of the first int give the block length used to skip sync blocks.
                long dma = mdh.getInt(base) & 0x1ffffffL;
                // Stops at a header with flag bit 0 set, or at an all-zero header; the cheap dma
                // test runs before the full zero scan.
                if ((flags & 1) != 0
                        || dma == 0 && zeroHeader(mdh, headerSize)) {
                    return;
                }
                if ((flags & 1L << 5) != 0) {
                    // Requiring dma >= headerSize guarantees forward progress through sync blocks.
                    if (dma < headerSize || dma > end - position) {
                        throw new IOException("Invalid Twix sync block");
                    }
                    position += dma;
                    continue;
                }
                int samples = u16(mdh, base + samplesOffset);
                int channels = u16(mdh, base + samplesOffset + 2);
                // In the directory layout a scan is its 192-byte header plus, per channel, a
                // 32-byte header and 8 bytes per sample; 32 channels of 2048 samples give
                // 192+32*16416 = 525504 bytes. In the other layout the scan header serves as the
                // first channel header, so nothing is added for it.
                long block = (vd ? 192L : 0L) + channels * (channelHeaderSize() + samples * 8L);
                if (samples == 0 || channels == 0 || channels > 1024 || block > end - position) {
                    throw new IOException("Invalid or truncated Twix ADC block");
                }
                // A scan is reported only when none of the excluded bits is set and bit 22 is
                // either clear or accompanied by bit 23.
                long excluded = 1L << 1 | 1L << 2 | 1L << 14 | 1L << 15 | 1L << 21 | 1L << 25;
                boolean image = (flags & excluded) == 0 && ((flags & 1L << 22) == 0 || (flags & 1L << 23) != 0);
                if (image) {
                    // The nine loop counters follow the sample and channel counts as consecutive
                    // unsigned 16-bit fields, in record order.
                    visitor.visit(new Scan(position, samples, channels, flags,
                            u16(mdh, base + samplesOffset + 4), u16(mdh, base + samplesOffset + 6),
                            u16(mdh, base + samplesOffset + 8), u16(mdh, base + samplesOffset + 10),
                            u16(mdh, base + samplesOffset + 12), u16(mdh, base + samplesOffset + 14),
                            u16(mdh, base + samplesOffset + 16), u16(mdh, base + samplesOffset + 18),
                            u16(mdh, base + samplesOffset + 20)));
                }
                position += block;
            }
        }
        // Reaching end without an end marker means the acquisition did not finish.
        throw new IOException("DAT acquisition end marker missing; file may be incomplete");
    }

    /**
     * Checks size bytes from the buffer's position using absolute gets, so the position is left
     * untouched.
     */
    private static boolean zeroHeader(ByteBuffer header, int size) {
        for (int i = header.position(); i < header.position() + size; i++) {
            if (header.get(i) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Caches one window of up to BUFFER_BYTES bytes of a channel below end and serves small reads
     * from it; each read returns the same buffer, so a slice is valid only until the next call.
     */
    public static final class BufferedInput {
        public static final int BUFFER_BYTES = 1024 * 1024;

        private final java.nio.channels.FileChannel channel;

        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN);

        private final long end;

        private long start = -1;

        private int size;

        private long readCalls;

        private long bytesRead;

        public BufferedInput(java.nio.channels.FileChannel channel, long end) throws IOException {
            if (end < 0 || end > channel.size()) {
                throw new IOException("Invalid Twix measurement range");
            }
            this.channel = channel;
            this.end = end;
        }

        private boolean contains(long offset, int bytes) {
            // Subtracting in long avoids int overflow; true when offset through offset+bytes lies
            // inside the cached window.
            return start >= 0 && offset >= start && bytes >= 0 && offset - start <= (long) size - bytes;
        }

        public ByteBuffer read(long offset, int bytes) throws IOException {
            checkCancelled();
            // Requests larger than the window or reaching past end are rejected, so a refill
            // always covers the whole request.
            if (bytes < 0 || bytes > buffer.capacity() || offset < 0 || offset > end - bytes) {
                throw new IOException("Truncated or oversized Twix buffered range");
            }
            if (!contains(offset, bytes)) {
                // The window is marked empty before refilling, so an exception mid-read leaves no
                // stale cache behind.
                start = -1;
                // A refill starts exactly at offset and reads as much as fits, capped at end.
                buffer.clear().limit((int) Math.min(buffer.capacity(), end - offset));
                while (buffer.hasRemaining()) {
                    checkCancelled();
                    int read = channel.read(buffer, offset + buffer.position());
                    readCalls++;
                    if (read < 0) {
                        throw new IOException("Truncated Twix buffered range");
                    }
                    bytesRead += read;
                }
                size = buffer.position();
                start = offset;
            }
            int position = (int) (offset - start);
            // The limit is widened to size first because position() throws when the new position
            // exceeds the current limit.
            return buffer.limit(size).position(position).limit(position + bytes);
        }

        /**
         * Counts channel.read calls made by refills; bytesRead sums the bytes they returned.
         */
        public long readCalls() {
            return readCalls;
        }

        public long bytesRead() {
            return bytesRead;
        }
    }

    public int channelHeaderSize() {
        return vd ? 32 : 128;
    }

    /** Returns the file offset of a receiver channel's header within a scan. */
    public long channelOffset(Scan scan, int channel) {
        if (channel < 0 || channel >= scan.channels()) {
            throw new IllegalArgumentException("Invalid receiver channel");
        }
        return scan.offset() + (vd ? 192L : 0) + channel *
                (channelHeaderSize() + scan.samples() * 8L);
    }

    /** Fails if the source has changed since this opened view was created. */
    public void checkUnchanged() throws IOException {
        // Only length and modification time are compared with the values taken at construction.
        if (file.length() != fileLength || file.lastModified() != modified) {
            throw new IOException("Source DAT changed during import");
        }
    }

    /**
     * isInterrupted does not clear the flag, so the thread stays interrupted after the exception.
     */
    public static void checkCancelled() throws java.io.InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("DAT reconstruction cancelled");
        }
    }

    private static int u16(ByteBuffer b, int offset) {
        // Byte order comes from the buffer; every buffer produced here is little-endian.
        return Short.toUnsignedInt(b.getShort(offset));
    }

    public static ByteBuffer read(RandomAccessFile input, int size) throws IOException {
        // Validates against the file length before allocating, so a bogus size fails with an
        // IOException instead of a large allocation or an EOF.
        requireRange(input, input.getFilePointer(), size);
        byte[] bytes = new byte[size];
        input.readFully(bytes);
        return ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void requireRange(RandomAccessFile input, long offset, long size) throws IOException {
        // Written as size > length - offset so offset+size cannot overflow.
        if (offset < 0 || size < 0 || offset > input.length() || size > input.length() - offset) {
            throw new IOException("Truncated or invalid Siemens file range");
        }
    }

    /**
     * Returns a numeric header field, accepting a decimal comma. Absent values yield zero;
     * malformed values throw an IOException.
     */
    public static double number(Map<String, String> values, String key) throws IOException {
        String value = values.get(key);
        if (value == null) {
            return 0;
        }
        try {
            // Quotes are removed and a decimal comma becomes a point, so "1,5" reads as 1.5.
            String text = value.replace("\"", "")
                    .trim();
            // Values written with a 0x prefix are parsed as base-16 integers.
            double result = text.startsWith("0x") ? Long.parseLong(text.substring(2), 16) :
                    Double.parseDouble(text.replace(',', '.'));
            // parseDouble accepts NaN and Infinity; these are rejected here as malformed.
            if (!Double.isFinite(result)) {
                throw new NumberFormatException();
            }
            return result;
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid Siemens header field " + key, ex);
        }
    }

    private static Map<String, String> readProtocol(ByteBuffer header) throws IOException {
        if (header.remaining() < 4) {
            throw new IOException("Missing Twix protocol buffers");
        }
        long count = Integer.toUnsignedLong(header.getInt());
        if (count == 0 || count > 64) {
            throw new IOException("Invalid Twix protocol buffer count");
        }
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> yaps = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            checkCancelled();
            StringBuilder name = new StringBuilder();
            boolean terminated = false;
            // Buffer names are NUL-terminated within 64 bytes; a longer or unterminated name is an
            // error.
            while (header.hasRemaining() && name.length() < 64) {
                int c = Byte.toUnsignedInt(header.get());
                if (c == 0) {
                    terminated = true;
                    break;
                }
                name.append((char) c);
            }
            if (!terminated || header.remaining() < 4) {
                throw new IOException("Invalid Twix protocol buffer name");
            }
            long size = Integer.toUnsignedLong(header.getInt());
            if (size > header.remaining()) {
                throw new IOException("Truncated Twix protocol buffer");
            }
            byte[] bytes = new byte[(int) size];
            header.get(bytes);
            Map<String, String> pairs = SiemensCsaTextDecoder.decodeBytes(bytes).getNameValuePairs();
            // MeasYaps pairs are held aside and applied last, so they override every other source;
            // among the rest, the first buffer to set a key wins, including XProtocol entries.
            if ("MeasYaps".contentEquals(name)) {
                yaps.putAll(pairs);
            } else {
                pairs.forEach(values::putIfAbsent);
            }
            // Also collect XProtocol parameters, keeping the last quoted string or the bare value.
            Matcher fields = XPROTOCOL.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            while (fields.find()) {
                String body = fields.group(2);
                String scalar = null;
                Matcher quoted = QUOTED.matcher(body);
                while (quoted.find()) {
                    scalar = quoted.group(1);
                }
                if (scalar == null) {
                    // With no quoted string the body minus any Precision tag is used, so
                    // "<Precision> 16 2.5" yields "2.5".
                    scalar = body.replaceAll("<Precision>\\s*\\d+", "")
                            .trim();
                }
                if (!scalar.isBlank()) {
                    values.putIfAbsent(fields.group(1), scalar);
                }
            }
        }
        values.putAll(yaps);
        return values;
    }
}
