package org.dcm4che2.data;

import java.nio.charset.StandardCharsets;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry):
 * the DICOM value representations, handed on to PixelMed as their two-letter codes.
 */
public enum VR
{
    AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST, SV,
    TM, UC, UI, UL, UN, UR, US, UT, UV;

    /** The two-letter code as PixelMed expects it. */
    byte[] code()
    {
        return name().getBytes(StandardCharsets.US_ASCII);
    }

    /** The value representation of a code read by PixelMed; unknown codes give UN. */
    static VR of(String code)
    {
        try
        {
            return valueOf(code);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            return UN;
        }
    }
}
