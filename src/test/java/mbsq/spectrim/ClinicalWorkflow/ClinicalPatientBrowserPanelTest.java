package mbsq.spectrim.ClinicalWorkflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClinicalPatientBrowserPanelTest {

    @TempDir
    Path root;

    @Test
    void aPreloadedCatalogueIsListedWithoutReadingTheTreeAgainAndOnlyOnce() throws Exception {
        Files.createDirectories(root.resolve("DOE_JANE-19700101/20240105-101010/3-SVS_PRESS"));
        ClinicalPatientBrowserPanel.preloadOrganizedDirectory(root.toFile());
        Files.createDirectories(root.resolve("ROE_RICHARD-19650203/20231120-083000/2-CSI_SE"));

        assertEquals(List.of("DOE_JANE-19700101"), patients(new ClinicalPatientBrowserPanel(root.toFile())));
        // A later panel reads the tree as it is now.
        assertEquals(List.of("DOE_JANE-19700101", "ROE_RICHARD-19650203"),
                patients(new ClinicalPatientBrowserPanel(root.toFile())));
    }

    private static List<String> patients(ClinicalPatientBrowserPanel panel) {
        JScrollPane scroll = (JScrollPane) panel.getComponent(1);
        TreeModel model = ((JTree) scroll.getViewport().getView()).getModel();
        List<String> patients = new ArrayList<>();
        for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
            patients.add(model.getChild(model.getRoot(), i).toString());
        }
        return patients;
    }
}
