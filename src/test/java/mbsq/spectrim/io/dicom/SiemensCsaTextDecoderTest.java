/*
 * Checks that text whose only ASCCONV block never reaches an END marker gives no name-value pairs,
 * even with a pair-like line before BEGIN.
 */
package mbsq.spectrim.io.dicom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SiemensCsaTextDecoderTest
{
    @Test
    void textWithoutAscconvGivesNoPairs()
    {
        assertTrue(SiemensCsaTextDecoder.decodeBytes("key = value\n### ASCCONV BEGIN ###\nunterminated = 1"
            .getBytes(StandardCharsets.ISO_8859_1)).getNameValuePairs().isEmpty());
    }
}
