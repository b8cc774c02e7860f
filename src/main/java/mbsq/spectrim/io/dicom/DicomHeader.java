package mbsq.spectrim.io.dicom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a DICOM object as text lines, filled by {@link DicomHandler}. DICOM elements are
 * keyed "(gggg,eeee)", elements inside sequences "(gggg,eeee)[item]->(gggg,eeee)"; Siemens CSA
 * entries are keyed by their names and ASCCONV keys, e.g. "alTE[0]".
 */
public class DicomHeader
{
    private final Map<String, DicomHeaderLine> m_lines = new LinkedHashMap<>();

    /** The line of the key, or null. */
    public DicomHeaderLine get(String key)
    {
        return m_lines.get(key);
    }

    void put(String key, String value)
    {
        m_lines.put(key, new DicomHeaderLine(value));
    }
}
