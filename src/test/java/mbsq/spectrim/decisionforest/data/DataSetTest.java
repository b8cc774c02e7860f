/*
 * Checks DataSet's text import on tab-separated files: a row whose field count differs from the
 * first row's is refused, as are in-memory rows of different lengths and missing files, while
 * blank lines and lines starting with an asterisk are skipped.
 */
package mbsq.spectrim.decisionforest.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSetTest {

    @Test
    void rowWithOtherVariableCountOrMissingFileIsRefused(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("1.txt");
        // The first row has one more field than the second.
        Files.write(file, List.of("id\t1\t0.5\t2.5\t3", "id\t2\t0.1\t1.5"));
        Exception refused = assertThrows(Exception.class, () -> new DataSet().importtestdata(file.toString(), 2));
        // assertSame requires the very shared instance DataSet.IncoherentVariableNumberException,
        // not just an exception of the same type.
        assertSame(DataSet.IncoherentVariableNumberException, refused);
        // The in-memory import is refused here because its rows have two values and one value.
        assertThrows(IllegalArgumentException.class, () -> new DataSet().importTrainingData(
                List.of("1", "0"), List.of(new double[] {1, 2}, new double[] {1})));
        String missing = folder.resolve("2.txt").toString();
        assertThrows(FileNotFoundException.class, () -> new DataSet().importtestdata(missing, 2));
        assertThrows(FileNotFoundException.class, () -> new DataSet().importtraindata(missing, 1, false));
    }

    @Test
    void blankAndStarredLinesAreSkipped(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("1.txt");
        // The asterisk header line and both empty lines are skipped, leaving two data rows.
        Files.write(file, List.of("* case class", "id\t1\t0.5\t2.5", "", "id\t2\t0.1\t1.5", ""));
        DataSet data = new DataSet();
        data.importtestdata(file.toString(), 2);
        assertEquals(2, data.size());
        DataSet training = new DataSet();
        training.importtraindata(file.toString(), 1, false);
        assertEquals(2, training.size());
        // Rows of four fields give two variables for the training import.
        assertEquals(2, training.nrvar);
    }
}
