/*
 * Starts the whole program with user.home pointed at a fresh temporary folder, waits for its main
 * window, and drives its three tabs through components found by type and button text. The settings
 * tab chooses the coil geometry file, the second tab shows, edits and saves that file, and the
 * third loads a small DICOM MR image built by the test. Swing components are changed and read
 * inside invokeAndWait, so that work runs on the event dispatch thread. After each test,
 * closeWindows disposes every window so that the next test's searches find none left over.
 */
package mbsq.ui;

import static mbsq.ui.SwingTestSupport.all;
import static mbsq.ui.SwingTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIMainTest {

    /**
     * JUnit gives each test its own temporary folder. Serving as the home folder, it receives the
     * program's .mbsq.properties instead of the real home folder.
     */
    @TempDir
    Path home;

    /**
     * Disposing every window keeps a UIMain or JDialog left showing by one test from being picked
     * up by the next test's window searches.
     */
    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void theCoilGeometryFileIsChosenShownEditedAndSavedAndALoadedDicomImageIsShown() throws Exception {
        Path coils = home.resolve("coils.txt");
        Files.writeString(coils, "coil 1\nx=1.0 y=2.0 z=3.0\n");
        // user.home is changed only while the program starts, and the finally block restores it
        // even if await times out. The settings file is read from the temporary folder after the
        // restore, so the program must take its settings path during startup.
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        UIMain window;
        try {
            UIMain.main(new String[0]);
            // Window.getWindows also lists windows that are not shown yet, so only a showing
            // UIMain is accepted. await polls up to 400 times at 50 ms, about 20 seconds.
            window = await(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof UIMain && w.isShowing()) {
                        return (UIMain) w;
                    }
                }
                return null;
            });
        } finally {
            System.setProperty("user.home", savedHome);
        }
        // The content pane must be the tabbed pane itself, or this cast fails. Tab 0 is settings,
        // tab 1 the coil geometry file and tab 2 the MR data.
        JTabbedPane tabs = (JTabbedPane) window.getContentPane();

        // Settings tab: "Choose..." opens a file chooser; the chosen file is stored in the settings file.
        choose(tabs.getComponentAt(0), "Choose...", coils);
        // The panel shows the path once the settings file is saved.
        JTextField field = all((Container) tabs.getComponentAt(0), JTextField.class).get(0);
        // The field stays empty until the settings are saved. Returning the field only gives await
        // a non-null value to stop on.
        await(() -> field.getText().isEmpty() ? null : field);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(home.resolve(".mbsq.properties").toFile())) {
            settings.load(in);
        }
        // The stored value is compared with the absolute path of the temporary file.
        assertEquals(coils.toFile().getAbsolutePath(), settings.getProperty("coilGeometryFile"));

        // Coil Geometry File tab: shows the file's text; an edit saved there is in the file.
        JTextArea[] text = new JTextArea[1];
        // The tab is selected before its text area is looked up, and both happen on the event
        // dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            tabs.setSelectedIndex(1);
            text[0] = all((Container) tabs.getComponentAt(1), JTextArea.class).get(0);
        });
        assertEquals("coil 1\nx=1.0 y=2.0 z=3.0\n", text[0].getText());
        // Appending and clicking Save in one task makes the save see the new line. The file is
        // read right after, so Save must write it before doClick returns.
        SwingUtilities.invokeAndWait(() -> {
            text[0].append("coil 2\n");
            button(tabs.getComponentAt(1), "Save").doClick();
        });
        assertEquals("coil 1\nx=1.0 y=2.0 z=3.0\ncoil 2\n", Files.readString(coils));

        // MR data loader/viewer tab: a loaded DICOM MR image is shown at its columns x rows.
        Path image = home.resolve("image.dcm");
        // Builds a minimal uncompressed MR image of 30 rows by 20 columns, one 16-bit unsigned
        // sample per pixel. Its pixel data is 2 * 30 * 20 = 1200 bytes.
        BasicDicomObject d = new BasicDicomObject();
        d.putString(Tag.SOPClassUID, VR.UI, UID.MRImageStorage);
        d.putString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.7");
        d.putInt(Tag.Rows, VR.US, 30);
        d.putInt(Tag.Columns, VR.US, 20);
        d.putInt(Tag.SamplesPerPixel, VR.US, 1);
        d.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
        d.putInt(Tag.BitsAllocated, VR.US, 16);
        d.putInt(Tag.BitsStored, VR.US, 16);
        d.putInt(Tag.HighBit, VR.US, 15);
        d.putInt(Tag.PixelRepresentation, VR.US, 0);
        d.putBytes(Tag.PixelData, VR.OW, new byte[2 * 30 * 20]);
        // Adds the group 0002 file meta information for explicit VR little endian before the
        // object is written as a file.
        d.initFileMetaInformation(UID.ExplicitVRLittleEndian);
        try (DicomOutputStream out = new DicomOutputStream(image.toFile())) {
            out.writeDicomFile(d);
        }
        // The MR tab is selected before its button is pressed.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(2));
        choose(tabs.getComponentAt(2), "Load MR data...", image);
        // Waits for a scroll pane whose view is a JLabel. A label whose icon is still null gives
        // null, so polling goes on until the image is set.
        Icon icon = await(() -> {
            for (JScrollPane pane : all((Container) tabs.getComponentAt(2), JScrollPane.class)) {
                if (pane.getViewport().getView() instanceof JLabel) {
                    return ((JLabel) pane.getViewport().getView()).getIcon();
                }
            }
            return null;
        });
        // The width must come from Columns (20) and the height from Rows (30), so swapped
        // dimensions fail here.
        assertEquals(20, icon.getIconWidth());
        assertEquals(30, icon.getIconHeight());
    }

    /** Presses the button, which opens a file chooser, and approves the file in it. */
    private static void choose(Component panel, String buttonText, Path file) throws Exception {
        // invokeLater lets this thread go on to find and approve the chooser while the click is
        // still being handled on the event dispatch thread.
        SwingUtilities.invokeLater(() -> button(panel, buttonText).doClick());
        // The first showing JDialog is taken as the chooser, so any other dialog showing at that
        // moment would be picked instead.
        JDialog chooserDialog = await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = all(chooserDialog, JFileChooser.class).get(0);
            // Selects the one file and approves it as the Open button would, on the event dispatch
            // thread.
            chooser.setSelectedFiles(new File[] {file.toFile()});
            chooser.approveSelection();
        });
    }

    /**
     * Returns the first AbstractButton, in depth-first order, whose text equals the given text
     * exactly. If none matches, the test fails with an AssertionError.
     */
    private static AbstractButton button(Component container, String text) {
        for (AbstractButton button : all((Container) container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
