package mbsq.spectrim.io.dicom;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.pixelmed.dicom.DicomFileUtilities;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;

/**
 * Reads DICOM files and the values the programs show, sort and process: the identifying
 * elements, the header as text lines and the Siemens CSA headers.
 */
public class DicomHandler
{
    /** Binary values, which the text header leaves out. */
    private static final Set<VR> BINARY = EnumSet.of(VR.OB, VR.OD, VR.OF, VR.OL, VR.OV, VR.OW, VR.UN);

    private DicomHandler()
    {
    }

    /** True for a DICOM Part 10 file, or a data set without preamble that starts like one. */
    public static boolean isDicom(File file)
    {
        return file != null && file.isFile() && DicomFileUtilities.isDicomOrAcrNemaFile(file);
    }

    /** The whole object of the file, private elements and those after the pixel data included; null on failure. */
    public static DicomObject getDicomObject(String path)
    {
        try (DicomInputStream in = new DicomInputStream(new File(path)))
        {
            return in.readDicomObject();
        }
        catch (Exception e)
        {
            System.out.println("Could not read DICOM file " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static String getSOPClassUID(DicomObject object)
    {
        return object.getString(Tag.SOPClassUID);
    }

    public static String getSeriesDescription(DicomObject object)
    {
        return object.getString(Tag.SeriesDescription);
    }

    public static String getSeriesInstanceUID(DicomObject object)
    {
        return object.getString(Tag.SeriesInstanceUID);
    }

    public static int getSeriesNumber(DicomObject object)
    {
        return object.getInt(Tag.SeriesNumber);
    }

    public static int getInstanceNr(DicomObject object)
    {
        return object.getInt(Tag.InstanceNumber);
    }

    public static String getPatientName(DicomObject object)
    {
        return object.getString(Tag.PatientName);
    }

    public static String getPatientID(DicomObject object)
    {
        return object.getString(Tag.PatientID);
    }

    public static String getPatientBirthDate(DicomObject object)
    {
        return object.getString(Tag.PatientBirthDate);
    }

    public static String getStudyID(DicomObject object)
    {
        return object.getString(Tag.StudyID);
    }

    public static String getStudyDate(DicomObject object)
    {
        return object.getString(Tag.StudyDate);
    }

    /** The study time, or "" when absent. */
    public static String getStudyTime(DicomObject object)
    {
        return object.getString(Tag.StudyTime, "");
    }

    public static String getProtocolName(DicomObject object)
    {
        return object.getString(Tag.ProtocolName);
    }

    /** All values of the image type separated by backslashes, e.g. "ORIGINAL\PRIMARY\TENSOR", or "". */
    public static String getImageType(DicomObject object)
    {
        String[] values = object.getStrings(Tag.ImageType);
        return values == null ? "" : String.join("\\", values);
    }

    /** The echo time in ms, or 0 when absent. */
    public static double getTE(DicomObject object)
    {
        return object.getDouble(Tag.EchoTime, 0.0);
    }

    /** The text values of all elements, those inside sequences included. */
    public static DicomHeader getHeader(DicomObject object)
    {
        DicomHeader header = new DicomHeader();
        addElements(object, "", header);
        return header;
    }

    private static void addElements(DicomObject object, String prefix, DicomHeader header)
    {
        for (DicomElement element : object)
        {
            int tag = element.tag();
            String key = prefix + String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
            if (element.hasItems())
            {
                for (int i = 0; i < element.countItems(); i++)
                {
                    addElements(element.getDicomObject(i), key + "[" + i + "]->", header);
                }
            }
            else if (!BINARY.contains(element.vr()))
            {
                String[] values = object.getStrings(tag);
                header.put(key, values == null ? "" : String.join("\\", values));
            }
        }
    }

    /**
     * Adds the entries of the Siemens CSA headers (private elements (0029,xx10) and (0029,xx20))
     * to the header, keyed by their names, and the pairs of the ASCCONV protocol they carry.
     */
    public static void readSiemensData(DicomObject object, DicomHeader header)
    {
        for (DicomElement element : object)
        {
            int tag = element.tag();
            if (tag >>> 16 != 0x0029 || (tag & 0xFF00) < 0x1000 || ((tag & 0xFF) != 0x10 && (tag & 0xFF) != 0x20))
            {
                continue;
            }
            byte[] bytes = object.getBytes(tag);
            if (bytes == null)
            {
                continue;
            }
            readCsaEntries(bytes, header);
            SiemensCsaTextDecoder.decodeBytes(bytes).getNameValuePairs().forEach(header::put);
        }
    }

    /**
     * CSA layout, little endian: optional "SV10" and 4 bytes, entry count, 4 bytes; per entry
     * name (64 bytes), VM, VR (4 bytes), type, item count, 4 bytes; per item 4 ints of which the
     * second is the length, then the text padded to 4 bytes. Reading stops at the first
     * inconsistency.
     */
    private static void readCsaEntries(byte[] bytes, DicomHeader header)
    {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int position = bytes.length >= 4 && "SV10".equals(new String(bytes, 0, 4, StandardCharsets.ISO_8859_1)) ? 8 : 0;
        if (position + 8 > bytes.length)
        {
            return;
        }
        int count = buffer.getInt(position);
        position += 8;
        for (int entry = 0; entry < count && entry < 1000; entry++)
        {
            if (position + 84 > bytes.length)
            {
                return;
            }
            String name = text(bytes, position, 64);
            int items = buffer.getInt(position + 76);
            position += 84;
            List<String> values = new ArrayList<>();
            for (int item = 0; item < items; item++)
            {
                if (items > 10000 || position + 16 > bytes.length)
                {
                    return;
                }
                int length = buffer.getInt(position + 4);
                position += 16;
                if (length < 0 || length > bytes.length - position)
                {
                    return;
                }
                String value = text(bytes, position, length).trim();
                if (!value.isEmpty())
                {
                    values.add(value);
                }
                position += (length + 3) & ~3;
            }
            if (!name.isEmpty() && !values.isEmpty())
            {
                header.put(name, String.join("\\", values));
            }
        }
    }

    /** The text up to the first NUL. */
    private static String text(byte[] bytes, int offset, int length)
    {
        int end = offset;
        while (end < offset + length && bytes[end] != 0)
        {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1);
    }
}
