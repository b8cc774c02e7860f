package mbsq.spectrim.autoqualitycontrol;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.model.GlobalModel;

/**
 * Labelling assistant for consensus labelling: the selected voxels are labelled again, each shown with the label that
 * a reference labelling file gives it. The new labels are saved like individual labels, so they are the newest.
 */
public class ConsensusLabellingAssistant extends PopupLabelling {
    
    /**
     * The reference labels of the current case, by voxel coordinate.
     */
    HashMap<String, String> referenceLabels;
    
    /**
     * Shows the reference label of the voxel being asked.
     */
    private final JLabel jLabelReference = new JLabel(" ");
    
    /**
     * Creates the consensus labelling assistant for the voxels selected in the model.
     * 
     * @param listener The action listener to react to the labelling actions.
     * @param startFolder The last known chosen labelling file, where the labels are saved.
     * @param referenceFile The labelling file whose labels are shown for reference.
     * @param model The data model.
     */
    public ConsensusLabellingAssistant(LabellingListener listener, File startFolder, File referenceFile, GlobalModel model) {
        this(listener, startFolder, referenceFile, model, model.getSelectedVoxels());
    }
    
    ConsensusLabellingAssistant(LabellingListener listener, File startFolder, File referenceFile, GlobalModel model,
            Collection<String> voxels) {
        
        super(listener, getFeatures(model, voxels), LabellingHandler.getCaseIdentifier(model), voxels.size(), startFolder);
        this.referenceLabels = readLabels(referenceFile, currentID);
        setTitle(I18n.literal("SpectrIm - Consensus Labelling Assistant"));
        
        // The generated form stays as it is, below the reference label.
        JPanel content = new JPanel(new BorderLayout());
        jLabelReference.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 12));
        content.add(jLabelReference, BorderLayout.NORTH);
        content.add(getContentPane(), BorderLayout.CENTER);
        setContentPane(content);
        pack();
    }
    
    @Override
    public void askLabel(String coord) {
        
        String label = referenceLabels.get(coord);
        jLabelReference.setText(I18n.literal("Reference label:") + " " + (label == null ? "-" : label));
        super.askLabel(coord);
        
    }
    
    /**
     * The spectral quality features of the given voxels, by coordinate.
     */
    static HashMap<String, ArrayList<Double>> getFeatures(GlobalModel model, Collection<String> voxels) {
        HashMap<String, ArrayList<Double>> features = new HashMap<>();
        for (String voxel : voxels)
            features.put(voxel, model.getSpectra().getSpectralQualityFeatures(voxel));
        return features;
    }
    
    /**
     * Reads the labels one case has in a labelling file, by voxel coordinate. Rows are
     * start\end\caseID\coord, a tab, the label and the features; a later row of a voxel replaces an earlier one.
     * Blank lines and lines starting with '*' are skipped. A missing file gives no labels.
     */
    static HashMap<String, String> readLabels(File file, String caseID) {
        HashMap<String, String> labels = new HashMap<>();
        if (file == null || !file.isFile())
            return labels;
        String prefix = caseID + "\\";
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.isBlank() || line.startsWith("*"))
                    continue;
                String[] columns = line.split("\t", 3);
                String[] id = columns[0].split("\\\\", 3);
                if (columns.length > 1 && id.length == 3 && id[2].startsWith(prefix))
                    labels.put(id[2].substring(prefix.length()), columns[1]);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return labels;
    }
    
}
