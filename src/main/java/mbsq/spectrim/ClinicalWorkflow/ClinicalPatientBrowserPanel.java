/*
 * Shows the patient, study and series folders under one directory as a Swing tree, with the
 * directory path or a notice above it. readCatalogue walks three levels of subdirectories, each
 * level sorted, and builds the tree nodes. preloadOrganizedDirectory can build that tree ahead of
 * time and keep it in a static map keyed by absolute path. The constructor takes a stored tree out
 * of that map, and reads the disk only when none is stored. Access to the map is synchronized, so
 * a preload on another thread cannot clash with a panel being built; a null directory gives an
 * empty tree.
 */
package mbsq.spectrim.ClinicalWorkflow;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Lists the patients, studies and series of an organised patient directory, the tree written by
 * DicomFileSystemAlterationListener:
 * <root>/<Name>-<BirthDate>/<StudyDate>-<StudyTime>/<SeriesNumber>-<Description>/NNNN.dcm.
 */
public class ClinicalPatientBrowserPanel extends JPanel {

    /** Catalogues read ahead by preloadOrganizedDirectory, by directory; each is used once. */
    private static final Map<File, DefaultMutableTreeNode> s_preloadedCatalogues = new HashMap<>();

    private final JTree m_patientTree;

    public ClinicalPatientBrowserPanel(File organizedDirectory) {
        super(new BorderLayout());
        DefaultMutableTreeNode catalogue;
        if (organizedDirectory == null) {
            catalogue = new DefaultMutableTreeNode();
        } else {
            synchronized (s_preloadedCatalogues) {
                // Removing rather than getting means a second panel on the same directory reads
                // the disk again. Absolute keys let relative and absolute forms of one path match.
                catalogue = s_preloadedCatalogues.remove(organizedDirectory.getAbsoluteFile());
            }
            if (catalogue == null) {
                catalogue = readCatalogue(organizedDirectory);
            }
        }
        m_patientTree = new JTree(catalogue);
        // The root only carries the directory name, so patients show as top-level rows with
        // handles.
        m_patientTree.setRootVisible(false);
        m_patientTree.setShowsRootHandles(true);
        add(new JLabel(organizedDirectory == null ? "No patient database directory configured"
                : "Patient database: " + organizedDirectory.getAbsolutePath()), BorderLayout.NORTH);
        add(new JScrollPane(m_patientTree), BorderLayout.CENTER);
    }

    /** Reads the catalogue of the directory now, so that a panel on it later does not read the tree again. */
    public static void preloadOrganizedDirectory(File organizedDirectory) {
        DefaultMutableTreeNode catalogue = readCatalogue(organizedDirectory);
        synchronized (s_preloadedCatalogues) {
            // A later preload of the same directory replaces an unused earlier one.
            s_preloadedCatalogues.put(organizedDirectory.getAbsoluteFile(), catalogue);
        }
    }

    /** Patients, their studies and their series, each level sorted by folder name. */
    private static DefaultMutableTreeNode readCatalogue(File organizedDirectory) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(organizedDirectory.getName());
        for (File patient : subdirectories(organizedDirectory)) {
            DefaultMutableTreeNode patientNode = new DefaultMutableTreeNode(patient.getName());
            for (File study : subdirectories(patient)) {
                DefaultMutableTreeNode studyNode = new DefaultMutableTreeNode(study.getName());
                for (File series : subdirectories(study)) {
                    studyNode.add(new DefaultMutableTreeNode(series.getName()));
                }
                patientNode.add(studyNode);
            }
            root.add(patientNode);
        }
        return root;
    }

    private static File[] subdirectories(File directory) {
        // listFiles returns null when the directory is missing or unreadable. This turns that into
        // an empty level rather than an exception.
        File[] subdirectories = directory.listFiles(File::isDirectory);
        if (subdirectories == null) {
            return new File[0];
        }
        // File ordering compares path names, so folders appear in name order instead of the file
        // system's listing order.
        Arrays.sort(subdirectories);
        return subdirectories;
    }
}
