package mbsq.spectrim.main;

import javax.swing.SwingUtilities;

/**
 * Starts SpectrIm-QMRS: runs the startup launcher on the event thread.
 */
public class SpectrImQMRS {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new StartupLauncher());
    }
}
