package org.dcm4che2.data;

import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TransferSyntax;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * the UIDs this program uses, taken from PixelMed.
 */
public final class UID
{
    public static final String MRImageStorage = SOPClass.MRImageStorage;

    public static final String ExplicitVRLittleEndian = TransferSyntax.ExplicitVRLittleEndian;

    private UID()
    {
    }
}
