/*
 * Checks DicomHandler against DICOM files written with dcm4che2. A written object must be
 * recognised as DICOM and read back with its standard fields and private byte elements. Its header
 * must flatten sequence items into keys, and its CSA header must yield both named entries and the
 * ASCCONV pairs of the protocol text. csaHeader builds that CSA block by hand from little-endian
 * ints and zero-padded ISO-8859-1 text, so both tests can use it. A plain text file must be
 * refused without an exception.
 */
package mbsq.spectrim.io.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.UniqueIdentifierAttribute;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomHandlerTest
{
    /**
     * Three name-value lines sit between the BEGIN and END markers; the last carries a trailing #
     * comment that the decoder must drop.
     */
    private static final String ASCCONV = "### ASCCONV BEGIN object=MrProtDataImpl@MrProtocolData version=1 ###\n"
        + "alTE[0]                                  = 30000\n"
        + "tProtocolName                            = \"svs_se_30\"\n"
        + "sSpecPara.lVectorSize                    = 2048  # samples\n"
        + "### ASCCONV END ###";

    @TempDir
    Path m_dir;

    /** Written and read back as the listener does it, private tags and sequences included. */
    @Test
    void writtenObjectReadsBackWithPrivateTagsAndNestedHeaderKeys() throws Exception
    {
        DicomObject object = new BasicDicomObject();
        object.putString(Tag.SOPClassUID, VR.UI, "1.3.12.2.1107.5.9.1");
        object.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5");
        object.putString(Tag.ImageType, VR.CS, "ORIGINAL\\PRIMARY\\SPECTROSCOPY\\NONE");
        object.putString(Tag.PatientName, VR.PN, "Doe^Jane");
        object.putInt(Tag.InstanceNumber, VR.IS, 7);
        object.putDouble(Tag.EchoTime, VR.DS, 30.0);
        object.putDouble(Tag.SpectralWidth, VR.FD, 2000.5);
        object.putString(0x00290011, VR.LO, "SIEMENS CSA NON-IMAGE");
        object.putBytes(0x00291120, VR.OB, csaHeader());
        object.putString(0x7FE10010, VR.LO, "SIEMENS CSA NON-IMAGE");
        byte[] fid = {1, 2, 3, 4, 5, 6, 7, 8};
        object.putBytes(0x7FE11010, VR.OB, fid);
        SequenceAttribute references = new SequenceAttribute(TagFromName.ReferencedImageSequence);
        // Two sequence items give header keys with indices [0] and [1], so index [2] must be
        // absent.
        for (String uid : new String[] {"1.2.3.10", "1.2.3.11"})
        {
            AttributeList item = new AttributeList();
            UniqueIdentifierAttribute referenced = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUID);
            referenced.addValue(uid);
            item.put(referenced);
            references.addItem(item);
        }
        ((BasicDicomObject) object).getAttributeList().put(references);
        // The file meta group with explicit VR little endian is added before writing, since
        // writeDicomFile writes it ahead of the dataset.
        object.initFileMetaInformation(UID.ExplicitVRLittleEndian);
        File file = m_dir.resolve("0007.dcm").toFile();
        try (DicomOutputStream out = new DicomOutputStream(file))
        {
            out.writeDicomFile(object);
        }

        assertTrue(DicomHandler.isDicom(file));
        DicomObject read = DicomHandler.getDicomObject(file.getAbsolutePath());
        assertEquals("1.3.12.2.1107.5.9.1", DicomHandler.getSOPClassUID(read));
        assertEquals("Doe^Jane", DicomHandler.getPatientName(read));
        // Instance number 7, read back and padded to four digits, matches the file name 0007.
        assertEquals("0007", String.format("%04d", DicomHandler.getInstanceNr(read)));
        assertEquals("ORIGINAL\\PRIMARY\\SPECTROSCOPY\\NONE", DicomHandler.getImageType(read));
        assertEquals(30.0, DicomHandler.getTE(read));
        assertArrayEquals(fid, read.getBytes(0x7FE11010));
        assertArrayEquals(csaHeader(), read.getBytes(0x00291120));

        DicomHeader header = DicomHandler.getHeader(read);
        // Header keys for sequence contents are the sequence tag, the item index in brackets, then
        // -> and the tag inside the item.
        assertEquals("1.2.3.10", header.get("(0008,1140)[0]->(0008,1155)").Value);
        assertEquals("1.2.3.11", header.get("(0008,1140)[1]->(0008,1155)").Value);
        assertNull(header.get("(0008,1140)[2]->(0008,1155)"));
        assertEquals("Doe^Jane", header.get("(0010,0010)").Value);
        // The FD value 2000.5 comes back as its decimal text.
        assertEquals("2000.5", header.get("(0018,9052)").Value);
    }

    /** CSA entries by name and the ASCCONV pairs of the protocol they carry. */
    @Test
    void siemensCsaHeaderGivesEntriesAndAscconvPairs() throws Exception
    {
        DicomObject object = new BasicDicomObject();
        object.putBytes(0x00291120, VR.OB, csaHeader());
        DicomHeader header = new DicomHeader();
        DicomHandler.readSiemensData(object, header);

        assertEquals("1H", header.get("ImagedNucleus").Value);
        assertEquals("30000", header.get("alTE[0]").Value);
        // Quoted ASCCONV values keep their quotes, while the # comment after 2048 is stripped.
        assertEquals("\"svs_se_30\"", header.get("tProtocolName").Value);
        assertEquals("2048", header.get("sSpecPara.lVectorSize").Value);
        // Only names present in the protocol text become keys.
        assertNull(header.get("alTR[0]"));
    }

    @Test
    void textFileIsNoDicom() throws Exception
    {
        File text = Files.writeString(m_dir.resolve("notes.dcm"), "Patient notes, not an image\n").toFile();
        assertFalse(DicomHandler.isDicom(text));
        // A non-DICOM file gives null here rather than an exception.
        assertNull(DicomHandler.getDicomObject(text.getAbsolutePath()));
    }

    /** A CSA2 header ("SV10") with two entries, the second one holding the protocol text. */
    private static byte[] csaHeader()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The signature bytes are followed by the entry count 2 and one further int; the entries
        // then follow in order.
        out.writeBytes("SV10\4\3\2\1".getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(ints(2, 77));
        entry(out, "ImagedNucleus", "1H");
        entry(out, "MrPhoenixProtocol", ASCCONV);
        return out.toByteArray();
    }

    private static void entry(ByteArrayOutputStream out, String name, String value)
    {
        // Names are zero-padded to a fixed 64 bytes.
        out.writeBytes(java.util.Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 64));
        byte[] text = (value + "\0").getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(ints(1));
        out.writeBytes("ST\0\0".getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(ints(3, 1, 77));
        out.writeBytes(ints(text.length, text.length, 77, text.length));
        // The value text with its terminating zero is padded to a multiple of four: "1H" plus the
        // zero is 3 bytes, and (3 + 3) & ~3 gives 4.
        out.writeBytes(java.util.Arrays.copyOf(text, (text.length + 3) & ~3));
    }

    private static byte[] ints(int... values)
    {
        // Every int is written little-endian, four bytes each.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
        {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
