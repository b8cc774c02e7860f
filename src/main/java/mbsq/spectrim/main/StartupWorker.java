/*
 * Performs the second startup stage. doInBackground creates two singletons off the event thread,
 * then done() builds, maximizes and shows the ClinicalViewer or reports the failure in a dialog.
 * The splash closes in every case, and the viewer is passed through a one-element array so the
 * finally-block callback can reach it.
 */
package mbsq.spectrim.main;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import mbsq.quarito.tdfdfit.TDFDFittingDefaults;
import mbsq.spectrim.i18n.I18n;

class StartupWorker extends SwingWorker<Void, Void> {

    final SpectrImStartupSplash splash;

    StartupWorker(final SpectrImStartupSplash splash) {
        this.splash = splash;
    }

    @Override
    protected Void doInBackground() {
        // The returned instances are discarded; these calls only force initialization off the
        // event thread.
        SpectrImClinicalQMRSBoot.getInstance();
        TDFDFittingDefaults.getInstance();
        return null;
    }

    @Override
    protected void done() {
        // An array is used because the lambda needs an effectively final variable; the slot stays
        // null unless the viewer was fully set up.
        final ClinicalViewer[] viewerHolder = new ClinicalViewer[1];
        try {
            get();
            splash.setStatus(I18n.text("main.startup.initializingViewer"));

            ClinicalViewer cv = new ClinicalViewer(new MruiViewerInterface());
            cv.setTitle("spectrIm-QMRS 3.0.4 alpha international");

            cv.setExtendedState(cv.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            cv.setVisible(true);
            cv.showSavedViewerMode();
            viewerHolder[0] = cv;

        } catch (Exception ex) {
            Logger.getLogger(ClinicalViewer.class.getName()).log(Level.SEVERE, null, ex);
            javax.swing.JOptionPane.showMessageDialog(
                    null,
                    "Could not initialize SpectrIm-QMRS:\n" + ex.getMessage(),
                    "SpectrIm-QMRS startup",
                    javax.swing.JOptionPane.ERROR_MESSAGE
            );
            // The finally block still runs after this return, and since viewerHolder stays null
            // only the splash is closed.
            return;

        } finally {
            // The splash is closed in every case; the viewer is shown only if it was created.
            splash.closeThen(() -> {
                if (viewerHolder[0] != null) {
                    viewerHolder[0].setVisible(true);
                    viewerHolder[0].toFront();
                    viewerHolder[0].requestFocus();
                }
            });

        }
    }
}
