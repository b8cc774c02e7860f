/*
 * Checks that DisplayLanguageMenu relocalizes a label bound with SwingFormI18n.bindText, that the
 * chosen language is saved so applySavedLanguage restores it, and that choosing English brings the
 * English text back. All Swing work and every read of label text happen on the event thread.
 */
package mbsq.spectrim.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DisplayLanguageMenuTest {
    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        // Resetting the locale to English after each test keeps the chosen language from leaking
        // into other tests.
        SwingUtilities.invokeAndWait(() -> {
            frame.dispose();
            I18n.setLocale(Locale.ENGLISH);
        });
    }

    @Test
    void choosingHindiRelocalizesABoundLabelAndEnglishBringsItBack() throws Exception {
        JLabel[] label = new JLabel[1];
        DisplayLanguageMenu[] menu = new DisplayLanguageMenu[1];
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            menu[0] = new DisplayLanguageMenu(frame);
            JMenuBar bar = new JMenuBar();
            bar.add(menu[0]);
            frame.setJMenuBar(bar);
            // The bound label takes its text from the key qc.signal.patientName in the current
            // locale.
            label[0] = SwingFormI18n.bindText(new JLabel(), "qc.signal.patientName");
            frame.add(label[0]);
            frame.pack();
            frame.setVisible(true);
        });
        // item throws an AssertionError if the menu has no item with that text.
        SwingUtilities.invokeAndWait(() -> item(menu[0], "हिन्दी").doClick());
        SwingUtilities.invokeAndWait(() -> assertEquals("रोगी का नाम", label[0].getText()));

        // The choice is saved and restored at the next start.
        SwingUtilities.invokeAndWait(() -> {
            // Setting English first means that reading "hi" afterwards can only come from the
            // saved choice.
            I18n.setLocale(Locale.ENGLISH);
            DisplayLanguageMenu.applySavedLanguage();
        });
        assertEquals("hi", I18n.getLocale().getLanguage());

        // Choosing English must relocalize the same bound label again.
        SwingUtilities.invokeAndWait(() -> item(menu[0], "English").doClick());
        SwingUtilities.invokeAndWait(() -> assertEquals("Patient name", label[0].getText()));
    }

    private static JMenuItem item(DisplayLanguageMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (text.equals(menu.getItem(i).getText())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }
}
