package org.dcm4che2.util;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.UIDGenerator;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * new unique UIDs from PixelMed's generator.
 */
public final class UIDUtils
{
    private static final UIDGenerator GENERATOR = new UIDGenerator();

    private UIDUtils()
    {
    }

    public static synchronized String createUID()
    {
        try
        {
            return GENERATOR.getAnotherNewUID();
        }
        catch (DicomException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
