package mbsq.spectrim.autoqualitycontrol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;

import mbsq.spectrim.model.GlobalModel;

/**
 * Handler that references a single instance of common tasks in the labelling process for the various labelling modes.
 */
public class LabellingHandler {
    
    private GlobalModel model = null;
    
    /**
     * The map containing the voxels to be processed.
     */
    private TreeMap<Integer,String> unlabelledVoxels;
    
    /**
     * The current interface for voxel labelling.
     */
    private LabellingPopupInterface labellingFrame;
    
    /**
     * Constructor.
     * 
     * @param model The data model.
     */
    public LabellingHandler(GlobalModel model) {
        
        this.model = model;
        
    }
    
    /**
     * Launch a labelling process for the selected voxels. The mode determines what labelling interface will be used.
     * 
     * @param listener The action listener that reacts to the labelling actions.
     * @param startFolder The folder where the labelling files can be found initially.
     * @param referenceFile Reference file for consensus or mismatch labelling.
     * @param mode 0 for individual voxel labelling, 1 for mismatch labelling, 2 for consensus labelling.
     * @param parent The parent frame used for positioning, and passed on to the mismatch labelling assistant.
     */
    public void labelSpectra(LabellingListener listener, File startFolder, File referenceFile, int mode, JFrame parent) {
        
        // TODO: make this less object-creation promiscuous.

        // Get the spectral quality features for the currently selected voxels.
        HashMap<String, ArrayList<Double>> features = new HashMap<>();
        
        // Index the selected voxel coordinates in a tree map.
        this.unlabelledVoxels = getVoxelIndex(model.getSelectedVoxels());
        
        // A coordinate to be set.
        String coord = null;
        
        // If the mode is not specifying a single-step mismatch version, instantiate the coordinates in the current
        // selection.
        if (mode != 1) {
            
            // Only mode 0 collects feature vectors, one per selected coordinate; mode 2 goes on
            // with an empty map. The selection must be non-empty here, since firstEntry() on an
            // empty map returns null.
            for (String coordIter : this.unlabelledVoxels.values())
                if (mode == 0) {
                    
                    features.put(coordIter, model.getSpectra().getSpectralQualityFeatures(coordIter));
                }
            
            // Set the initial voxel to the top of the TreeMap.
            coord = this.unlabelledVoxels.firstEntry().getValue();

            // Split the coordinate.
            String[] coords = coord.split("_");


            // Send the selected voxel to the model.
            model.selectVoxel(Integer.valueOf(coords[0]), Integer.valueOf(coords[1]), Integer.valueOf(coords[2]), 0);

            // Disable mouse selection within the image viewer.
            model.getImageViewer().setMouseSelectionActive(false);
        }
        
        // Dispose of the labelling frame if it exists.
        if (this.labellingFrame != null) labellingFrame.dispose();
        
        // Initialize the typical labelling assistant. 
        if (mode == 0) {
            
            // The total is read before the first voxel is removed below, so it counts every
            // selected voxel, including the one asked first.
            this.labellingFrame = new PopupLabelling(listener, features, getCaseIdentifier(model), this.unlabelledVoxels.size(), startFolder);
            this.labellingFrame.initialization();
            
        }
        
        // Alternatively initialize the consensus labelling assistant.
        else if (mode == 2) {

            this.labellingFrame = new ConsensusLabellingAssistant(listener, startFolder, referenceFile, model);
            this.labellingFrame.initialization();
            
        }
        
        // Alternatively initialize the mismatch labelling assistant.
        else if (mode == 1) {

            this.labellingFrame = new MismatchLabellingAssistant(listener, startFolder, referenceFile, model, parent);
            this.labellingFrame.initialization();

        }
        
        // Mode 1 skips this block, so coord stays null and no voxel is asked here. The first voxel
        // is asked before it is removed from the map, so the map only ever holds voxels not yet
        // shown.
        if (mode != 1) {
            // Set the labelling values to the first voxel within the selection.
            this.labellingFrame.askLabel(coord);

            // Remove the top label from the TreeMap
            this.unlabelledVoxels.remove(this.unlabelledVoxels.firstKey());

            // Put the labelling frame relative to the parent frame for clean reference and display.
            this.labellingFrame.setLocationRelTo(parent);
            
        }
        
    }
    
