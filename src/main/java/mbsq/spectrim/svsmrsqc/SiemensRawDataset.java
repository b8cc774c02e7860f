/*
 * Opens a Siemens single-voxel spectroscopy file, either a text-headed RDA or a DAT, and checks
 * that it holds one 1H voxel. It builds DICOM metadata and records where each signal's samples sit
 * in the file. open picks readRda or readDat by extension, and both pass the header map to the
 * private constructor, which derives spectral width, frequency and metadata. Signals are kept as
 * file offsets only, so readSignal reopens the file, rejects it if it changed since loading, and
 * decodes one signal on demand. getMetadata returns copies, so callers can edit them without
 * touching the shared object.
 */
package mbsq.spectrim.svsmrsqc;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.io.dicom.SiemensCsaTextDecoder;
import mbsq.spectrim.io.siemens.SiemensTwixFile;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/** Bounded reader for Siemens SVS RDA and DAT data. */
final class SiemensRawDataset
{
   /**
    * Caps RDA header scanning at 16 MiB (16,777,216 bytes).
    */
   private static final int MAX_HEADER = 16 * 1048576;
   private final File m_file;
   /**
    * Length and modification time are captured at load so that readSignal can detect a file
    * replaced since then.
    */
   private final long m_fileLength;
   private final long m_lastModified;
   private final boolean m_rda;
   private final int m_samples;
   private final double m_widthHz;
   /**
    * Not final because the constructor may retry with a second header key.
    */
   private double m_frequencyHz;
   private final DicomObject m_metadata;
   /**
    * List position is the index that readSignal, getMetadata and getSignalNames use.
    */
   private final ArrayList<Signal> m_signals = new ArrayList<>();

   /**
    * NumberFormatException is an IllegalArgumentException, so unparsable header numbers are also
    * reported as IOException here.
    */
   static SiemensRawDataset open(File file) throws IOException
   {
      String lower = file.getName().toLowerCase(Locale.ROOT);
      try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
      {
         if (lower.endsWith(".rda")) return readRda(file, raf);
         if (lower.endsWith(".dat")) return readDat(file);
         throw new IOException("Select a Siemens .rda or .dat file");
      } catch (IllegalArgumentException e)
      {
         throw new IOException("Invalid Siemens header: " + e.getMessage(), e);
      }
   }

