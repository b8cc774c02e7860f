package mbsq.spectrim.autoqualitycontrol;

import java.io.File;

/**
 * Reacts to the labelling actions of a labelling assistant. The owner of a LabellingHandler implements it and
 * forwards nextLabel and finish to the handler; a LabellingHandler subclass implementing it inherits both.
 */
public interface LabellingListener {
    
    /**
     * A label has been given and more voxels are waiting: ask the next one.
     */
    void nextLabel();
    
    /**
     * The labelling has ended, saved or abandoned.
     */
    void finish();
    
    /**
     * Remembers the labelling file the user has chosen, to be offered again for the next labelling.
     * 
     * @param file The chosen labelling file.
     */
    void saveFileLocation(File file);
    
}