    /**
     * Navigate one label down the tree map.
     */
    public void nextLabel() {

        // Set the voxel to the first one within the TreeMap.
        String coord = this.unlabelledVoxels.firstEntry().getValue();

        // Split the coordinate to x, y & z values.
        String[] coords = coord.split("_");

        // Select the voxel within the data model.
        model.selectVoxel(Integer.valueOf(coords[0]), Integer.valueOf(coords[1]), Integer.valueOf(coords[2]), 0);

        // Set the labelling values to the first voxel within the selection.
        this.labellingFrame.askLabel(coord);

        // Remove the top label from the TreeMap.
        this.unlabelledVoxels.remove(this.unlabelledVoxels.firstKey());
        
    }
    
    /**
     * Generates a case identifier based on the current model.
     * @return PatientName\StudyDate\SeriesNumber-SeriesDescription
     */
    public static String getCaseIdentifier(GlobalModel model) {
        // Fields are joined by backslashes. PopupLabelling appends a further backslash and the
        // voxel coordinate to form each output key.
        return model.getPatientName() + "\\" + model.getStudyDate() + "\\" + model.getSeriesNumber() + "-" + model.getSeriesDescription();
    }
    
    /**
     * Finish the labelling process.
     */
    public void finish() {
        
        // Clear the data map.
        this.unlabelledVoxels.clear();
        
        // Re-enable mouse selection within the image viewer.
        model.getImageViewer().setMouseSelectionActive(true);
        
    } 
    
    /**
     * Keys sort voxels by x, then y, then z: "3_12_5" maps to 3*10000 + 12*100 + 5 = 31205. This
     * order and uniqueness hold only while y and z stay within 0 to 99. If two coordinates give
     * the same key, only the last one put is kept.
     */
    private TreeMap<Integer,String> getVoxelIndex(ArrayList<String> vxls) {
        TreeMap<Integer,String> indexedVoxels = new TreeMap<>();

        for (String v : vxls) {
            // Coordinates must be three integers joined by underscores; anything else throws
            // NumberFormatException.
            String[] c = v.split("_");
            indexedVoxels.put(Integer.parseInt(c[0]) * 10000 + Integer.parseInt(c[1]) * 100 + Integer.parseInt(c[2]), v);
        }
        
        return indexedVoxels;
    }

    /**
     *  Change the spectra to label for the current labelling assistant.
     * @param set The TreeSet containing the coordinates in x_y_z format.
     */
    public void setUnlabelledVoxels(TreeSet<String> set) {
        
        // Clear the map.
        this.unlabelledVoxels.clear();
        
        // The set is copied into a new index, so the caller's set is left as it was. The set must
        // be non-empty and a labelling frame must already exist, since both are used below.
        this.unlabelledVoxels = getVoxelIndex(new ArrayList<String>(set));
        
        // Disable mouse selection within the image viewer.
        model.getImageViewer().setMouseSelectionActive(false);
        
        // Set the initial voxel to the top of the TreeMap.
        String coord = this.unlabelledVoxels.firstEntry().getValue();
        
        // Split the coordinate.
        String[] coords = coord.split("_");

        // Send the selected voxel to the model.
        model.selectVoxel(Integer.valueOf(coords[0]), Integer.valueOf(coords[1]), Integer.valueOf(coords[2]), 0);
        
        // Set the labelling values to the first voxel within the selection.
        this.labellingFrame.askLabel(coord);
        
        // Remove the top label from the TreeMap.
        this.unlabelledVoxels.remove(this.unlabelledVoxels.firstKey());
    }

}
