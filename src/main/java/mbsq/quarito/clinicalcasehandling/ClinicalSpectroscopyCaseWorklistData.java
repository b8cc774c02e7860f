package mbsq.quarito.clinicalcasehandling;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The worklist of clinical spectroscopy cases, told of each spectroscopy file the DICOM listener
 * reports (event id 0, the source being the stored file's path). No worklist window is part of
 * this program, so nothing is kept.
 */
public class ClinicalSpectroscopyCaseWorklistData implements ActionListener {

    public static ClinicalSpectroscopyCaseWorklistData getInstance() {
        return s_instance;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    private static final ClinicalSpectroscopyCaseWorklistData s_instance = new ClinicalSpectroscopyCaseWorklistData();
}
