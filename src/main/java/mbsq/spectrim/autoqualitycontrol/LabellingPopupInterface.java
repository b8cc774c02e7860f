package mbsq.spectrim.autoqualitycontrol;

import java.awt.Component;

/**
 * A labelling assistant, as driven by the LabellingHandler.
 */
public interface LabellingPopupInterface {
    
    /**
     * Prepares the assistant once it has been created.
     */
    void initialization();
    
    /**
     * Asks the user for the label of the given voxel.
     * 
     * @param coord The voxel coordinate in x_y_z format.
     */
    void askLabel(String coord);
    
    /**
     * Places the assistant relative to the given component.
     * 
     * @param comp The component used for positioning.
     */
    void setLocationRelTo(Component comp);
    
    /**
     * Closes the assistant.
     */
    void dispose();
    
}
