/*
 * Reads hand-written .lbls files through QCTrainingData.read. A row with a feature count other
 * than 47 fails the whole file. A later row for the same case replaces the earlier label. The rows
 * here differ only by patient.
 */
package mbsq.spectrim.svsmrsqc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QCTrainingDataTest {
    /** A .lbls row: start\end\case, the label, then the given number of features. */
    private static String row(String patient, String label, int features) {
        // The escaped backslashes put single backslashes between the case fields; the label and
        // the features follow, tab-separated.
        StringBuilder row = new StringBuilder("1000\\2000\\" + patient + "\\20240102\\7-PRESS\\0_0_0\t" + label);
        for (int i = 0; i < features; i++)
            row.append('\t').append(i * 0.5);
        return row.toString();
    }

    @Test
    void aRowWithTheWrongFeatureCountRefusesTheDatabase(@TempDir Path dir) throws IOException {
        Path database = dir.resolve("labels.lbls");
        Files.write(database, List.of("* session", row("Doe", "1", 47), row("Roe", "0", 46)));
        IOException error = assertThrows(IOException.class, () -> QCTrainingData.read(database.toFile()));
        assertEquals("Invalid 47-feature label record at line 3", error.getMessage());
    }

    @Test
    void theNewestLabelOfACaseCounts(@TempDir Path dir) throws IOException {
        Path database = dir.resolve("labels.lbls");
        Files.write(database, List.of(row("Doe", "1", 47), "", row("Roe", "0", 47), row("Doe", "0", 47)));
        QCTrainingData training = QCTrainingData.read(database.toFile());
        // Doe's later label 0 replaces its 1 and the blank line is skipped, leaving two bad cases
        // and no good one.
        assertEquals(0, training.good);
        assertEquals(2, training.bad);
        assertEquals(2, training.data.size());
        IOException error = assertThrows(IOException.class, training::requireBothLabels);
        assertTrue(error.getMessage().startsWith("Save at least one Good and one Bad case"));
    }
}
