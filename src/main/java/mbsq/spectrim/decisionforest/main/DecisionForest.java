/*
 * Exposes a Forest classifier for two-class quality checks. loadClassifier reads a saved forest
 * and requires trees and features. trainClassifier validates labelled data and settings, trains,
 * saves to a temporary file, reloads that file as a check and only then moves it into place.
 * predict scores one feature vector by wrapping it in a single-row DataSet. The main method is a
 * batch run that permutes one variable of each test file, then writes and evaluates the combined
 * results.
 */
package mbsq.spectrim.decisionforest.main;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.function.IntConsumer;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.results.ResultMap;
import mbsq.spectrim.decisionforest.results.ResultSet;
import mbsq.spectrim.decisionforest.structure.Forest;

public class DecisionForest {

    /**
     * Mutable settings with defaults; trainClassifier works on a copy, so caller changes during
     * training have no effect.
     */
    public static final class TrainingParameters {
        public int trees = 100;
        public int maxDepth = 20;
        public int variablesPerNode = 6;
        public int minimumNodeSize = 2;
        public int maxSplits = 1_000;
        /**
         * Forwarded to Forest.trainBlocking; validate accepts only 1 or 2.
         */
        public int weakLearner = 2;

        public TrainingParameters copy() {
            TrainingParameters result = new TrainingParameters();
            result.trees = trees; result.maxDepth = maxDepth; result.variablesPerNode = variablesPerNode;
            result.minimumNodeSize = minimumNodeSize; result.maxSplits = maxSplits; result.weakLearner = weakLearner;
            return result;
        }
        /**
         * Throws IllegalArgumentException when any setting is out of range; variablesPerNode may
         * not exceed the feature count. The final clause reads as (weakLearner != 1 && weakLearner
         * != 2) because && binds tighter than ||.
         */
        public void validate(int features) {
            if (trees < 1 || trees > 1_000 || maxDepth < 1 || maxDepth > 100 || variablesPerNode < 1
                    || variablesPerNode > features || minimumNodeSize < 1
                    || minimumNodeSize > 1_000_000 || maxSplits < 1
                    || maxSplits > 1_000_000
                    || weakLearner != 1
                    && weakLearner != 2) {
                throw new IllegalArgumentException("Invalid RF training settings");
            }
        }
    }

    /**
     * Null until a load or training succeeds; the count getters report 0 while it is null.
     */
    private Forest classifier;
    private File classifierFile;

