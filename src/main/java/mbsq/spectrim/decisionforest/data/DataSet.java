/*
 * Holds feature rows keyed by row index, together with the per-variable minimum and maximum seen
 * while loading and the out-of-bag set left by the latest bootstrap draw. Rows come from
 * whitespace-separated text files or from in-memory lists. In training files the first kept column
 * is the class. Test files carry only values, and those rows get the class "Unknown". The bounds
 * lists are shared state: the importers extend them, normalize rescales values into 0–100 and
 * rebuilds them, and getVarMin/getVarMax hand out the live lists. bootstrap rewrites the
 * out-of-bag set on every call, so getOutOfBagElems reflects only the latest draw.
 */
package mbsq.spectrim.decisionforest.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataSet implements Serializable {

    /**
     * Keys are row positions. The importers number rows from 0, or from the current size when
     * appending, and writeToFile and permutateVariable look rows up by 0..size-1.
     */
    private HashMap<Integer, DataVect> data = new HashMap<Integer, DataVect>();
    /**
     * Indices not drawn by the most recent bootstrap call; empty until bootstrap runs.
     */
    private HashSet<Integer> outofbag = new HashSet<Integer>();
    /**
     * Per-variable lower bound, index-aligned with DataVect.variables. Entries start at +infinity
     * so the first value seen replaces them.
     */
    private ArrayList<Double> varMin = new ArrayList<Double>();
    private ArrayList<Double> varMax = new ArrayList<Double>();
    /**
     * Count of variable columns; in training files the class column is excluded.
     */
    public int nrvar;
    /**
     * Single shared instance, thrown by both text importers when a line's column count differs
     * from the first data line's.
     */
    public static Exception IncoherentVariableNumberException = new Exception("Incoherent number of variables in the data file");

    public DataSet() {}

    /**
     * Builds a separate map with each row passed through cloneVect, a shallow clone of the
     * out-of-bag set, and new lists for the bounds.
     */
    private DataSet(int nvar,HashMap<Integer, DataVect> data, HashSet<Integer> oob,ArrayList<Double> min,ArrayList<Double> max) {
        this.nrvar=nvar;
        Iterator<Integer> iter = data.keySet().iterator();
        while (iter.hasNext()) {
            Integer pos = iter.next();
            this.data.put(pos, data.get(pos).cloneVect());
        }
        this.outofbag = (HashSet<Integer>) oob.clone();
        varMax = new ArrayList<Double>(max);
        varMin = new ArrayList<Double>(min);
    }

    public int size() {
        return data.size();
    }

    public synchronized DataVect get(int i) {
        return data.get(i);
    }

    /**
     * Removes rows only; nrvar, the bounds and the out-of-bag set keep their values.
     */
    public void clear() {
        data.clear();
    }

    public boolean containsKey(Integer pos) {
        return data.containsKey(pos);
    }

    @Override
    public DataSet clone() {
        return new DataSet(this.nrvar,data,outofbag,varMin,varMax);
    }

    /**
     * After dropping the first nrSkippedCols columns, the first column is the class and the rest
     * are numeric variables. Blank lines and lines whose first token starts with '*' are skipped.
     * With append false, rows and bounds are reset and keys start at 0. With append true, keys
     * continue from the current size and existing bounds are widened. The first data line fixes
     * nrvar, and a later line with a different count throws IncoherentVariableNumberException.
     */
    public void importtraindata(String file,int nrSkippedCols, boolean append) throws Exception {
        double[] datavalues;
        String dataclass = null;
        int linenr;
        // One reusable DataVect; each finished row is stored through cloneVect rather than as this
        // shared instance.
        DataVect datavec = new DataVect();
        int linesize, nrvar = 0;
        if(append){
            linenr = data.size();
        }
        else{
            linenr=0;
            data.clear();
            varMin.clear();
            varMax.clear();
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on single whitespace characters, so two adjacent separators yield an
                // empty token. Empty tokens are skipped below but still count toward linesize.
                String[] parts = line.split("\\s");
                linesize = parts.length;
                if (!line.isBlank() && !(parts[0].startsWith("*"))) {
                    if(nrSkippedCols > 0){
                        linesize -= nrSkippedCols;
                        // Example: nrSkippedCols 2 and tokens [id, name, 1, 0.5, 3.2] give
                        // partsaux [1, 0.5, 3.2] and linesize 3, so nrvar becomes 2.
                        String[] partsaux = new String[parts.length-nrSkippedCols];
                        for(int i = 0; i< partsaux.length; i++){
                            partsaux[i] = parts[i+nrSkippedCols];
                        }
                        parts = partsaux;
                    }
                    if (nrvar == 0) {
                        nrvar = linesize - 1;
                        // When appending onto data that already has bounds, those bounds are kept
                        // so the new rows widen them instead of starting over.
                        if(!append || varMin.isEmpty()){
                            for (int k = 0; k < nrvar; k++) {
                                varMin.add(Double.POSITIVE_INFINITY);
                                varMax.add(Double.NEGATIVE_INFINITY);
                            }
                        }
                    } else if (nrvar != linesize - 1) { //when there is incoherence in the number of variable in each line of the file
                        throw IncoherentVariableNumberException;
                    }
                    datavalues = new double[nrvar];
                    // Column 0 sets the class, each later column fills datavalues[i-1], and the
                    // last column completes the row and stores it under linenr.
                    for (int i = 0; i < linesize; i++) {
                        if (!parts[i].isEmpty()) {
                            if (i == 0) { //the first column
                                dataclass = parts[i];
                            } else {
                                if (i == linesize - 1) {
                                    datavalues[i - 1] = Double.valueOf(parts[i]);
                                    datavec.setVect(dataclass, datavalues);
                                    data.put(linenr, datavec.cloneVect());
                                    linenr++;
                                } else {
                                    datavalues[i - 1] = Double.valueOf(parts[i]);
                                }
                                if (datavalues[i - 1] > varMax.get(i - 1)) {
                                    varMax.set(i - 1, datavalues[i - 1]);
                                }
                                if (datavalues[i - 1] < varMin.get(i - 1)) {
                                    varMin.set(i - 1, datavalues[i - 1]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (IOException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        // If parsing throws, nrvar keeps its previous value while rows already read stay in data.
        this.nrvar = nrvar;
    }

    /**
     * Treats every kept column as a variable and labels each row "Unknown". Keys start at 0 and
     * existing rows and bounds are not cleared first, so rows from an earlier load under the same
     * keys are overwritten.
     */
    public void importtestdata(String file,int nrSkippedCols) throws Exception {
        double[] datavalues;
        String dataclass;
        int nrvar = 0, linesize, linenr = 0;
        DataVect datavec = new DataVect();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s");
                linesize = parts.length;
                if (!line.isBlank() && !(parts[0].startsWith("*"))) {
                    if(nrSkippedCols > 0){
                        linesize -= nrSkippedCols;
                        String[] partsaux = new String[parts.length-nrSkippedCols];
                        for(int i = 0; i< partsaux.length; i++){
                            partsaux[i] = parts[i+nrSkippedCols];
                        }
                        parts = partsaux;
                    }
                    if (nrvar == 0) {
                        nrvar = linesize;
                        for (int k = 0; k < nrvar; k++) {
                            varMin.add(Double.POSITIVE_INFINITY);
                            varMax.add(Double.NEGATIVE_INFINITY);
                        }
                    } else if (nrvar != linesize && !parts[0].isEmpty()) { //when there is incoherence in the number of variable in each line of the file
                        throw IncoherentVariableNumberException;
                    }
                    datavalues = new double[nrvar];
                    for (int i = 0; i < linesize; i++) {
                        if (!parts[i].isEmpty()) {
                            if (i == linesize - 1) {
                                datavalues[i] = Double.valueOf(parts[i]);
                                dataclass = "Unknown";
                                datavec.setVect(dataclass, datavalues);
                                data.put(linenr, datavec.cloneVect());
                                linenr++;
                            } else {
                                datavalues[i] = Double.valueOf(parts[i]);
                            }
                        }
                        if (datavalues[i] > varMax.get(i)) {
                            varMax.set(i, datavalues[i]);
                        }
                        if (datavalues[i] < varMin.get(i)) {
                            varMin.set(i, datavalues[i]);
                        }
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (IOException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        this.nrvar = nrvar;
    }

    /**
     * Stores the given rows as class "Unknown" under keys 0..n-1. nrvar comes from the first row
     * and the bounds are not touched. An empty list makes data.get(0) throw
     * IndexOutOfBoundsException.
     */
    public void importTestData(ArrayList<double[]> data){
        this.nrvar = data.get(0).length;
        for(int i=0; i<data.size(); i++){
            this.data.put(i,new DataVect("Unknown",data.get(i)));
        }
    }

    /**
     * Replaces all content. labels and features must be non-null, the same length and not empty.
     * Every row must have the first row's width, a non-blank label and only finite values,
     * otherwise IllegalArgumentException is thrown. Each feature array is cloned before storing,
     * and the bounds are rebuilt from these rows alone.
     */
    public void importTrainingData(List<String> labels, List<double[]> features) {
        if (labels == null || features == null || features.isEmpty() || labels.size() != features.size()) {
            throw new IllegalArgumentException("Training labels and feature rows are required");
        }
        data.clear();
        outofbag.clear();
        varMin.clear();
        varMax.clear();
        nrvar = features.get(0).length;
        if (nrvar == 0) {
            throw new IllegalArgumentException("No training features");
        }
        for (int i = 0; i < nrvar; i++) {
            varMin.add(Double.POSITIVE_INFINITY);
            varMax.add(Double.NEGATIVE_INFINITY);
        }
        for (int row = 0; row < features.size(); row++) {
            double[] values = features.get(row).clone();
            if (values.length != nrvar || labels.get(row) == null || labels.get(row).isBlank()) {
                throw new IllegalArgumentException("Inconsistent training row");
            }
            for (int i = 0; i < nrvar; i++) {
                if (!Double.isFinite(values[i])) {
                    throw new IllegalArgumentException("Non-finite training feature");
                }
                varMin.set(i, Math.min(varMin.get(i), values[i]));
                varMax.set(i, Math.max(varMax.get(i), values[i]));
            }
            data.put(row, new DataVect(labels.get(row), values));
        }
    }

    /**
     * Draws n indices uniformly with replacement from 0..size-1 and returns them in draw order,
     * duplicates included. The out-of-bag set becomes every index never drawn. Example: size 4, n
     * 4 and draws 2,0,2,3 leave out-of-bag {1}. With no rows and n above 0, nextInt(0) throws
     * IllegalArgumentException.
     */
    public ArrayList<Integer> bootstrap(int n) {
        ThreadLocalRandom randgen = ThreadLocalRandom.current();
        int randn;
        ArrayList<Integer> dataElems = new ArrayList<Integer>();
        outofbag.clear();
        for (int i = 0; i < this.size(); i++) {
            outofbag.add(i);
        }
        for (int i = 0; i < n; i++) {
            randn = randgen.nextInt(data.size());
            dataElems.add(randn);
            outofbag.remove(randn);
        }
        return dataElems;
    }

    /**
     * Returns a new list, so callers may change it without touching the set. Order follows HashSet
     * iteration.
     */
    public ArrayList<Integer> getOutOfBagElems() {
        if (outofbag.isEmpty()) {
            System.out.println("OOB set is empty!");
        }
        return new ArrayList<Integer>(outofbag);
    }
    
    public int getOutOfBagSize(){
        return outofbag.size();
    }

    /**
     * Each row swaps its value of variable varpos with that of a uniformly chosen row, so the
     * column is scrambled across rows while classes and other variables stay in place.
     */
    public void permutateVariable(int varpos) {
        ThreadLocalRandom randgen = ThreadLocalRandom.current();
        int randn;
        double val;
        for (int i = 0; i < this.size(); i++) {
            randn = randgen.nextInt(data.size());
            val = get(i).variables[varpos];
            get(i).variables[varpos] = get(randn).variables[varpos];
            get(randn).variables[varpos] = val;
        }
    }

    /**
     * Writes one tab-separated line per row: key, class, then variables. Any existing file is
     * deleted first so the appending writer starts from empty. IO errors are logged, not thrown.
     */
    public void writeToFile(String newfile) {
        BufferedWriter writer = null;
        try {
            File file = new File(newfile);
            if(file.exists()){
                file.delete();
            }
            writer = new BufferedWriter(new FileWriter(newfile, true));
            for (int i = 0; i < data.size(); i++) {
                DataVect vector = data.get(i);
                writer.append(i + "\t" + vector.klasse);
                for (int j = 0; j < vector.variables.length; j++) {
                    writer.append("\t" + vector.variables[j]);
                }
                writer.append(System.getProperty("line.separator"));
            }
        } catch (IOException ex) {
            Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(DataSet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Returns the live list, so later imports or normalize calls show through it.
     */
    public ArrayList<Double> getVarMax(){
        return varMax;
    }
    
    public ArrayList<Double> getVarMin(){
        return varMin;
    }
    
    /**
     * Passes copies because normalize(min, max) clears the live lists before it reads the bounds.
     */
    @SuppressWarnings("unchecked")
    public void normalize(){
        normalize((ArrayList<Double>) varMin.clone(),(ArrayList<Double>) varMax.clone());
    }
    
    // rescales each variable to [0, 100] using the given bounds and recomputes the stored bounds
    public void normalize(ArrayList<Double> min,ArrayList<Double> max){
        // Bounds are rebuilt from the rescaled values. Normalizing with the data's own bounds
        // gives 0 and 100 for every variable whose values differ.
        varMin.clear();varMax.clear();
        for (int k = 0; k < nrvar; k++) {
            varMin.add(Double.POSITIVE_INFINITY);
            varMax.add(Double.NEGATIVE_INFINITY);
        }
        for(Map.Entry<Integer,DataVect> entry : data.entrySet()){
            double[] var = entry.getValue().variables;
            for(int i=0; i<(nrvar); i++){
                double range = max.get(i)-min.get(i);
                // Example: min 10, max 30 and value 25 give (25-10)/20*100 = 75. A constant
                // variable (range 0) maps to 0. Values outside the given bounds end up below 0 or
                // above 100.
                var[i] = range==0 ? 0 : (var[i]-min.get(i))/range*100;
                if (var[i] > varMax.get(i)) {
                    varMax.set(i, var[i]);
                }
                if (var[i] < varMin.get(i)) {
                    varMin.set(i, var[i]);
                }
            }
        }
    }

}
