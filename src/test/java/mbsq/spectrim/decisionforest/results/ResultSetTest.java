/*
 * Writes two ResultSets to files, joins the files with concatenateResultFiles and evaluates the
 * joined file against a truth file, capturing what evaluateResults prints to System.out.
 */
package mbsq.spectrim.decisionforest.results;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultSetTest {

    @Test
    void evaluateResultsCountsCorrectRows(@TempDir Path folder) throws Exception {
        // rows 0 and 1 from one file, row 0 from another; row 1 of the first is wrong
        ResultSet first = new ResultSet();
        // Each map holds votes per class: row 0 has three for "1", and row 1 has two for "1"
        // against one for "0", so it predicts "1".
        first.add(0, Map.of("1", 3));
        first.add(1, Map.of("1", 2, "0", 1));
        ResultSet second = new ResultSet();
        second.add(0, Map.of("0", 4));
        String a = folder.resolve("a.txt").toString(), b = folder.resolve("b.txt").toString();
        String all = folder.resolve("all.txt").toString(), truth = folder.resolve("truth.txt").toString();
        first.writeResults(a);
        second.writeResults(b);
        ResultSet.concatenateResultFiles(new String[] {a, b}, all);
        // Joined, the rows predict 1, 1, 0 against truths 1, 0, 0: 2 of 3 correct (0.666…); class
        // 0 has 2 rows with 1 correct, class 1 has 1 row with 1 correct.
        Files.write(Path.of(truth), List.of("* case class", "c1\t1", "c2\t0", "c3\t0"));

        // System.out is restored in finally so a failure in evaluateResults doesn't leave output
        // redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ResultSet.evaluateResults(all, truth, 1);
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of("Rows\t3\tCorrect\t2\tAccuracy\t0.6666666666666666",
                "Class\t0\tRows\t2\tCorrect\t1", "Class\t1\tRows\t1\tCorrect\t1"),
                printed.toString().lines().toList());
    }
}
