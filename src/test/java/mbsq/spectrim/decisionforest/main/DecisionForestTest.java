/*
 * Trains a DecisionForest classifier on clearly separated made-up rows, then checks that the model
 * file was written, the tree count, the predicted class and probability for a row near each class,
 * and that a row with a different feature count is refused.
 */
package mbsq.spectrim.decisionforest.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.results.ResultMap;

class DecisionForestTest {

    /** Good rows around 10, Bad rows around 0, on every feature. */
    static DataSet separated(int rows, int features) {
        // Seed 1 makes the rows the same on every run.
        Random random = new Random(1);
        List<String> labels = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            double[] row = new double[features];
            for (int j = 0; j < features; j++) {
                // Even rows, labelled "1", fall in [10, 13) and odd rows, labelled "0", in [0, 3),
                // so every feature has a gap of 7 between the classes.
                row[j] = (i % 2 == 0 ? 10 : 0) + random.nextDouble() * 3;
            }
            labels.add(i % 2 == 0 ? "1" : "0");
            values.add(row);
        }
        DataSet data = new DataSet();
        data.importTrainingData(labels, values);
        return data;
    }

    @Test
    void trainedClassifierSeparatesTwoClasses(@TempDir Path folder) throws Exception {
        DecisionForest.TrainingParameters parameters = new DecisionForest.TrainingParameters();
        parameters.trees = 10;
        parameters.variablesPerNode = 2;
        File file = folder.resolve("qc.data").toFile();
        // 10 trees with 2 variables tried per node; the trained model is written to the file
        // checked next.
        DecisionForest engine = DecisionForest.trainClassifier(file, separated(40, 5), parameters, false, null);

        assertTrue(file.isFile());
        assertEquals(10, engine.getTreeCount());
        ResultMap good = engine.predict(new double[] {11, 12, 10.5, 11, 12});
        ResultMap bad = engine.predict(new double[] {1, 2, 0.5, 1, 2});
        assertEquals("1", good.getMax());
        // Exact probabilities of 1.0 and 0.0 need the whole forest to agree on both test rows.
        assertEquals(1.0, good.getProbability("1"), 1e-9);
        assertEquals("0", bad.getMax());
        assertEquals(0.0, bad.getProbability("1"), 1e-9);
        // a row with another number of features is refused
        assertThrows(IllegalArgumentException.class, () -> engine.predict(new double[] {1, 2, 3}));
    }
}
