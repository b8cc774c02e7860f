package mbsq.spectrim.decisionforest.multithreading;

import mbsq.spectrim.decisionforest.structure.Forest;

/**
 * Told by a forest trained with Forest.train when its last tree is done.
 */
public interface ForestTrainingControler {

    void testAndSaveForest(Forest forest);

    void trainNextForest();
}
