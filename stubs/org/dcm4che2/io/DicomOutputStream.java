package org.dcm4che2.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * writes a DICOM Part 10 file (preamble, file meta information, data set) with PixelMed, in the
 * transfer syntax of the object's file meta information. An object without one gets explicit VR
 * little endian meta information first.
 */
public class DicomOutputStream implements AutoCloseable
{
    private final OutputStream m_out;

    public DicomOutputStream(File file) throws IOException
    {
        m_out = new BufferedOutputStream(new FileOutputStream(file));
    }

    public void writeDicomFile(DicomObject object) throws IOException
    {
        AttributeList list = ((BasicDicomObject) object).getAttributeList();
        try
        {
            String transferSyntax = Attribute.getSingleStringValueOrNull(list, TagFromName.TransferSyntaxUID);
            if (transferSyntax == null)
            {
                transferSyntax = TransferSyntax.ExplicitVRLittleEndian;
                FileMetaInformation.addFileMetaInformation(list, transferSyntax, null);
            }
            list.write(m_out, transferSyntax, true, false, false);
        }
        catch (DicomException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException
    {
        m_out.close();
    }
}
