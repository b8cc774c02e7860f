/*
 * Builds, trains, tests and persists a random forest held as a list of Tree objects. Training and
 * testing run either on the calling thread or as per-tree threads that start in a first batch and
 * are then chained one by one. In the threaded paths, informTrainedTree and reportResults count
 * finished trees in the shared counter and start tree lastTree + 1 until ntree trees are done.
 * After that, the forest goes to the controller or the merged results go to the listener and file.
 * save and load write and rebuild the parameters, normalization bounds and node trees as JSON.
 */
package mbsq.spectrim.decisionforest.structure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import mbsq.spectrim.decisionforest.data.DataSet;
import mbsq.spectrim.decisionforest.multithreading.ForestTrainingControler;
import mbsq.spectrim.decisionforest.multithreading.ResultsListener;
import mbsq.spectrim.decisionforest.multithreading.TreeTrainer;
import mbsq.spectrim.decisionforest.results.ResultSet;

public class Forest implements Serializable {

	private int ntree;
        /**
         * Counts finished trees in the training and testing callbacks; trainBlocking and threaded
         * test reset it to 0.
         */
        private int counter;
        private int maxdepth;
	private int nrvarnode;
        private int nriter;
        private int nrsamples;
        private int baggingsize;
        private int nrvardata;
	private int nchilds;
	private int minsize;
        private DataSet traindata;
        private DataSet testdata;
        private ArrayList<ResultSet> resultsOOB;
        private LinkedList<Tree> trees;
        private ForestTrainingControler controler;
        /**
         * Size of the first batch of trees started at once; each completion callback after that
         * starts one more.
         */
        private final int treesPerGroup = 24;
        /**
         * Highest tree index started so far; the callbacks start lastTree + 1.
         */
        private int lastTree;
        private int maxSplits;
        private ResultSet globalResults;
        private double minreliab;
        private String resultsOutput;
        private ResultsListener resultsListener;
        /**
         * Per-feature bounds taken before the training data is normalized, so test data can be
         * scaled the same way; when they are null or empty, test leaves its data unscaled.
         */
        private ArrayList <Double> varMin;
        private ArrayList <Double> varMax;
        private int weaklearner;
        private boolean optimizeWeights;
        /**
         * True only while trainBlocking runs, so informTrainedTree just counts and neither starts
         * threads nor notifies the controller.
         */
        private boolean blockingTraining;

        /**
         * Only structural parameters are set here; the training settings arrive in train. The
         * no-argument constructor leaves trees null, which getNumberOfTrees tolerates and load
         * replaces.
         */
        public Forest(int ntree, int maxdepth, int nchilds, int nrvarnode, int nrvardata, int minsize, int maxSplits) {
		this.ntree = ntree;
		this.maxdepth = maxdepth;
		this.nrvarnode = nrvarnode;
		this.nrvardata = nrvardata;
		this.nchilds = nchilds;
		trees = new LinkedList<>();
                this.minsize = minsize;
                this.maxSplits   = maxSplits;
	}
        
        public Forest (){}
	private void addtree() {
                // Each tree gets a reference to this forest along with the structural parameters.
                trees.add(new Tree(this, maxdepth, nchilds, nrvarnode, nrvardata, minsize, maxSplits));
	}

        public void setTestData(DataSet testdata){
            this.testdata = testdata;            
        }
	/**
	 * Function that trains the random forest 
	 * @param traindata data used in the training set
	 * @param nriter number of entropy simulation trials
	 * @param nrsamples number of random samples taken when trying to find a split
         * @param baggingsize bagging size
         * @param normalize a flag to decide if it is necesary to normalize
         * @param weaklearner classifier to be trained in each node
        * @param optimizeWeights flag to activate the weight optimization 
	 **/
	public void train(DataSet traindata,int nriter,int nrsamples, int baggingsize,boolean normalize, int weaklearner, boolean optimizeWeights) {
            if (normalize){
                // The bounds are cloned before normalize, so the forest keeps its own copies,
                // independent of later changes to the dataset's lists.
                this.varMax = (ArrayList<Double>) traindata.getVarMax().clone();
                this.varMin = (ArrayList<Double>) traindata.getVarMin().clone();
                traindata.normalize();
            }
            this.traindata = traindata;
            this.nriter = nriter;
            this.baggingsize = baggingsize;
            this.nrsamples = nrsamples;
            this.weaklearner = weaklearner;
            this.optimizeWeights = optimizeWeights;
		// All ntree trees are created before any thread starts, so every index the callbacks pass
		// to trainTree already exists.
		for (int i = 1; i <= ntree; i++) {
			addtree();
			if (i % 10 == 0){
                        }
	}
            // Create error arrays
         resultsOOB = new ArrayList();
        // One shared ResultSet per index 0..nrvardata inclusive, so nrvardata = 5 gives 6 sets,
        // which every training thread receives.
        for (int n=0;n<=nrvardata;n++)
            resultsOOB.add(new ResultSet());
        
        // Starts trees 0..23; with fewer trees, the size check in trainTreeGroup skips the missing
        // indices.
        trainTreeGroup(0, treesPerGroup - 1);
    }
    
