/*
 * Runs the first startup stage and stops at once if the scientific-use notice is not accepted. It
 * then applies the saved display language, shows the splash and, in clinical mode, preloads the
 * configured patient directory before the splash hands over. Heavy initialization is left to a
 * StartupWorker that a 100 ms one-shot timer launches.
 */
package mbsq.spectrim.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;

import mbsq.spectrim.ClinicalWorkflow.ClinicalPatientBrowserPanel;
import mbsq.spectrim.i18n.DisplayLanguageMenu;
import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.settings.GlobalSettings;

class StartupLauncher implements Runnable {

    @Override
    public void run() {

        // Returning here ends startup entirely: no splash is shown and no worker is started.
        if (!ScientificUseNotice.requestAcceptance()) {
            return;
        }

        GlobalSettings startupSettings = GlobalSettings.getInstance();

        DisplayLanguageMenu.applySavedLanguage();

        SpectrImStartupSplash splash = SpectrImStartupSplash.showSplash();
        if ("CLINICAL".equalsIgnoreCase(startupSettings.getViewerMode())) {
            String configuredRoot = startupSettings.getClinicalPatientDatabaseRoot();
            // A null or blank root gives null, and a path that is not an existing directory also
            // skips the preload.
            File configuredDirectory = configuredRoot == null || configuredRoot.isBlank() ? null : new File(configuredRoot);
            if (configuredDirectory != null && configuredDirectory.isDirectory()) {
                splash.setStatus(I18n.text("main.startup.readingCatalogue"));
                ClinicalPatientBrowserPanel.preloadOrganizedDirectory(configuredDirectory);
            }
        }

        // Short one-shot delay so the splash is painted before the heavy initialization starts.
        Timer startupTimer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new StartupWorker(splash).execute();
            }
        });
        // Without this the timer would fire every 100 ms and launch a new worker each time.
        startupTimer.setRepeats(false);
        startupTimer.start();
    }
}
