/*
 * Drives LabellingHandler through its PopupLabelling window for one made-up single-voxel spectrum,
 * typing a label and pressing OK & Save. The nested Labelling class is its own listener and
 * records when finish() runs, so a test can tell whether labelling ended. The first test checks
 * the one row written to session.lbls. The second puts a directory where the label file belongs so
 * the save fails, checks that an error dialog appears while the popup stays open, then removes the
 * block and saves again.
 */
package mbsq.spectrim.autoqualitycontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.model.GlobalModel;
import mbsq.ui.SwingTestSupport;

class LabellingHandlerTest {
    
    /** The handler as the viewer wires it: its own listener. */
    static class Labelling extends LabellingHandler implements LabellingListener {
        /**
         * Set only after super.finish() returns, so true means finishing went through.
         */
        boolean finished;
        
        Labelling(GlobalModel model) {
            super(model);
        }
        
        @Override
        public void finish() {
            super.finish();
            finished = true;
        }
        
        /**
         * Empty: these tests don't check the reported file location.
         */
        @Override
        public void saveFileLocation(File file) {
        }
    }
    
    /**
     * Unlike the atlas tests' helper, this one casts to JButton when text is given and returns
     * null instead of throwing.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            T found = child instanceof Container container ? find(container, type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
    
    /** The model of one made-up NAA spectrum, its voxel selected. */
    private static GlobalModel model() throws Exception {
        // These header values come back in the label row's first column as patient, study date and
        // series number joined to description.
        DicomObject tags = new BasicDicomObject();
        tags.putString(Tag.PatientName, VR.PN, "Doe^Jane");
        tags.putString(Tag.StudyDate, VR.DA, "20240102");
        tags.putString(Tag.SeriesNumber, VR.IS, "7");
        tags.putString(Tag.SeriesDescription, VR.LO, "PRESS");
        float[] re = new float[1024], im = new float[1024];
        // Sampled at 2000 Hz (t = i/2000 s) with a 0.1 s decay; the offset (2.01 - 4.7) ppm at
        // 123.2 MHz is about -331 Hz, placing the peak at 2.01 ppm against the 4.7 ppm reference
        // passed below.
        for (int i = 0; i < re.length; i++) {
            double t = i / 2000.0, phase = 2 * Math.PI * (2.01 - 4.7) * 123.2 * t;
            re[i] = (float) (Math.exp(-t / 0.1) * Math.cos(phase));
            im[i] = (float) (Math.exp(-t / 0.1) * Math.sin(phase));
        }
        GlobalModel model = CSIData.fromTimeDomain(DicomHandler.getHeader(tags), "svs", re, im, 2000, 123.2e6, 4.7).getModel();
        // The voxel key 0_0_0 ends the first column of the written row.
        model.getSelectedVoxels().add("0_0_0");
        return model;
    }
    
    /**
     * Returns the first PopupLabelling that is showing, or null.
     */
    private static PopupLabelling popup() {
        for (Window window : Window.getWindows())
            if (window instanceof PopupLabelling popup && popup.isShowing())
                return popup;
        return null;
    }
    
    @Test
    void individualLabellingWritesTheTypedLabelToTheLabelFile(@TempDir Path folder) throws Exception {
        Labelling handler = new Labelling(model());
        
        // The label file is written next to the given base as session.lbls.
        SwingUtilities.invokeAndWait(() -> handler.labelSpectra(handler, folder.resolve("session").toFile(), null, 0, null));
        // Typing the label and pressing OK run in one event-thread call, so the text is in place
        // before the click.
        SwingUtilities.invokeAndWait(() -> {
            find(popup(), JFormattedTextField.class, null).setText("1");
            find(popup(), JButton.class, "OK & Save").doClick();
        });
        
        List<String> rows = Files.readAllLines(folder.resolve("session.lbls"));
        assertEquals(1, rows.size());
        String[] columns = rows.get(0).split("\t");
        // The first column is a backslash-separated path; the second is the typed label, and a row
        // has 49 columns.
        assertTrue(columns[0].endsWith("\\Doe^Jane\\20240102\\7-PRESS\\0_0_0"), columns[0]);
        assertEquals("1", columns[1]);
        assertEquals(49, columns.length);
        assertTrue(handler.finished);
    }
    
    /** A label file that can't be written: the user is told, and OK saves the labels once it can. */
    @Test
    void labelsThatCouldNotBeSavedAreKeptForAnotherSave(@TempDir Path folder) throws Exception {
        // A directory at the label file's path makes writing it fail.
        Path blocked = Files.createDirectory(folder.resolve("session.lbls"));
        Labelling handler = new Labelling(model());
        
        SwingUtilities.invokeAndWait(() -> handler.labelSpectra(handler, folder.resolve("session").toFile(), null, 0, null));
        PopupLabelling popup = SwingTestSupport.await(LabellingHandlerTest::popup);
        // invokeLater lets the test thread go on to look for the error dialog while the click is
        // still being handled.
        SwingUtilities.invokeLater(() -> find(popup, JButton.class, "OK & Save").doClick());
        JDialog error = SwingTestSupport.await(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog dialog && dialog.isShowing())
                    return dialog;
            return null;
        });
        SwingUtilities.invokeAndWait(error::dispose);
        // The popup is still open and the handler has not finished, so the labels have not been
        // thrown away.
        SwingUtilities.invokeAndWait(() -> assertTrue(popup.isShowing()));
        assertFalse(handler.finished);
        
        // Removing the directory lets the second OK create the file.
        Files.delete(blocked);
        SwingUtilities.invokeAndWait(() -> find(popup, JButton.class, "OK & Save").doClick());
        assertEquals(1, Files.readAllLines(blocked).size());
        assertTrue(handler.finished);
    }
}