    /**
     * Synchronized so lastTree is not written while a completion callback reads it.
     */
    public synchronized void trainTreeGroup(int firstIndex, int lastIndex) {
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (i < trees.size()) {
                trees.get(i).startTrainingThread(traindata, nriter, nrsamples,
                        baggingsize, resultsOOB, weaklearner, optimizeWeights);
                lastTree = i;
            }
        }
    }

    /**
     * Trains every tree one after another on the calling thread, with bagging size equal to the
     * whole data set, no out-of-bag list and weight optimization off. trees.get(i) is the tree
     * just added only when the list starts empty.
     */
    public void trainBlocking(DataSet data, int iterations, int samples, int weakLearner, java.util.function.IntConsumer progress){
        varMin = new ArrayList<>(data.getVarMin());
        varMax = new ArrayList<>(data.getVarMax());
        data.normalize();
        counter = 0;
        blockingTraining = true;
        try {
            for(int i = 0; i < ntree; i++){
                // Interruption is checked before each tree; the CancellationException leaves the
                // trees trained so far in the list.
                if(java.lang.Thread.currentThread().isInterrupted()){
                    throw new java.util.concurrent.CancellationException("Training cancelled");
                }
                this.addtree();
                new TreeTrainer(trees.get(i), data, iterations, samples, data.size(),
                        null, weakLearner, false).run();
                if(progress != null){
                    // Reports the number of trees finished so far, from 1 up to ntree.
                    progress.accept(i + 1);
                }
            }
        } finally {
            // Cleared even on cancellation or failure, so later threaded callbacks behave normally
            // again.
            blockingTraining = false;
        }
    }
    
    public void trainTree(int i) {
        // An index past the last tree starts nothing, which lets callbacks ask for lastTree + 1
        // without bounds checks.
        if (i < trees.size()) {
            trees.get(i).startTrainingThread(traindata, nriter, nrsamples,
                    baggingsize, resultsOOB, weaklearner, optimizeWeights);
            lastTree = i;
        }
    }
    

    public synchronized void testTreeGroup(int firstIndex, int lastIndex) {
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (i < trees.size()) {
                trees.get(i).startTestingThread(testdata, minreliab);
                lastTree = i;
            }
        }
    }

    public void testTree(int i) {
        if (i < trees.size()) {
            trees.get(i).startTestingThread(testdata, minreliab);
            lastTree = i;
        }
    }
    
    /**
     * With ntree = 30, trees 0..23 start first. Completions 1..6 start trees 24..29, and
     * completions 7..29 ask for indices past the end, which trainTree ignores. The 30th completion
     * hands the forest to the controller.
     */
    public synchronized void informTrainedTree() {
        counter++;
        if (blockingTraining) return;
        if (counter < ntree)
            trainTree(lastTree + 1);
        else if (counter == ntree && controler != null){
            controler.testAndSaveForest(this);
            controler.trainNextForest();
        }
    }
    
        /**
         * Same chaining as informTrainedTree, but for testing. The first tree's ResultSet replaces
         * globalResults, and each later one is merged into it.
         */
        public synchronized void reportResults(ResultSet results) {
        counter++;
        if (counter == 1)
            globalResults = results;
        else globalResults.mergeWith(results);
        
        if (counter < ntree)
            testTree(lastTree + 1);
        else if (counter == ntree){
        // The listener hears of the results before they are written. An empty resultsOutput skips
        // writing, and write errors are only logged.
        if (resultsListener != null) resultsListener.resultsReady(globalResults);
        if (!resultsOutput.matches("")) {
            try {
                globalResults.writeResults(resultsOutput);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(Forest.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Forest.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        }
    }

	/**
	 * Function that tests the random forest 
	 * @param testdata data used in the test set
	 * @param minreliab minimum reliability value for the test samples
         * @param resultsOutput path of a file where the results will be saved
         * @param listener object to receive the results
         * @param multithreading flag to activate of deactive the multithreading
	 */
    public void test(DataSet testdata, double minreliab, String resultsOutput,
            ResultsListener listener, boolean multithreading) {
	//Normalize data
        if (varMax != null && !varMax.isEmpty())
            testdata.normalize(varMin, varMax);
        // The sequential branch runs every tree over every test row on this thread and gathers all
        // votes in one ResultSet.
        if (!multithreading){
        ListIterator iter = trees.listIterator(0);
        Tree treeaux;
        DataSet dataaux;
        // Indices 0..size-1, so each tree is tested on all rows.
        ArrayList<Integer> dataelemaux = new ArrayList<>();
        ResultSet results = new ResultSet();
        for (int i = 0;i<testdata.size();i++)
            dataelemaux.add(i);
        int j = 1;
	while (iter.hasNext()) {
		treeaux = (Tree) iter.next();
		dataaux = testdata.clone();
            try {
                // removeData runs after each tree even if its test throws.
                treeaux.test(dataelemaux, testdata, results, minreliab);
            } finally {
                treeaux.removeData();
            }
		dataaux.clear();
		if (j % 10 == 0){
                }
		j++;
	}
        try {
            // An empty path skips the file, and write errors are logged rather than thrown.
            if (!resultsOutput.matches(""))
                results.writeResults(resultsOutput);
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            Logger.getLogger(Forest.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The listener is notified after writing, unlike the threaded path, which notifies first.
        if (listener != null) listener.resultsReady(results);
        }
        else {
        // The threaded branch stores its inputs in fields so reportResults can continue the chain,
        // then returns at once; results arrive later through the listener.
        counter = 0;
        this.resultsListener = listener;
        this.globalResults = new ResultSet();
        this.testdata = testdata;
        this.minreliab = minreliab;
        this.resultsOutput = resultsOutput;
        testTreeGroup(0, treesPerGroup - 1);
        }
    }

    
    public void setControler(ForestTrainingControler controler) {
        this.controler = controler;
    }

public int getNumberOfTrees(){
    return (trees == null) ? 0 : trees.size();
}

public int getNumberOfFeatures(){
    return nrvardata;
}


/**
 * Wraps saveChecked and only prints I/O errors, so the caller cannot tell whether the file was
 * written.
 */
public void save(String file){
    try {
        saveChecked(java.nio.file.Path.of(file));
    } catch (java.io.IOException ex){ 
        ex.printStackTrace();
    }
}

public void saveChecked(java.nio.file.Path file) throws java.io.IOException {
    
    BasicDBObject dbVarMax = new BasicDBObject();
    // Bounds are stored as objects keyed "0", "1", ..., which load reads back by index. A forest
    // trained without normalizing has none, and test then leaves the data as it is.
    for(int i = 0; varMax != null && i < varMax.size(); i++){
        dbVarMax.append(String.valueOf(i), varMax.get(i));
    }
    
    BasicDBObject dbVarMin = new BasicDBObject();
    for(int i = 0; varMin != null && i < varMin.size(); i++){
        dbVarMin.append(String.valueOf(i), varMin.get(i));
    }
    
    // Only structural parameters are stored; minsize, maxSplits and the training settings stay at
    // their defaults in a loaded forest.
    BasicDBObject forest = new BasicDBObject().append("ntree", ntree)
            .append("maxdepth", maxdepth).append("nrvarnode", nrvarnode)
            .append("nrvardata", nrvardata).append("nchilds", nchilds)
            .append("varmax", dbVarMax).append("varmin", dbVarMin);
    
    List<BasicDBObject> listTree = new ArrayList<>();
    for(Tree tree : trees){
        listTree.add(tree.save());
    }
    
    forest.append("forest", listTree);

    try (Writer writer = java.nio.file.Files.newBufferedWriter(file,
        java.nio.charset.StandardCharsets.UTF_8)) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Gson writes the BasicDBObject as a map of pretty-printed JSON; the UTF-8 writer is
        // closed by try-with-resources.
        writer.write(gson.toJson(forest));
    }
}

public void load(String file){
    String input = "";
    // Reads the whole file into one string. On failure the exception is printed and rethrown
    // unchecked before any field is changed.
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();

        while (line != null) {
            sb.append(line);
            sb.append('\n');
            line = br.readLine();
        }
        input = sb.toString();
    } catch (IOException ex) {
        ex.printStackTrace();
        throw new java.io.UncheckedIOException(ex);
    }
    
    DBObject obj = (DBObject) JSON.parse(input);
    
    this.ntree = Integer.parseInt(obj.get("ntree").toString());
    this.maxdepth = Integer.parseInt(obj.get("maxdepth").toString());
    this.nrvarnode = Integer.parseInt(obj.get("nrvarnode").toString());
    this.nrvardata = Integer.parseInt(obj.get("nrvardata").toString());
    this.nchilds = Integer.parseInt(obj.get("nchilds").toString());
    
    // Replaces any existing trees rather than adding to them.
    this.trees = new LinkedList<>();
    
    this.varMax = new ArrayList<>();
    this.varMin = new ArrayList<>();
    
        // Values are read by keys "0" up to count - 1; empty bound objects give empty lists, so
        // test then skips normalization.
        BasicDBObject varmax = (BasicDBObject) obj.get("varmax");
        for (int i = 0; i < varmax.keySet().size(); i++) {
            this.varMax.add(varmax.getDouble("" + i));
        }

        BasicDBObject varmin = (BasicDBObject) obj.get("varmin");
        for (int i = 0; i < varmin.keySet().size(); i++) {
            this.varMin.add(varmin.getDouble("" + i));
        }
    
    // JSON arrays parse to BasicDBList, which is a List.
    List<BasicDBObject> dbForest = (List<BasicDBObject>) obj.get("forest");
    
    // Each tree is rebuilt field by field and pointed back at this forest as its parent.
    for(BasicDBObject dbTree : dbForest){
        Tree tree = new Tree();
        tree.maxdepth = Integer.valueOf(dbTree.get("maxdepth").toString());
        tree.nchilds = Integer.valueOf(dbTree.get("nchilds").toString());
        tree.nodenum = Integer.valueOf(dbTree.get("nodenum").toString());
        tree.root = loadNode((BasicDBObject) dbTree.get("tree"));
        tree.parent = this;
        this.trees.add(tree);
    }
}

/**
 * Rebuilds a node and, recursively and depth first, its children in their saved order.
 */
public static Node loadNode(BasicDBObject dbNode){
    Node node = new Node();
    
    node.id = dbNode.getInt("id");
    node.level = dbNode.getInt("level");
    node.infgain = dbNode.getDouble("infgain");
    node.childList = new ArrayList<>();
    node.varnode = new ArrayList<>();
    
        BasicDBObject varnode = (BasicDBObject) dbNode.get("varnode");
        for (int i = 0; i < varnode.keySet().size(); i++) {
            node.varnode.add(varnode.getInt("" + i));
        }
    
        BasicDBObject centroidWeights = (BasicDBObject) dbNode.get("centroidWeights");
        List<BasicDBObject> listNodeChildren = (List<BasicDBObject>) dbNode.get("children");
        // The array holds as many entries as the larger of the child count and the stored weight
        // count. With 3 children and no stored weights, it is [1, 1, 1]; with 3 children and 2
        // stored weights, the third entry stays 0.
        node.centroidWeights = new double[Math.max(listNodeChildren.size(), 
                (centroidWeights == null) ? 0:centroidWeights.keySet().size())];
        if (centroidWeights == null) {
            for (int i = 0; i < node.centroidWeights.length; i++) {
                node.centroidWeights[i] = 1;
            }
        } else {
            for (int i = 0; i < centroidWeights.keySet().size(); i++) {
                node.centroidWeights[i] = centroidWeights.getDouble(""+i);
            }
        }
    
    // The training element indices are not restored, so a loaded node starts with none.
    node.dataelem = new ArrayList<>();
    
    node.paramnode = new ArrayList<>();
    
        BasicDBObject paramnode = (BasicDBObject) dbNode.get("paramnode");
        for (int i = 0; i < paramnode.keySet().size(); i++) {
            node.paramnode.add(paramnode.getDouble("" + i));
        }
    
    node.endnodeclass = dbNode.getString("endnodeclass");
    
        // The population is stored as a list whose i-th entry is an object keyed "i", holding
        // "class%%%count"; for example, "A%%%12" maps class A to 12.
        BasicDBList trainpop = (BasicDBList) dbNode.get("trainingPopulation");
        for (int i = 0; i < trainpop.keySet().size(); i++) {
            String entry = ((BasicDBObject) trainpop.get(i)).getString("" + i);
            String [] array = entry.split("%%%");
            node.trainingPopulation.put(array[0], Integer.valueOf(array[1]));
        }
    
    node.nrElementsTraining = dbNode.getInt("nrElements");
    
    // Recursion ends at nodes with an empty children list.
    for(BasicDBObject dbChild : listNodeChildren){
        node.childList.add(loadNode(dbChild));
    }
    
    return node;
}

}
