package mbsq.spectrim.decisionforest.structure;

import com.mongodb.BasicDBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.multithreading.TreeTrainer;
import mbsq.spectrim.decisionforest.results.ResultSet;

/**
 * One tree of a Forest. nrvarnode, nrvardata, minsize and maxSplits are only used for growing,
 * so a loaded tree does not have them.
 */
public class Tree implements Serializable {

    public int maxdepth;
    public int nchilds;
    public int nodenum;
    public Node root;
    public Forest parent;
    int nrvarnode;
    int nrvardata;
    int minsize;
    int maxSplits;

    public Tree() {}

    public Tree(Forest parent, int maxdepth, int nchilds, int nrvarnode, int nrvardata, int minsize, int maxSplits) {
        this.parent = parent;
        this.maxdepth = maxdepth;
        this.nchilds = nchilds;
        this.nrvarnode = nrvarnode;
        this.nrvardata = nrvardata;
        this.minsize = minsize;
        this.maxSplits = maxSplits;
    }

    /**
     * Trains on a new thread; the trainer tells the parent when done.
     */
    public void startTrainingThread(DataSet data, int nriter, int nrsamples, int bagging,
            ArrayList<ResultSet> resultsOOB, int weakLearner, boolean optimizeWeights) {
        new Thread(new TreeTrainer(this, data, nriter, nrsamples, bagging, resultsOOB,
                weakLearner, optimizeWeights)).start();
    }

    /**
     * Tests all rows of data on a new thread, then reports the results to the parent.
     */
    public void startTestingThread(DataSet data, double minreliab) {
        new Thread(() -> {
            ArrayList<Integer> rows = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                rows.add(i);
            }
            ResultSet results = new ResultSet();
            test(rows, data, results, minreliab);
            removeData();
            parent.reportResults(results);
        }).start();
    }

    /**
     * Grows the tree breadth first from the rows dataelem (repeats allowed): nodes at level
     * maxdepth, and all nodes once maxSplits nodes have been split, stay leaves.
     */
    public void train(DataSet data, ArrayList<Integer> dataelem, int nriter, int nrsamples,
            int weakLearner, boolean optimizeWeights) {
        root = new Node(0, dataelem, data);
        nodenum = 1;
        int splits = 0;
        LinkedList<Node> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            if (splits < maxSplits && node.level < maxdepth
                    && node.split(this, data, nriter, nrsamples, weakLearner, optimizeWeights)) {
                splits++;
                for (Node child : node.childList) {
                    child.id = nodenum++;
                    queue.add(child);
                }
            }
        }
    }

    /**
     * Adds, for each of the rows of data, the class counts of the leaf it reaches to results.
     */
    public void test(ArrayList<Integer> rows, DataSet data, ResultSet results, double minreliab) {
        for (int row : rows) {
            Node node = root;
            while (!node.childList.isEmpty()) {
                node = node.childList.get(node.route(data.get(row).variables));
            }
            node.vote(row, results, minreliab);
        }
    }

    /**
     * Drops the training rows the nodes keep.
     */
    public void removeData() {
        root.removeData();
    }

    public BasicDBObject save() {
        return new BasicDBObject().append("maxdepth", maxdepth).append("nchilds", nchilds)
                .append("nodenum", nodenum).append("tree", root.save());
    }
}
