package mbsq.spectrim.main;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import mbsq.spectrim.ClinicalWorkflow.ClinicalPatientBrowserPanel;
import mbsq.spectrim.settings.GlobalSettings;

/**
 * Main window of SpectrIm-QMRS. It shows the view of the saved viewer mode: CLINICAL shows the
 * clinical patient browser on the configured patient database root; any other mode shows the view
 * of the MRUI viewer.
 */
public class ClinicalViewer extends JFrame {

    private final MruiViewerInterface m_mruiViewer;

    public ClinicalViewer(MruiViewerInterface mruiViewer) {
        m_mruiViewer = mruiViewer;
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setSize(1280, 800);
        setLocationRelativeTo(null);
    }

    public void showSavedViewerMode() {
        GlobalSettings settings = GlobalSettings.getInstance();
        if ("CLINICAL".equalsIgnoreCase(settings.getViewerMode())) {
            String root = settings.getClinicalPatientDatabaseRoot();
            setContentPane(new ClinicalPatientBrowserPanel(root == null || root.isBlank() ? null : new File(root)));
        } else {
            setContentPane(m_mruiViewer.getViewerComponent());
        }
        revalidate();
        repaint();
    }
}
