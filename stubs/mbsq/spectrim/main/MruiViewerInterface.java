package mbsq.spectrim.main;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * STAND-IN for the MRUI host viewer. SpectrIm-QMRS runs as a plugin of an MRUI host program, which
 * gives the viewer its spectroscopy view; that host program can't be had here. This plain stand-in
 * gives ClinicalViewer a view that says so, so that the program starts in every viewer mode.
 */
public class MruiViewerInterface {

    /** The host's viewer view, shown by ClinicalViewer in every viewer mode other than CLINICAL. */
    public JComponent getViewerComponent() {
        JPanel view = new JPanel(new BorderLayout());
        view.add(new JLabel("MRUI viewer: no MRUI host program is available in this standalone start.", JLabel.CENTER),
                BorderLayout.CENTER);
        return view;
    }
}