   private SiemensRawDataset(File f, Map<String,String> h, boolean rda) throws IOException
   {
      m_file = f.getAbsoluteFile();
      m_fileLength = f.length();
      m_lastModified = f.lastModified();
      m_rda = rda;
      // RDA headers use plain keys and DAT headers use ASCCONV keys; missing keys read as 0, which
      // the range check below then rejects.
      m_samples = integer(h, rda ? "VectorSize" : "sSpecPara.lVectorSize");
      if (m_samples < 2 || m_samples > 1 << 20) throw new IOException("Invalid spectroscopy vector size");
      // RDA DwellTime is in microseconds and the DAT value in nanoseconds; 250 µs or 250000 ns
      // both give 2.5e-4 s and a width of 4000 Hz.
      double dwell = rda ? number(h, "DwellTime") * 1.0e-6 : number(h, "sRXSPEC.alDwellTime[0]") * 1.0e-9;
      // An RDA without DwellTime falls back to the ASCCONV key that it may also carry.
      if (dwell == 0.0 && rda) dwell = number(h, "sRXSPEC.alDwellTime[0]") * 1.0e-9;
      if (dwell <= 0.0) throw new IOException("Missing or invalid spectroscopy dwell time");
      m_widthHz = 1.0 / dwell;
      // RDA MRFrequency is in MHz (123.2 becomes 1.232e8 Hz); the DAT value is already in Hz.
      m_frequencyHz = rda ? number(h, "MRFrequency") * 1e6 : number(h, "sTXSPEC.asNucleusInfo[0].lFrequency");
      if (m_frequencyHz == 0.0 && rda) m_frequencyHz = number(h, "sTXSPEC.asNucleusInfo[0].lFrequency");
      if (m_frequencyHz <= 0.0) throw new IOException("Missing spectrometer frequency");
      String nucleus = value(h, "Nucleus", "sTXSPEC.asNucleusInfo[0].tNucleus", "sRXSPEC.asNucleusInfo[0].tNucleus");
      if (!"1H".equalsIgnoreCase(nucleus)) throw new IOException("This SVS QC workflow requires a 1H spectroscopy dataset");
      // Any matrix dimension above one means multi-voxel data; absent keys read as 0 and pass.
      for (String k : new String[]{"CSIMatrixSize[0]","CSIMatrixSize[1]","CSIMatrixSize[2]","sSpecPara.lFinalMatrixSizeRead","sSpecPara.lFinalMatrixSizePhase","sSpecPara.lFinalMatrixSizeSlice"})
         if (number(h, k) > 1) throw new IOException("MRSI data is not supported by this SVS importer");
      m_metadata = new BasicDicomObject();
      put(Tag.PatientName, VR.PN, value(h, "PatientName", "tPatientName"));
      put(Tag.PatientID, VR.LO, value(h, "PatientID", "tPatientID"));
      put(Tag.AccessionNumber, VR.SH, value(h, "AccessionNumber", "tAccessionNumber"));
      put(Tag.StudyID, VR.SH, value(h, "StudyID", "tStudyID"));
      put(Tag.SequenceName, VR.SH, value(h, "SequenceName", "tSequenceFileName"));
      put(Tag.ProtocolName, VR.LO, value(h, "ProtocolName", "tProtocolName"));
      put(Tag.SeriesDescription, VR.LO, value(h, "SeriesDescription", "ProtocolName", "tProtocolName"));
      put(Tag.SeriesNumber, VR.IS, value(h, "SeriesNumber", "lSeriesNumber"));
      put(Tag.StudyDate, VR.DA, value(h, "StudyDate", "tStudyDate", "AcquisitionDate"));
      put(Tag.StudyTime, VR.TM, value(h, "StudyTime", "tStudyTime", "AcquisitionTime"));
      put(Tag.AcquisitionDate, VR.DA, value(h, "AcquisitionDate", "tAcquisitionDate", "StudyDate", "tStudyDate"));
      put(Tag.AcquisitionTime, VR.TM, value(h, "AcquisitionTime", "tAcquisitionTime", "SeriesTime"));
      put(Tag.Manufacturer, VR.LO, "SIEMENS");
      put(Tag.Modality, VR.CS, "MR");
      put(Tag.ResonantNucleus, VR.CS, nucleus);
      // readDat later overwrites this with the first signal's ADC length, which may be twice the
      // vector size.
      m_metadata.putInt(Tag.DataPointColumns, VR.UL, m_samples);
      m_metadata.putDouble(Tag.SpectralWidth, VR.FD, m_widthHz);
      m_metadata.putDouble(Tag.TransmitterFrequency, VR.FD, m_frequencyHz / 1.0e6);
      double te = rda ? number(h, "TE") : 0.0;
      // alTE and alTR are in microseconds, so 30000 becomes 30 ms, matching the RDA TE and TR
      // values.
      if (te == 0.0) te = number(h, "alTE[0]") / 1000.0;
      double tr = rda ? number(h, "TR") : 0.0;
      if (tr == 0.0) tr = number(h, "alTR[0]") / 1000.0;
      if (te > 0.0) m_metadata.putDouble(Tag.EchoTime, VR.DS, te);
      if (tr > 0.0) m_metadata.putDouble(Tag.RepetitionTime, VR.DS, tr);
   }

   private static SiemensRawDataset readRda(File f, RandomAccessFile raf) throws IOException
   {
      StringBuilder header = new StringBuilder();
      String line;
      boolean end = false;
      // Each pass reads one line of at most 64 KiB; after the end marker the file pointer sits on
      // the first byte of sample data.
      while (raf.getFilePointer() < Math.min(raf.length(), MAX_HEADER))
      {
         checkInterrupted();
         line = boundedLine(raf);
         header.append(line).append('\n');
         if (line.trim().equals(">>> End of header <<<")) { end = true; break; }
      }
      if (!header.toString().startsWith(">>> Begin of header <<<") || !end)
         throw new IOException("Missing RDA header markers");
      // Decoded ASCCONV pairs go in first, and putIfAbsent then adds "key: value" lines only for
      // keys not already present.
      Map<String,String> h = ascconv(header.toString().getBytes(StandardCharsets.ISO_8859_1));
      for (String eachLine : header.toString().split("\n"))
      {
         int colon = eachLine.indexOf(':');
         if (colon > 0) h.putIfAbsent(eachLine.substring(0, colon).trim(), eachLine.substring(colon + 1).trim());
      }
      SiemensRawDataset result = new SiemensRawDataset(f, h, true);
      // Each RDA sample is two 8-byte doubles, real then imaginary; 2048 samples need exactly
      // 32768 bytes after the header.
      if (raf.length() - raf.getFilePointer() != 16L * result.m_samples)
         throw new IOException("RDA signal length does not match the SVS vector size");
      result.m_signals.add(new Signal(raf.getFilePointer(), result.m_samples, false, "RDA SVS"));
      return result;
   }

