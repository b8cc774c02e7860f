package mbsq.spectrim.decisionforest.multithreading;

import mbsq.spectrim.decisionforest.results.ResultSet;

/**
 * Receives the results of a forest test once every tree has been tested.
 */
public interface ResultsListener {

    void resultsReady(ResultSet results);
}
