package mbsq.spectrim.io.dicom;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes the "### ASCCONV BEGIN ... ### ASCCONV END ###" protocol text that Siemens embeds in
 * CSA headers, RDA headers and Twix buffers, into its "key = value" pairs. Values are kept as
 * written (strings with their quotes), comments after unquoted values are dropped.
 */
public class SiemensCsaTextDecoder
{
    private static final String BEGIN = "### ASCCONV BEGIN";
    private static final String END = "### ASCCONV END ###";

    private final Map<String, String> m_pairs = new LinkedHashMap<>();

    private SiemensCsaTextDecoder()
    {
    }

    /** Reads every ASCCONV block in the bytes; bytes without one give no pairs. */
    public static SiemensCsaTextDecoder decodeBytes(byte[] bytes)
    {
        SiemensCsaTextDecoder decoder = new SiemensCsaTextDecoder();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf(BEGIN);
        while (begin >= 0)
        {
            int start = text.indexOf('\n', begin);
            int end = text.indexOf(END, begin);
            if (start < 0 || end < 0)
            {
                break;
            }
            for (String line : text.substring(Math.min(start, end), end).split("[\r\n]+"))
            {
                decoder.addLine(line);
            }
            begin = text.indexOf(BEGIN, end);
        }
        return decoder;
    }

    private void addLine(String line)
    {
        int equals = line.indexOf('=');
        String key = equals < 0 ? "" : line.substring(0, equals).trim();
        if (key.isEmpty() || key.startsWith("#"))
        {
            return;
        }
        String value = line.substring(equals + 1).trim();
        int comment = value.indexOf('#');
        if (!value.startsWith("\"") && comment >= 0)
        {
            value = value.substring(0, comment).trim();
        }
        m_pairs.put(key, value);
    }

    /** The pairs in the order read; a key given twice keeps its last value. */
    public Map<String, String> getNameValuePairs()
    {
        return m_pairs;
    }
}
