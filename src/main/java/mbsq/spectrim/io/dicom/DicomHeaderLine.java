package mbsq.spectrim.io.dicom;

/**
 * One line of a {@link DicomHeader}: the value of a DICOM element or of a Siemens header entry,
 * as text. Several values are separated by backslashes.
 */
public class DicomHeaderLine
{
    public String Value;

    public DicomHeaderLine(String value)
    {
        Value = value;
    }
}
