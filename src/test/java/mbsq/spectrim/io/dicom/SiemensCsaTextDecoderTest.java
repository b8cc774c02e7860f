package mbsq.spectrim.io.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SiemensCsaTextDecoderTest
{
    /** Only pairs inside the ASCCONV blocks count; comments and marker lines are no pairs. */
    @Test
    void readsPairsOfEveryAscconvBlockOnly()
    {
        String text = "<XProtocol> { <ParamLong.\"NoOfFourierColumns\"> { 512 } }\n"
            + "### ASCCONV BEGIN object=MrProtDataImpl@MrProtocolData version=41340006 ###\r\n"
            + "# a comment = no pair\r\n"
            + "sRXSPEC.alDwellTime[0]                   = 250000\t# dwell in ns\r\n"
            + "tSequenceFileName                        = \"\"%SiemensSeq%\\svs_se\"\"\r\n"
            + "### ASCCONV END ###\0\0 between = ignored\n"
            + "### ASCCONV BEGIN ###\nalTR[0] = 2000000\n### ASCCONV END ###";
        Map<String, String> pairs = SiemensCsaTextDecoder.decodeBytes(text.getBytes(StandardCharsets.ISO_8859_1))
            .getNameValuePairs();

        assertEquals(Map.of("sRXSPEC.alDwellTime[0]", "250000", "tSequenceFileName", "\"\"%SiemensSeq%\\svs_se\"\"",
            "alTR[0]", "2000000"), pairs);
    }

    @Test
    void textWithoutAscconvGivesNoPairs()
    {
        assertTrue(SiemensCsaTextDecoder.decodeBytes("key = value\n### ASCCONV BEGIN ###\nunterminated = 1"
            .getBytes(StandardCharsets.ISO_8859_1)).getNameValuePairs().isEmpty());
    }
}
