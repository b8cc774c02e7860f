package mbsq.spectrim.decisionforest.results;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The votes of a forest's trees for each test row, keyed by row. All methods are thread-safe, so
 * trees tested on several threads can add and merge into one set.
 */
public class ResultSet {

    private final TreeMap<Integer, ResultMap> results = new TreeMap<>();

    /**
     * Adds one tree's vote for row: the class counts of the leaf it reached.
     */
    public synchronized void add(int row, Map<String, Integer> population) {
        results.computeIfAbsent(row, key -> new ResultMap()).add(population);
    }

    public synchronized void mergeWith(ResultSet other) {
        synchronized (other) {
            for (Map.Entry<Integer, ResultMap> entry : other.results.entrySet()) {
                results.computeIfAbsent(entry.getKey(), key -> new ResultMap()).mergeWith(entry.getValue());
            }
        }
    }

    public synchronized ResultMap get(int row) {
        return results.get(row);
    }

    /**
     * One line per row in row order: row, predicted class, then each class and its probability,
     * tab-separated.
     */
    public synchronized void writeResults(String file) throws FileNotFoundException, UnsupportedEncodingException {
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            for (Map.Entry<Integer, ResultMap> entry : results.entrySet()) {
                ResultMap map = entry.getValue();
                StringBuilder line = new StringBuilder().append(entry.getKey()).append('\t').append(map.getMax());
                for (String klasse : map.getVotes().keySet()) {
                    line.append('\t').append(klasse).append('\t').append(map.getProbability(klasse));
                }
                writer.println(line);
            }
        }
    }

    /**
     * Writes the lines of the given files, in order, into newfile.
     */
    public static void concatenateResultFiles(String[] files, String newfile) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String file : files) {
            lines.addAll(Files.readAllLines(Path.of(file)));
        }
        Files.write(Path.of(newfile), lines);
    }

    /**
     * Compares the predicted class (second column) of each line of a results file with the class
     * of the same line of the ground truth file, found in the first column after nrSkippedCols
     * skipped ones. Blank lines and lines starting with "*" are ignored. Prints the number of
     * rows, the number correctly classified and the accuracy, then the same per true class.
     */
    public static void evaluateResults(String resultsFile, String groundTruth, int nrSkippedCols) throws IOException {
        List<String> predicted = readColumn(resultsFile, 1);
        List<String> truth = readColumn(groundTruth, nrSkippedCols);
        if (predicted.size() != truth.size()) {
            throw new IOException(resultsFile + " has " + predicted.size() + " rows, " + groundTruth + " has " + truth.size());
        }
        TreeMap<String, int[]> perClass = new TreeMap<>();
        int correct = 0;
        for (int i = 0; i < truth.size(); i++) {
            int[] counts = perClass.computeIfAbsent(truth.get(i), key -> new int[2]);
            counts[0]++;
            if (truth.get(i).equals(predicted.get(i))) {
                counts[1]++;
                correct++;
            }
        }
        System.out.println("Rows\t" + truth.size() + "\tCorrect\t" + correct + "\tAccuracy\t" + (double) correct / truth.size());
        for (Map.Entry<String, int[]> entry : perClass.entrySet()) {
            System.out.println("Class\t" + entry.getKey() + "\tRows\t" + entry.getValue()[0] + "\tCorrect\t" + entry.getValue()[1]);
        }
    }

    private static List<String> readColumn(String file, int column) throws IOException {
        List<String> values = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            if (!line.isBlank() && !line.startsWith("*")) {
                values.add(line.trim().split("\\s+")[column]);
            }
        }
        return values;
    }
}
