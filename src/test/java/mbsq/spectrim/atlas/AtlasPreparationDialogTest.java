/*
 * Drives AtlasPreparationDialog on the Swing event thread. Each GUI test writes an examination
 * folder with AtlasExamination.write, opens the dialog and polls with waitFor until background
 * work enables a button, then reads the dialog's private combo boxes by reflection. The first test
 * clicks Register and checks the review frame's panels and the files under AtlasResults. The
 * second checks that two SID files leave Verify off until one is chosen by hand. The third calls
 * NativeAtlasPreparation and MniAtlasRegistration directly with no window, and close() disposes
 * every frame after each test so windows don't carry over.
 */
package mbsq.spectrim.atlas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtlasPreparationDialogTest {
    @TempDir Path temp;

    /**
     * Runs once before any test, so every dialog and registration call in the class uses the
     * runtime AtlasExamination sets up.
     */
    @BeforeAll static void runtime() { AtlasExamination.useStandInRuntime(); }

    @AfterEach void close() throws Exception {
        // Frame.getFrames is read on the event thread, and every frame it returns is disposed,
        // including any review window a test opened.
        SwingUtilities.invokeAndWait(() -> { for (Frame frame : Frame.getFrames()) frame.dispose(); });
    }

    /** Scan picks the inputs, Verify runs by itself, Register exports and opens the review window. */
    @Test void scanVerifyRegisterAndReview() throws Exception {
        Path exam = AtlasExamination.write(temp, "t2_tse_tra");
        // A one-element array lets the lambda on the event thread hand the dialog back to the test
        // thread once invokeAndWait returns.
        AtlasPreparationDialog[] dialog = new AtlasPreparationDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new AtlasPreparationDialog(null, null, exam);
            dialog[0].setVisible(true);
        });
        AbstractButton register = find(dialog[0], AbstractButton.class, "Register and map to MNI152...");
        // Scanning and verifying run off the test thread; the test takes Register becoming enabled
        // as the sign that both have finished.
        waitFor(register::isEnabled, dialog[0]);
        // The scan must have chosen the non-dummy series as anatomy, a dummy series as reference,
        // the only csi.sid and csi.tfr, and T2 contrast.
        assertEquals("t2_tse_tra", ((DicomGeometrySeries) combo(dialog[0], "anatomy").getSelectedItem()).description);
        assertTrue(((DicomGeometrySeries) combo(dialog[0], "reference").getSelectedItem()).dummy);
        assertEquals(exam.resolve("csi.sid"), combo(dialog[0], "sid").getSelectedItem());
        assertEquals(exam.resolve("csi.tfr"), combo(dialog[0], "savedFit").getSelectedItem());
        assertEquals(NativeAtlasPreparation.Contrast.T2, combo(dialog[0], "contrast").getSelectedItem());

        // The click runs on the event thread; registration must then show a frame whose title
        // starts with "MNI152 registration".
        SwingUtilities.invokeAndWait(register::doClick);
        waitFor(() -> Stream.of(Frame.getFrames()).anyMatch(f -> f.isShowing()
            && f.getTitle().startsWith("MNI152 registration")), dialog[0]);
        // Takes the first frame with that title without checking isShowing, which works because
        // close() disposed the frames of earlier tests.
        Frame review = Stream.of(Frame.getFrames()).filter(f -> f.getTitle().startsWith("MNI152 registration"))
            .findFirst().orElseThrow();
        // With null text, find matches by type alone, and because review is a Frame it throws if
        // either panel is missing.
        find(review, AtlasAnatomyReviewPanel.class, null);
        find(review, AtlasMapReviewPanel.class, null);

        List<Path> runs;
        // Exactly one run folder shows that one click made one result folder.
        try (Stream<Path> list = Files.list(exam.resolve("AtlasResults"))) { runs = list.toList(); }
        assertEquals(1, runs.size());
        Path run = runs.get(0);
        // The fifteen geometry values of each written NIfTI are compared element by element within
        // 1e-6.
        assertArrayEquals(new float[] {8, 8, 2, -10, 0, 0, 35, 0, -10, 0, 35, 0, 0, 10, -5},
            AtlasExamination.niftiGeometry(run.resolve("mrsi_grid.nii.gz")), 1e-6f);
        assertArrayEquals(new float[] {40, 40, 10, -2, 0, 0, 39, 0, -2, 0, 39, 0, 0, 2, -9},
            AtlasExamination.niftiGeometry(run.resolve("anatomy_T2.nii.gz")), 1e-6f);
        // Each listed output, including the COMPLETE markers of the run and of the template
        // folder, must be a regular file; the file name is the failure message.
        for (String file : new String[] {"mrsi_sid_rms.nii.gz", "mrsi_anatomy_fov_fraction.nii.gz",
                "mrsi_measured_support.nii.gz", "fit_01_NAA.nii.gz", "fit_01_NAA_phase.nii.gz", "COMPLETE",
                "MNI152NLin2009cAsym/COMPLETE", "MNI152NLin2009cAsym/registration.json"})
            assertTrue(Files.isRegularFile(run.resolve(file)), file);
    }

    /** Two SID files: nothing is verified by itself, and choosing one by hand offers Verify. */
    @Test void choosingAnInputByHandOffersVerify() throws Exception {
        Path exam = AtlasExamination.write(temp, "t2_tse_tra");
        // A second SID file makes the SID choice ambiguous, so nothing is verified automatically.
        Files.copy(exam.resolve("csi.sid"), exam.resolve("csi2.sid"));
        AtlasPreparationDialog[] dialog = new AtlasPreparationDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new AtlasPreparationDialog(null, null, exam);
            dialog[0].setVisible(true);
        });
        AbstractButton scan = find(dialog[0], AbstractButton.class, "Scan examination");
        AbstractButton verify = find(dialog[0], AbstractButton.class, "Verify geometry and preview");
        JComboBox<?> sid = combo(dialog[0], "sid");
        // Waits for both SIDs to be listed and for Scan to be enabled again, which marks the end
        // of scanning.
        waitFor(() -> sid.getItemCount() == 2 && scan.isEnabled(), dialog[0]);
        assertFalse(verify.isEnabled());
        SwingUtilities.invokeAndWait(() -> sid.setSelectedIndex(0));
        // Verify is checked straight after the selection, with no polling, so enabling it must
        // happen during the selection on the event thread.
        assertTrue(verify.isEnabled());
    }

    @Test void otherContrastIsRefusedForRegistration() throws Exception {
        Path exam = AtlasExamination.write(temp, "localizer");
        // The first non-dummy series is used as anatomy and the first dummy as reference.
        DicomGeometrySeries.Scan scan = DicomGeometrySeries.scan(exam);
        NativeAtlasPreparation.Prepared prepared = NativeAtlasPreparation.prepare(
            scan.series().stream().filter(s -> !s.dummy).findFirst().orElseThrow(),
            scan.series().stream().filter(s -> s.dummy).findFirst().orElseThrow(),
            DicomGeometrySeries.Convention.SPECTRIM_DUMMY, NativeAtlasPreparation.Contrast.OTHER,
            exam.resolve("csi.sid"));
        assertThrows(IOException.class, () -> MniAtlasRegistration.register(
            prepared, temp.resolve("out"), true, null, null, line -> { }));
        // The output folder must not exist, so the OTHER contrast is refused before anything is
        // written.
        assertFalse(Files.exists(temp.resolve("out")));
    }

    /**
     * Reads a private field by name; renaming the field or changing its type breaks this with an
     * exception rather than a false result.
     */
    static JComboBox<?> combo(AtlasPreparationDialog dialog, String name) throws Exception {
        var field = AtlasPreparationDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return (JComboBox<?>) field.get(dialog);
    }

    /**
     * Depth-first search: when text is given, a component of the right type is cast to
     * AbstractButton, so only button types can be matched by text. A nested call returns null when
     * nothing matches, and an AssertionError is thrown only when the root searched is a Frame.
     */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container container) {
                T found = find(container, type, text);
                if (found != null) return found;
            }
        }
        if (root instanceof Frame) throw new AssertionError("No " + type.getSimpleName() + " " + text);
        return null;
    }

    /** Waits up to 60 s; a failure reports the dialog's status text area. */
    static void waitFor(BooleanSupplier condition, AtlasPreparationDialog dialog) throws Exception {
        // 600 tries 100 ms apart give about 60 s; the condition runs on the event thread because
        // it reads Swing components.
        for (int i = 0; i < 600; i++) {
            boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
            if (done[0]) return;
            Thread.sleep(100);
        }
        // On timeout the private report text area is read so that the failure message shows the
        // dialog's status.
        var report = AtlasPreparationDialog.class.getDeclaredField("report");
        report.setAccessible(true);
        throw new AssertionError("Timed out: " + ((javax.swing.JTextArea) report.get(dialog)).getText());
    }
}
