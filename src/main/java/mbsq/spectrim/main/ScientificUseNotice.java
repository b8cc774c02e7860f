package mbsq.spectrim.main;

import javax.swing.JOptionPane;

/**
 * Modal notice shown at every start: SpectrIm-QMRS is for scientific use only.
 */
final class ScientificUseNotice {

    static final String ACCEPT = "Accept";
    static final String DECLINE = "Decline";

    private ScientificUseNotice() {
    }

    /**
     * @return true when the user accepts; false when the user declines or closes the notice
     */
    static boolean requestAcceptance() {
        Object[] options = { ACCEPT, DECLINE };
        int choice = JOptionPane.showOptionDialog(
                null,
                "SpectrIm-QMRS is intended for scientific use only.\n"
                + "It is not a medical device and must not be used for diagnosis or treatment.\n\n"
                + "Do you accept these terms?",
                "SpectrIm-QMRS - scientific use",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                DECLINE);
        return choice == 0;
    }
}
