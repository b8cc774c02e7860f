package mbsq.spectrim.decisionforest.multithreading;

import java.util.ArrayList;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.results.ResultSet;
import mbsq.spectrim.decisionforest.structure.Tree;

/**
 * Trains one tree on a bootstrap sample of bagging rows, then tells the tree's forest. With
 * out-of-bag result sets, the rows left out are tested into set 0, and into set v + 1 with
 * variable v permuted.
 */
public class TreeTrainer implements Runnable {

    private final Tree tree;
    private final DataSet data;
    private final int nriter;
    private final int nrsamples;
    private final int bagging;
    private final ArrayList<ResultSet> resultsOOB;
    private final int weakLearner;
    private final boolean optimizeWeights;

    public TreeTrainer(Tree tree, DataSet data, int nriter, int nrsamples, int bagging,
            ArrayList<ResultSet> resultsOOB, int weakLearner, boolean optimizeWeights) {
        this.tree = tree;
        this.data = data;
        this.nriter = nriter;
        this.nrsamples = nrsamples;
        this.bagging = bagging;
        this.resultsOOB = resultsOOB;
        this.weakLearner = weakLearner;
        this.optimizeWeights = optimizeWeights;
    }

    @Override
    public void run() {
        ArrayList<Integer> dataelem;
        ArrayList<Integer> outofbag = null;
        // The data set's out-of-bag set is shared by all trees trained on it.
        synchronized (data) {
            dataelem = data.bootstrap(bagging);
            if (resultsOOB != null) {
                outofbag = data.getOutOfBagElems();
            }
        }
        tree.train(data, dataelem, nriter, nrsamples, weakLearner, optimizeWeights);
        if (resultsOOB != null) {
            tree.test(outofbag, data, resultsOOB.get(0), 0);
            for (int v = 1; v < resultsOOB.size(); v++) {
                DataSet permuted;
                synchronized (data) {
                    permuted = data.clone();
                }
                permuted.permutateVariable(v - 1);
                tree.test(outofbag, permuted, resultsOOB.get(v), 0);
            }
        }
        tree.parent.informTrainedTree();
    }
}
