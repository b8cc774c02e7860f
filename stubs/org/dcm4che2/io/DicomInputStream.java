package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomFileUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * reads a DICOM file, with or without its preamble and file meta information, with PixelMed.
 * The whole object is read into memory, private elements and those after the pixel data included,
 * unless a {@link StopTagInputHandler} is set. Compressed pixel data are kept compressed.
 */
public class DicomInputStream implements AutoCloseable
{
    private final File m_file;
    private StopTagInputHandler m_handler;

    public DicomInputStream(File file)
    {
        m_file = file;
    }

    public void setHandler(StopTagInputHandler handler)
    {
        m_handler = handler;
    }

    public DicomObject readDicomObject() throws IOException
    {
        if (!DicomFileUtilities.isDicomOrAcrNemaFile(m_file))
        {
            throw new IOException("Not a DICOM file: " + m_file);
        }
        AttributeList list = new AttributeList();
        list.setDecompressPixelData(false);
        try (InputStream in = new BufferedInputStream(new FileInputStream(m_file)))
        {
            com.pixelmed.dicom.DicomInputStream dicom = new com.pixelmed.dicom.DicomInputStream(in);
            if (m_handler == null)
            {
                list.read(dicom);
            }
            else
            {
                list.read(dicom, new AttributeTag(m_handler.m_stopTag >>> 16, m_handler.m_stopTag & 0xFFFF));
            }
        }
        catch (DicomException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return new BasicDicomObject(list);
    }

    @Override
    public void close()
    {
    }
}
