package mbsq.spectrim.decisionforest.structure;

import com.mongodb.BasicDBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.results.ResultSet;

/**
 * A tree node. A split node holds one centroid per child on its variables varnode (paramnode
 * holds child c's centroid from index c * varnode.size() on), and a row goes to the child whose
 * centroid is nearest, the squared distance multiplied by that child's centroid weight. Every
 * node holds the class counts of the training rows that reached it; a leaf votes with them.
 */
public class Node implements Serializable {

    int id;
    int level;
    double infgain;
    ArrayList<Node> childList = new ArrayList<>();
    ArrayList<Integer> varnode = new ArrayList<>();
    double[] centroidWeights;
    ArrayList<Integer> dataelem = new ArrayList<>();
    ArrayList<Double> paramnode = new ArrayList<>();
    String endnodeclass;
    int nrElementsTraining;
    Map<String, Integer> trainingPopulation = new TreeMap<>();

    public Node() {}

    Node(int level, ArrayList<Integer> dataelem, DataSet data) {
        this.level = level;
        this.dataelem = dataelem;
        nrElementsTraining = dataelem.size();
        for (int row : dataelem) {
            trainingPopulation.merge(data.get(row).klasse, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : trainingPopulation.entrySet()) {
            if (endnodeclass == null || entry.getValue() > trainingPopulation.get(endnodeclass)) {
                endnodeclass = entry.getKey();
            }
        }
    }

    /**
     * Index of the child whose weighted centroid is nearest to the row's variables.
     */
    int route(double[] variables) {
        int nv = varnode.size(), best = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        for (int c = 0; c < paramnode.size() / nv; c++) {
            double dist = 0;
            for (int v = 0; v < nv; v++) {
                double diff = variables[varnode.get(v)] - paramnode.get(c * nv + v);
                dist += diff * diff;
            }
            dist *= centroidWeights[c];
            if (dist < bestDist) {
                bestDist = dist;
                best = c;
            }
        }
        return best;
    }

    /**
     * Tries nriter splits and keeps the one with the highest information gain. Each trial takes
     * tree.nrvarnode random variables and as many random classes of the node as there may be
     * children (tree.nchilds); each child's centroid is the mean (weakLearner 1) or median
     * (weakLearner 2) of nrsamples rows of its class drawn with replacement. With
     * optimizeWeights, some weights of the first centroid are tried too. A split is kept only if
     * it gains information and every child gets at least tree.minsize rows; then the children
     * are made and true is returned.
     */
    boolean split(Tree tree, DataSet data, int nriter, int nrsamples, int weakLearner, boolean optimizeWeights) {
        HashMap<String, ArrayList<Integer>> byClass = new HashMap<>();
        for (int row : dataelem) {
            byClass.computeIfAbsent(data.get(row).klasse, key -> new ArrayList<>()).add(row);
        }
        ArrayList<String> classes = new ArrayList<>(byClass.keySet());
        int nchild = Math.min(tree.nchilds, classes.size());
        if (nchild < 2) {
            return false;
        }
        ArrayList<Integer> vars = new ArrayList<>();
        for (int i = 0; i < tree.nrvardata; i++) {
            vars.add(i);
        }
        ThreadLocalRandom randgen = ThreadLocalRandom.current();
        double[] factors = optimizeWeights ? new double[] {0.5, 0.8, 1, 1.25, 2} : new double[] {1};
        double parentEntropy = entropy(trainingPopulation.values(), dataelem.size());
        ArrayList<Integer> bestVars = null;
        ArrayList<Double> bestParam = null;
        double[] bestWeights = null;
        double bestGain = 0;
        for (int t = 0; t < nriter; t++) {
            Collections.shuffle(vars, randgen);
            Collections.shuffle(classes, randgen);
            varnode = new ArrayList<>(vars.subList(0, tree.nrvarnode));
            paramnode = new ArrayList<>();
            for (int c = 0; c < nchild; c++) {
                ArrayList<Integer> members = byClass.get(classes.get(c));
                for (int v : varnode) {
                    double[] samples = new double[nrsamples];
                    for (int s = 0; s < nrsamples; s++) {
                        samples[s] = data.get(members.get(randgen.nextInt(members.size()))).variables[v];
                    }
                    paramnode.add(weakLearner == 1 ? mean(samples) : median(samples));
                }
            }
            if (!paramnode.stream().allMatch(Double::isFinite)) {
                continue;
            }
            centroidWeights = new double[nchild];
            Arrays.fill(centroidWeights, 1);
            for (double factor : factors) {
                centroidWeights[0] = factor;
                double gain = gain(tree, data, parentEntropy);
                if (gain > bestGain) {
                    bestGain = gain;
                    bestVars = varnode;
                    bestParam = paramnode;
                    bestWeights = centroidWeights.clone();
                }
            }
        }
        if (bestVars == null) {
            varnode = new ArrayList<>();
            paramnode = new ArrayList<>();
            centroidWeights = null;
            return false;
        }
        varnode = bestVars;
        paramnode = bestParam;
        centroidWeights = bestWeights;
        infgain = bestGain;
        List<ArrayList<Integer>> parts = new ArrayList<>();
        for (int c = 0; c < nchild; c++) {
            parts.add(new ArrayList<>());
        }
        for (int row : dataelem) {
            parts.get(route(data.get(row).variables)).add(row);
        }
        for (ArrayList<Integer> rows : parts) {
            childList.add(new Node(level + 1, rows, data));
        }
        return true;
    }

    /**
     * Information gain of routing this node's rows with the current centroids, or 0 when a child
     * would get fewer than max(1, tree.minsize) rows.
     */
    private double gain(Tree tree, DataSet data, double parentEntropy) {
        List<Map<String, Integer>> counts = new ArrayList<>();
        int[] sizes = new int[centroidWeights.length];
        for (int c = 0; c < sizes.length; c++) {
            counts.add(new HashMap<>());
        }
        for (int row : dataelem) {
            int c = route(data.get(row).variables);
            counts.get(c).merge(data.get(row).klasse, 1, Integer::sum);
            sizes[c]++;
        }
        double gain = parentEntropy;
        for (int c = 0; c < sizes.length; c++) {
            if (sizes[c] < Math.max(1, tree.minsize)) {
                return 0;
            }
            gain -= (double) sizes[c] / dataelem.size() * entropy(counts.get(c).values(), sizes[c]);
        }
        return gain;
    }

    private static double entropy(Iterable<Integer> counts, int n) {
        double h = 0;
        for (int count : counts) {
            double p = (double) count / n;
            h -= p * Math.log(p) / Math.log(2);
        }
        return h;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    private static double median(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int m = sorted.length / 2;
        return sorted.length % 2 == 1 ? sorted[m] : (sorted[m - 1] + sorted[m]) / 2;
    }

    /**
     * Adds this leaf's class counts as the vote for row, or an empty vote when the share of its
     * largest class is below minreliab.
     */
    void vote(int row, ResultSet results, double minreliab) {
        boolean reliable = nrElementsTraining > 0
                && (double) trainingPopulation.getOrDefault(endnodeclass, 0) / nrElementsTraining >= minreliab;
        results.add(row, reliable ? trainingPopulation : Map.of());
    }

    void removeData() {
        dataelem = new ArrayList<>();
        for (Node child : childList) {
            child.removeData();
        }
    }

    /**
     * The node and its children in the schema Forest.loadNode reads.
     */
    BasicDBObject save() {
        BasicDBObject dbVarnode = new BasicDBObject();
        for (int i = 0; i < varnode.size(); i++) {
            dbVarnode.append(String.valueOf(i), varnode.get(i));
        }
        BasicDBObject dbParamnode = new BasicDBObject();
        for (int i = 0; i < paramnode.size(); i++) {
            dbParamnode.append(String.valueOf(i), paramnode.get(i));
        }
        BasicDBObject dbNode = new BasicDBObject().append("id", id).append("level", level)
                .append("infgain", infgain).append("varnode", dbVarnode);
        if (centroidWeights != null) {
            BasicDBObject dbWeights = new BasicDBObject();
            for (int i = 0; i < centroidWeights.length; i++) {
                dbWeights.append(String.valueOf(i), centroidWeights[i]);
            }
            dbNode.append("centroidWeights", dbWeights);
        }
        List<BasicDBObject> children = new ArrayList<>();
        for (Node child : childList) {
            children.add(child.save());
        }
        List<BasicDBObject> population = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : trainingPopulation.entrySet()) {
            population.add(new BasicDBObject(String.valueOf(population.size()), entry.getKey() + "%%%" + entry.getValue()));
        }
        return dbNode.append("children", children).append("paramnode", dbParamnode)
                .append("endnodeclass", endnodeclass).append("trainingPopulation", population)
                .append("nrElements", nrElementsTraining);
    }
}
