package mbsq.spectrim.autoqualitycontrol;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.model.GlobalModel;

/**
 * Labelling assistant for mismatch labelling: it finds the voxels of the current case whose label in the labelling
 * file differs from the reference file, and labels them again, each shown with its reference label. The voxels are
 * handed to the handler, so the listener must be the LabellingHandler itself: a LabellingHandler subclass that
 * implements LabellingListener.
 */
public class MismatchLabellingAssistant extends ConsensusLabellingAssistant {
    
    /**
     * The data model.
     */
    GlobalModel model;
    
    /**
     * The parent frame used for positioning.
     */
    JFrame parent;
    
    /**
     * Creates the mismatch labelling assistant.
     * 
     * @param listener The labelling handler, implementing the listener.
     * @param startFolder The last known chosen labelling file, compared with the reference and saved to.
     * @param referenceFile The labelling file to compare with.
     * @param model The data model.
     * @param parent The parent frame used for positioning.
     */
    public MismatchLabellingAssistant(LabellingListener listener, File startFolder, File referenceFile, GlobalModel model,
            JFrame parent) {
        
        super(listener, startFolder, referenceFile, model, Collections.emptyList());
        this.model = model;
        this.parent = parent;
        setTitle(I18n.literal("SpectrIm - Mismatch Labelling Assistant"));
        
    }
    
    /**
     * Compares the labelling file with the reference and hands the voxels whose labels differ to the handler, which
     * asks the first one. Without any, the user is told and the labelling finishes.
     */
    @Override
    public void initialization() {
        
        super.initialization();
        setLocationRelTo(parent);
        
        TreeSet<String> mismatches = new TreeSet<>();
        for (Map.Entry<String, String> label : readLabels(activeFile.isEmpty() ? null : new File(activeFile), currentID).entrySet())
            if (referenceLabels.containsKey(label.getKey()) && !referenceLabels.get(label.getKey()).equals(label.getValue()))
                mismatches.add(label.getKey());
        
        if (mismatches.isEmpty()) {
            JOptionPane.showMessageDialog(parent, I18n.literal("No labels differ from the reference."));
            listener.finish();
            dispose();
            return;
        }
        
        features.putAll(getFeatures(model, mismatches));
        setLabelsSize(mismatches.size());
        ((LabellingHandler) listener).setUnlabelledVoxels(mismatches);
        
    }
    
}
