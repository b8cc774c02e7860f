/*
 * Runs the real application entry point against a temporary home directory. The saved settings
 * there select CLINICAL mode on a small patient tree. A global AWT listener records each opened
 * window in opening order. The notice dialog is answered by clicking the button whose text matches
 * the answer. Accepting must open the splash first and then the viewer listing the tree, while
 * declining must open neither.
 */
package mbsq.spectrim.main;

import static mbsq.ui.SwingTestSupport.all;
import static mbsq.ui.SwingTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.ClinicalWorkflow.ClinicalPatientBrowserPanel;

class StartupTest {

    @TempDir
    static Path home;
    /**
     * Holds user.home from before the redirection, so it can be restored after all tests.
     */
    private static String savedHome;

    /**
     * The list is filled on the event thread and read from the test thread, so it is synchronized
     * and read through toArray snapshots.
     */
    private final List<Window> opened = Collections.synchronizedList(new ArrayList<>());
    private final AWTEventListener openedRecorder = event -> {
        if (event.getID() == WindowEvent.WINDOW_OPENED) {
            opened.add(((WindowEvent) event).getWindow());
        }
    };

    /** The saved settings: CLINICAL mode on a made-up organised patient directory. */
    @BeforeAll
    static void savedSettings() throws Exception {
        Path root = home.resolve("patients");
        // Two patients, one with two series in a single study; each series holds an empty
        // 0001.dcm.
        for (String series : new String[] {
                "DOE_JANE-19700101/20240105-101010/3-SVS_PRESS",
                "DOE_JANE-19700101/20240105-101010/5-T1_MPRAGE",
                "ROE_RICHARD-19650203/20231120-083000/2-CSI_SE" }) {
            Files.createDirectories(root.resolve(series));
            Files.writeString(root.resolve(series).resolve("0001.dcm"), "");
        }
        // Backslashes are escape characters in the properties format, so the root path is written
        // with forward slashes.
        Files.writeString(home.resolve(".spectrim-qmrs.properties"),
                "viewerMode=CLINICAL\nclinicalPatientDatabaseRoot=" + root.toString().replace("\\", "/") + "\n");
        // The settings file is written first, and user.home is then pointed at the temporary home
        // that holds it.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    @BeforeEach
    void recordOpenedWindows() {
        Toolkit.getDefaultToolkit().addAWTEventListener(openedRecorder, AWTEvent.WINDOW_EVENT_MASK);
    }

    @AfterEach
    void closeWindows() throws Exception {
        Toolkit.getDefaultToolkit().removeAWTEventListener(openedRecorder);
        // Disposes every window, hidden ones included, on the event thread so the next test starts
        // with no windows.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void acceptedStartShowsTheSplashThenTheViewerListingTheSavedClinicalDirectory() throws Exception {
        SpectrImQMRS.main(new String[0]);
        answerNotice(ScientificUseNotice.ACCEPT);

        // The lookup returns null until a showing ClinicalViewer has been recorded; await is given
        // it to wait for that viewer.
        ClinicalViewer viewer = await(() -> {
            for (Window window : opened.toArray(new Window[0])) {
                if (window instanceof ClinicalViewer && window.isShowing()) {
                    return (ClinicalViewer) window;
                }
            }
            return null;
        });
        List<String> listed = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("spectrIm-QMRS 3.0.4 alpha international", viewer.getTitle());
            // The viewer's content pane is cast to the browser panel, and its first JTree holds
            // the patient tree.
            ClinicalPatientBrowserPanel browser = (ClinicalPatientBrowserPanel) viewer.getContentPane();
            TreeModel model = all(browser, JTree.class).get(0).getModel();
            collect(model, model.getRoot(), listed);
        });
        assertEquals(List.of("DOE_JANE-19700101", "20240105-101010", "3-SVS_PRESS", "5-T1_MPRAGE",
                "ROE_RICHARD-19650203", "20231120-083000", "2-CSI_SE"), listed);

        // The splash was shown before the viewer and is closed now.
        Window splash = opened.stream().filter(w -> w instanceof SpectrImStartupSplash).findFirst().orElseThrow();
        // Recorded order is WINDOW_OPENED order, so a lower index means the window opened earlier.
        assertTrue(opened.indexOf(splash) < opened.indexOf(viewer));
        // Waits until the splash is no longer displayable, that is, until it has been disposed.
        await(() -> splash.isDisplayable() ? null : splash);
    }

    @Test
    void declinedNoticeShowsNoSplashAndNoViewer() throws Exception {
        SpectrImQMRS.main(new String[0]);
        answerNotice(ScientificUseNotice.DECLINE);
        // The launcher returned on the event thread before this runs.
        SwingUtilities.invokeAndWait(() -> { });
        // The sleep gives any late window time to open before the check.
        Thread.sleep(300);

        assertFalse(opened.stream().anyMatch(w -> w instanceof SpectrImStartupSplash || w instanceof ClinicalViewer),
                opened.toString());
    }

    private void answerNotice(String answer) throws Exception {
        JDialog notice = await(() -> {
            for (Window window : opened.toArray(new Window[0])) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            // Every button whose text equals the answer is clicked on the event thread.
            for (AbstractButton button : all(notice, AbstractButton.class)) {
                if (answer.equals(button.getText())) {
                    button.doClick();
                }
            }
        });
        // Waits for the notice to close before the test goes on.
        await(() -> notice.isShowing() ? null : notice);
    }

    /**
     * Appends node names depth-first, each parent before its children, which gives the patient,
     * study, series order expected above.
     */
    private static void collect(TreeModel model, Object node, List<String> names) {
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object child = model.getChild(node, i);
            names.add(child.toString());
            collect(model, child, names);
        }
    }
}
