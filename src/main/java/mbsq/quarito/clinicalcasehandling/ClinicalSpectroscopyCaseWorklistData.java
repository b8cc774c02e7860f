package mbsq.quarito.clinicalcasehandling;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The worklist of clinical spectroscopy cases: collects the path of each spectroscopy file the
 * DICOM listener reports (event id 0, the source being the stored file's path).
 */
public class ClinicalSpectroscopyCaseWorklistData implements ActionListener {

    public static ClinicalSpectroscopyCaseWorklistData getInstance() {
        return s_instance;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getID() == 0 && e.getSource() instanceof String) {
            synchronized (m_spectroscopyFiles) {
                m_spectroscopyFiles.add((String) e.getSource());
            }
        }
    }

    private final List<String> m_spectroscopyFiles = new ArrayList<>();
    private static final ClinicalSpectroscopyCaseWorklistData s_instance = new ClinicalSpectroscopyCaseWorklistData();
}