   private static SiemensRawDataset readDat(File f) throws IOException
   {
      SiemensTwixFile twix = SiemensTwixFile.open(f);
      final SiemensRawDataset result = new SiemensRawDataset(f, twix.header, false);
      // A one-element array lets the lambda increment the count.
      final int[] acquisition = new int[]{0};
      try (RandomAccessFile raf = new RandomAccessFile(f, "r"))
      {
         twix.visitImages(scan -> {
            if ((scan.flags() & (1L << 10)) != 0) throw new IOException("This DAT requires raw-data correction; export reconstructed RDA instead");
            if ((scan.flags() & (1L << 17)) != 0) throw new IOException("Sign-reversed DAT acquisitions require reconstruction; export RDA instead");
            // An ADC may hold the vector size or twice that many samples.
            if (scan.samples() != result.m_samples && scan.samples() != 2L * result.m_samples)
               throw new IOException("DAT ADC size does not match spectroscopy vector size");
            if (scan.line() != 0 || scan.slice() != 0 || scan.partition() != 0)
               throw new IOException("Spatially encoded DAT data requires reconstruction before SVS QC");
            // Counts accepted scans, so the number in each signal name starts at 1.
            acquisition[0]++;
            for (int channel = 0; channel < scan.channels(); channel++)
            {
               long offset = twix.channelOffset(scan, channel);
               raf.seek(offset);
               ByteBuffer block = SiemensTwixFile.read(raf, twix.channelHeaderSize());
               // Reads the unsigned 16-bit channel id from the channel header, at byte 24 for VD
               // files and at byte 124 otherwise.
               int activeChannel = Short.toUnsignedInt(block.getShort(twix.vd ? 24 : 124));
               String name = String.format(Locale.ROOT, "M%d acquisition %06d / channel %03d",
                  twix.measurement, acquisition[0], activeChannel);
               // Samples begin right after the channel header; flag bit 24 marks an acquisition
               // that readSignal stores in reversed order.
               result.m_signals.add(new Signal(offset + twix.channelHeaderSize(), scan.samples(), (scan.flags() & (1L << 24)) != 0, name));
               if (result.m_signals.size() > 1_000_000) throw new IOException("Too many DAT signals for SVS QC");
            }
         });
      }
      if (result.m_signals.isEmpty()) throw new IOException("No SVS ADC signals found in DAT file");
      result.m_metadata.putInt(Tag.DataPointColumns, VR.UL, result.m_signals.get(0).samples);
      return result;
   }

   CSIData readSignal(int index) throws IOException
   {
      checkInterrupted();
      // Compares the current length and modification time with the values captured when the file
      // was loaded.
      if (m_file.length() != m_fileLength || m_file.lastModified() != m_lastModified)
         throw new IOException("The source file changed; load it again before labelling");
      Signal signal = m_signals.get(index);
      float[] real = new float[signal.samples], imaginary = new float[signal.samples];
      try (RandomAccessFile raf = new RandomAccessFile(m_file, "r"))
      {
         raf.seek(signal.offset);
         // RDA stores 16 bytes per sample as doubles and DAT stores 8 bytes as floats, both
         // little-endian as read returns them.
         ByteBuffer data = read(raf, signal.samples * (m_rda ? 16 : 8));
         for (int i = 0; i < real.length; i++)
         {
            // For reflected signals, input sample 0 is written to the last index and the last
            // input sample to index 0.
            int out = signal.reflected ? real.length - 1 - i : i;
            real[out] = (float)(m_rda ? data.getDouble() : data.getFloat());
            // DAT imaginary parts are negated, conjugating the signal; RDA values are used as
            // stored.
            imaginary[out] = (float)(m_rda ? data.getDouble() : -data.getFloat());
         }
      }
      DicomObject metadata = getMetadata(index);
      String protocol = metadata.getString(Tag.ProtocolName, "SVS");
      // For example, "PRESS [scan.dat; M12 acquisition 000001 / channel 003]", so each signal is
      // labelled with its file and origin.
      metadata.putString(Tag.SeriesDescription, VR.LO, protocol + " [" + m_file.getName() + "; " + signal.name + "]");
      return CSIData.fromTimeDomain(DicomHandler.getHeader(metadata), m_file.getAbsolutePath(),
         real, imaginary, m_widthHz, m_frequencyHz, 4.7);
   }

