package mbsq.spectrim.decisionforest.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.results.ResultSet;

class ForestTest {

    private static ResultSet test(Forest forest, ArrayList<double[]> rows) {
        DataSet data = new DataSet();
        ArrayList<double[]> copy = new ArrayList<>();
        rows.forEach(row -> copy.add(row.clone()));
        data.importTestData(copy);
        ResultSet[] result = new ResultSet[1];
        forest.test(data, 0, "", value -> result[0] = value, false);
        return result[0];
    }

    /** Three overlapping classes, so the trees have many splits, weights and mixed leaves. */
    @Test
    void loadedForestPredictsLikeTheSavedOne(@TempDir Path folder) throws Exception {
        Random random = new Random(2);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<double[]> rows = new ArrayList<>();
        for (int i = 0; i < 90; i++) {
            double[] row = new double[4];
            for (int j = 0; j < row.length; j++) {
                row[j] = i % 3 + random.nextGaussian();
            }
            labels.add(Integer.toString(i % 3));
            rows.add(row);
        }
        DataSet data = new DataSet();
        data.importTrainingData(labels, rows);
        Forest forest = new Forest(5, 6, 3, 2, 4, 1, 1000);
        forest.trainBlocking(data, 10, 10, 1, null);
        Path file = folder.resolve("forest.data");
        forest.saveChecked(file);
        Forest loaded = new Forest();
        loaded.load(file.toString());

        ResultSet before = test(forest, rows);
        ResultSet after = test(loaded, rows);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(before.get(i).getMax(), after.get(i).getMax());
            for (String klasse : new String[] {"0", "1", "2"}) {
                assertEquals(before.get(i).getProbability(klasse), after.get(i).getProbability(klasse), 1e-12);
            }
        }
    }
}