    /**
     * Runtime failures from Forest.load, and a forest without trees or features, are rethrown as
     * IOException so callers handle one checked type.
     */
    public static DecisionForest loadClassifier(File file) throws IOException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new IOException("Cannot read RF classifier file");
        }
        DecisionForest engine = new DecisionForest();
        engine.classifier = new Forest();
        try {
            engine.classifier.load(file.getAbsolutePath());
            if (engine.classifier.getNumberOfTrees() == 0 || engine.classifier.getNumberOfFeatures() <= 0) {
                throw new IllegalArgumentException("Classifier has no trees or features");
            }
        } catch (RuntimeException exception) {
            throw new IOException("Invalid RF classifier: " + exception.getMessage(), exception);
        }
        engine.classifierFile = file.getCanonicalFile();
        return engine;
    }

    /**
     * Requires at least two rows labelled only "1" (Good) or "0" (Bad), with at least one of each.
     * Every variable must have a finite spread between its bounds. Bounds still at their infinite
     * starting values give a non-finite spread and are rejected.
     */
    public static DecisionForest trainClassifier(File file, DataSet data,
            TrainingParameters parameters, boolean replace, IntConsumer progress) throws IOException {
        if (file == null || data == null || data.size() < 2) {
            throw new IllegalArgumentException("Training requires labelled Good and Bad cases");
        }
        TrainingParameters settings = parameters.copy();
        settings.validate(data.nrvar);
        boolean good = false, bad = false;
        for (int i = 0; i < data.size(); i++) {
            String label = data.get(i).klasse;
            if ("1".equals(label)) good = true;
            else if ("0".equals(label)) bad = true;
            else throw new IllegalArgumentException("Only Good (1) and Bad (0) labels are supported");
        }
        if (!good || !bad) {
            throw new IllegalArgumentException("Training requires at least one Good and one Bad case");
        }
        for (int i = 0; i < data.nrvar; i++) {
            if (!Double.isFinite(data.getVarMax().get(i) - data.getVarMin().get(i))) {
                throw new IllegalArgumentException("Invalid feature range");
            }
        }
        Path destination = file.getCanonicalFile().toPath();
        // With replace false, an existing destination fails at once. The plain move below also
        // throws FileAlreadyExistsException if the file appears during training.
        if (!replace && Files.exists(destination)) {
            throw new FileAlreadyExistsException(destination.toString());
        }
        Files.createDirectories(destination.getParent());
        // The temporary file is created in the destination folder, so the final move stays on one
        // file system and can be atomic.
        Path temporary = Files.createTempFile(destination.getParent(),
                ".rf-training-", ".data");
        try {
            Forest forest = new Forest(settings.trees, settings.maxDepth, 2, settings.variablesPerNode,
                    data.nrvar, settings.minimumNodeSize, settings.maxSplits);
            forest.trainBlocking(data.clone(), 20, 30, settings.weakLearner, progress);
            // Interrupt status is checked after training and again after the reload, before the
            // destination is touched.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Training cancelled");
            }
            forest.saveChecked(temporary);
            // Reloading the saved file checks that it parses and has trees and features before it
            // can replace anything.
            DecisionForest result = loadClassifier(temporary.toFile());
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Training cancelled");
            }
            if (replace) {
                try {
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    // Falls back to a plain replacing move where the file system offers no atomic
                    // move.
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                Files.move(temporary, destination);
            }
            result.classifierFile = destination.toFile();
            return result;
        } finally {
            // Removes the temporary file after any failure. After a successful move the file is
            // gone and this does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    public File getClassifierFile() { return classifierFile; }

    public int getFeatureCount() { return classifier == null ? 0 : classifier.getNumberOfFeatures(); }
    public int getTreeCount() { return classifier == null ? 0 : classifier.getNumberOfTrees(); }

    /**
     * Synchronized so only one caller runs the classifier's test at a time. It rejects a missing
     * classifier, a wrong vector length or non-finite values. It then tests a single "Unknown"
     * row, captures the ResultSet through the callback and returns its first entry.
     */
    public synchronized ResultMap predict(double[] features) {
        if (classifier == null) {
            throw new IllegalStateException("No RF classifier loaded");
        }
        if (features == null || features.length != getFeatureCount()) {
            throw new IllegalArgumentException("Classifier requires " + getFeatureCount() + " QC features");
        }
        for (double feature : features) {
            if (!Double.isFinite(feature)) {
                throw new IllegalArgumentException("QC features contain non-finite values");
            }
        }
        ArrayList<double[]> rows = new ArrayList<>();
        // Cloned so the DataSet does not hold the caller's array.
        rows.add(features.clone());
        DataSet data = new DataSet();
        data.importTestData(rows);
        ResultSet[] result = new ResultSet[1];
        classifier.test(data, 0, "", value -> result[0] = value, false);
        if (result[0] == null || result[0].get(0) == null) {
            throw new IllegalStateException("RF classifier returned no result");
        }
        return result[0].get(0);
    }
    
    /**
     * For each variable index j (0..57) and ten repeats, loops over twelve folds. Each fold loads
     * its forest, reads its test file skipping two columns, permutes variable j and writes
     * results. The twelve result files are then concatenated and scored against a ground-truth
     * file.
     */
    public static void main(String[] args) throws Exception {

        // These three values only shape result file names.
        int ntree = 200;
        int nrsplits = 100000;
        int nrvar = 4;
        String folder = "C:\\Users\\analyst\\Documents\\testes_qual\\forestL1\\HSLVD\\";
        String[] files = new String[12];

        for (int j = 0; j < 58; j++) {
            for (int k = 0; k < 10; k++) {

                for (int i = 0; i < 12; i++)
                {
                    Forest forest = new Forest();
                    forest.load(folder + "Forest_200_100000_10000_4_2_20_30_5_File_" + (i + 1) + ".data");
                    DataSet datatest = new DataSet();
                    datatest.importtestdata(folder + (i + 1) + ".txt", 2);
                    datatest.permutateVariable(j);
                    forest.test(datatest, 0, folder + "Results_" + ntree + "_" + nrsplits + "_10000_" + nrvar + "_2_20_30_5_File_" + (i + 1) + "_var" + j + ".txt", null,false);
                    files[i] = folder + "Results_" + ntree + "_" + nrsplits + "_10000_" + nrvar + "_2_20_30_5_File_" + (i + 1) + "_var" + j + ".txt";
                }
                String newfile = "C:\\Users\\analyst\\Documents\\testes_qual\\forestL1\\HSLVD\\Results_" + ntree + "_" + nrsplits + "_10000_" + nrvar + "_2_20_30_5_All_var" + j + ".txt";
                ResultSet.concatenateResultFiles(files, newfile);
                System.out.println("Var\t" + j + "\texec\t" + k);
                ResultSet.evaluateResults(newfile, folder + "GroundTruth.txt",1);
            }
        }
    }
    
}
