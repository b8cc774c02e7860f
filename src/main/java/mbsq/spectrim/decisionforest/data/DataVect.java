package mbsq.spectrim.decisionforest.data;

import java.io.Serializable;

/**
 * One row of a DataSet: its class and its variables.
 */
public class DataVect implements Serializable {

    public String klasse;
    public double[] variables;

    public DataVect() {}

    public DataVect(String klasse, double[] variables) {
        setVect(klasse, variables);
    }

    public void setVect(String klasse, double[] variables) {
        this.klasse = klasse;
        this.variables = variables;
    }

    /**
     * Deep copy: the variables array is copied too.
     */
    public DataVect cloneVect() {
        return new DataVect(klasse, variables == null ? null : variables.clone());
    }
}
