/*
 * Checks that a Forest saved with saveChecked and read back with load gives the same best class
 * and the same probabilities for classes 0, 1 and 2 on every training row. One test trains with
 * trainBlocking and saves directly. The other trains with train and a ForestTrainingControler
 * whose testAndSaveForest saves the forest and completes a future the test waits on.
 */
package mbsq.spectrim.decisionforest.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.multithreading.ForestTrainingControler;
import mbsq.spectrim.decisionforest.results.ResultSet;

class ForestTest {

    /**
     * Rows are cloned before import so the shared list stays unchanged for testing the other
     * forest.
     */
    private static ResultSet test(Forest forest, ArrayList<double[]> rows) {
        DataSet data = new DataSet();
        ArrayList<double[]> copy = new ArrayList<>();
        rows.forEach(row -> copy.add(row.clone()));
        data.importTestData(copy);
        ResultSet[] result = new ResultSet[1];
        // The ResultSet arrives through a callback and is read right after, so this relies on the
        // callback having run by the time test returns.
        forest.test(data, 0, "", value -> result[0] = value, false);
        return result[0];
    }

    /** Three overlapping classes, so the trees have many splits, weights and mixed leaves. */
    private static DataSet threeClasses(ArrayList<double[]> rows) {
        Random random = new Random(2);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
            double[] row = new double[4];
            for (int j = 0; j < row.length; j++) {
                // Class index 0, 1 or 2 plus standard normal noise puts class means one unit
                // apart, so the classes overlap.
                row[j] = i % 3 + random.nextGaussian();
            }
            labels.add(Integer.toString(i % 3));
            rows.add(row);
        }
        DataSet data = new DataSet();
        // The same rows list is filled here and used later for predictions.
        data.importTrainingData(labels, rows);
        return data;
    }

    private static void assertSamePredictions(Forest saved, Path file, ArrayList<double[]> rows) {
        Forest loaded = new Forest();
        loaded.load(file.toString());
        ResultSet before = test(saved, rows);
        ResultSet after = test(loaded, rows);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(before.get(i).getMax(), after.get(i).getMax());
            for (String klasse : new String[] {"0", "1", "2"}) {
                // Probabilities must agree within 1e-12, so a save that loses precision in weights
                // or leaves would fail here.
                assertEquals(before.get(i).getProbability(klasse), after.get(i).getProbability(klasse), 1e-12);
            }
        }
    }

    @Test
    void loadedForestPredictsLikeTheSavedOne(@TempDir Path folder) throws Exception {
        ArrayList<double[]> rows = new ArrayList<>();
        DataSet data = threeClasses(rows);
        Forest forest = new Forest(5, 6, 3, 2, 4, 1, 1000);
        forest.trainBlocking(data, 10, 10, 1, null);
        Path file = folder.resolve("forest.data");
        forest.saveChecked(file);
        assertSamePredictions(forest, file, rows);
    }

    /** Threaded training without normalizing; the controler saves the forest after its last tree. */
    @Test
    void forestTrainedWithoutNormalizingIsSavedAndLoaded(@TempDir Path folder) throws Exception {
        ArrayList<double[]> rows = new ArrayList<>();
        DataSet data = threeClasses(rows);
        Forest forest = new Forest(5, 6, 3, 2, 4, 1, 1000);
        Path file = folder.resolve("forest.data");
        CompletableFuture<Void> saved = new CompletableFuture<>();
        // The controler is told about the trained forest; saving completes the future, or passes
        // the failure on to it.
        forest.setControler(new ForestTrainingControler() {
            @Override
            public void testAndSaveForest(Forest trained) {
                try {
                    trained.saveChecked(file);
                    saved.complete(null);
                } catch (Throwable failure) {
                    saved.completeExceptionally(failure);
                }
            }

            @Override
            public void trainNextForest() {
            }
        });
        // Starts training without blocking; the future shows when the save has run.
        forest.train(data, 10, 10, data.size(), false, 1, false);
        // Waits up to 60 s; a failed save comes back from get as an ExecutionException, and a save
        // that never runs as a TimeoutException.
        saved.get(60, TimeUnit.SECONDS);
        assertSamePredictions(forest, file, rows);
    }
}