   /**
    * Names are in signal-index order.
    */
   List<String> getSignalNames() { return m_signals.stream().map(s -> s.name).toList(); }

   DicomObject getMetadata(int index)
   {
      DicomObject copy = new BasicDicomObject();
      m_metadata.copyTo(copy);
      // Each copy carries its own signal's sample count, since DAT signals can differ.
      copy.putInt(Tag.DataPointColumns, VR.UL, m_signals.get(index).samples);
      return copy;
   }

   private void put(int tag, VR vr, String value)
   {
      // Null or blank values leave the tag unset.
      if (value != null && !value.isBlank()) m_metadata.putString(tag, vr, value);
   }

   private static Map<String,String> ascconv(byte[] payload)
   {
      // Wrapped in a LinkedHashMap so that readRda can add entries while the decoded order is
      // kept.
      return new LinkedHashMap<>(SiemensCsaTextDecoder.decodeBytes(payload).getNameValuePairs());
   }

   private static String value(Map<String,String> h, String... keys)
   {
      for (String key : keys)
      {
         String v = h.get(key);
         // The first key with a non-blank value wins, and double quotes are removed.
         if (v != null && !v.isBlank()) return v.replace("\"", "").trim();
      }
      return null;
   }

   private static double number(Map<String,String> h, String... keys)
   {
      String v = value(h, keys);
      if (v == null) return 0.0;
      // Accepts decimal commas, so "123,2" parses as 123.2.
      v = v.replace(',', '.');
      double d = Double.parseDouble(v);
      // Missing keys give 0, while negative or non-finite values throw IllegalArgumentException,
      // which open converts.
      if (!Double.isFinite(d) || d < 0) throw new IllegalArgumentException("Invalid " + keys[0]);
      return d;
   }

   private static int integer(Map<String,String> h, String... keys) throws IOException
   {
      double d = number(h, keys);
      // A value such as 2048.0 is accepted, while 2048.5 or anything above Integer.MAX_VALUE is
      // rejected.
      if (d != Math.rint(d) || d > Integer.MAX_VALUE) throw new IOException("Invalid " + keys[0]);
      return (int)d;
   }

   private static ByteBuffer read(RandomAccessFile raf, int length) throws IOException
   {
      // The range is checked before the buffer is allocated, so a truncated file fails without a
      // large allocation.
      requireRange(raf, raf.getFilePointer(), length);
      byte[] data = new byte[length];
      raf.readFully(data);
      return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
   }

   private static void requireRange(RandomAccessFile raf, long pos, long length) throws IOException
   {
      // The check is written as length > raf.length() - pos so that pos + length cannot overflow.
      if (pos < 0 || length < 0 || pos > raf.length() || length > raf.length() - pos)
         throw new IOException("Truncated or invalid Siemens file range");
   }

   private static String boundedLine(RandomAccessFile raf) throws IOException
   {
      StringBuilder b = new StringBuilder();
      // Bytes become chars one to one (ISO-8859-1), CR is dropped, and at end of file the partial
      // line is returned.
      while (raf.getFilePointer() < raf.length())
      {
         int c = raf.readUnsignedByte();
         if (c == '\n') return b.toString();
         if (c != '\r') b.append((char) c);
         if (b.length() > 64 * 1024) throw new IOException("Invalid RDA header line");
      }
      return b.toString();
   }

   private static void checkInterrupted() throws InterruptedIOException
   {
      // The interrupt flag is only read, not cleared, so the cancelling thread's state is
      // preserved.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Import cancelled");
   }

   /**
    * Locates one signal: the byte offset of its first sample, its sample count, whether it is
    * stored reversed, and its display name.
    */
   private static final class Signal
   {
      final long offset;
      final int samples;
      final boolean reflected;
      final String name;
      Signal(long offset, int samples, boolean reflected, String name)
      { this.offset = offset; this.samples = samples; this.reflected = reflected; this.name = name; }
   }
}
