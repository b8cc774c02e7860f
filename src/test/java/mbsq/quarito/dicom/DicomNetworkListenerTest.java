package mbsq.quarito.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.StorageSOPClassSCU;
import com.pixelmed.network.VerificationSOPClassSCU;

import mbsq.spectrim.i18n.I18n;
import mbsq.ui.SwingTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DICOM listener as a user runs it from its panel: start, receive from a storage client on
 * loopback, sort, report, stop.
 */
class DicomNetworkListenerTest {

    /**
     * Standard DICOM SOP class UIDs for MR image storage and MR spectroscopy storage. These decide
     * which received object the panel reports.
     */
    private static final String MR_IMAGE = "1.2.840.10008.5.1.4.1.1.4";
    private static final String MR_SPECTROSCOPY = "1.2.840.10008.5.1.4.1.1.4.2";

    /**
     * Shared by the whole class, because user.home is redirected once in useTemporaryHome.
     */
    @TempDir
    static Path s_home;
    private static String s_userHome;
    private static PrintStream s_out;
    private static PrintStream s_err;

    /**
     * A new root per test, so files from one test never reach another.
     */
    @TempDir
    Path m_root;
    private Path m_in;
    private Path m_out;
    private Path m_temp;
    private int m_port;
    private DicomNetworkListenerPropertiesPanel m_panel;
    /**
     * Events may be added from a thread other than the test thread. A copy-on-write list lets the
     * polling loop read the list while that happens without locking.
     */
    private final List<ActionEvent> m_events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void useTemporaryHome() {
        s_userHome = System.getProperty("user.home");
        System.setProperty("user.home", s_home.toString());
        // The process's own streams: an earlier test's listener panel may still hold System.out/err.
        s_out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
        s_err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", s_userHome);
    }

    @AfterEach
    void stopAndRestoreConsole() throws Exception {
        if (m_panel != null) {
            // Stops through the panel's own method on the event thread, then waits until the panel
            // offers Start again, so the next test finds the port and listener thread released.
            SwingUtilities.invokeAndWait(m_panel::stopDicomServer);
            waitFor(() -> button(I18n.text("dicom.start")).isEnabled());
        }
        System.setOut(s_out);
        System.setErr(s_err);
    }

    @Test
    void receivesTwoObjectsOfOneSeriesSortsThemReportsTheSpectroscopyOneAndStopFreesThePort() throws Exception {
        openPanel();
        click(I18n.text("dicom.start"));
        // A successful verification echo shows the listener is accepting associations before any
        // object is sent.
        waitFor(() -> answersEcho(m_port));

        // Two objects of one series, written under m_root rather than IN: an MR image with
        // instance number 1 and a spectroscopy object with instance number 2.
        File image = writeDicom(MR_IMAGE, "1.2.3.4.100.1", 1);
        File spectroscopy = writeDicom(MR_SPECTROSCOPY, "1.2.3.4.100.2", 2);
        send(image, MR_IMAGE, "1.2.3.4.100.1");
        send(spectroscopy, MR_SPECTROSCOPY, "1.2.3.4.100.2");

        // The sorted path is built from the written attributes. Patient "Doe^John" born 19700101
        // gives Doe_John-19700101. Study 20240102 at 143015 gives 20240102-143015. Series 7 "PRESS
        // semi" gives 7-PRESS_semi. Instance numbers 1 and 2 give 0001.dcm and 0002.dcm.
        Path series = m_out.resolve("Doe_John-19700101").resolve("20240102-143015").resolve("7-PRESS_semi");
        // Waits for both sorted files, an empty IN folder and at least one event. Waiting for all
        // three avoids checking while sorting is still partly done.
        waitFor(() -> Files.isRegularFile(series.resolve("0001.dcm")) && Files.isRegularFile(series.resolve("0002.dcm"))
                && m_in.toFile().list().length == 0 && !m_events.isEmpty());
        // Only one event arrives, for the spectroscopy object. Its source is the absolute path of
        // the sorted file, not the received one.
        assertEquals(1, m_events.size());
        assertEquals(DicomNetworkListenerPropertiesPanel.NOTIFY_DICOM_FILE_RENAMED_ID, m_events.get(0).getID());
        assertEquals(series.resolve("0002.dcm").toFile().getAbsolutePath(), m_events.get(0).getSource());
        AttributeList stored = new AttributeList();
        stored.read(series.resolve("0002.dcm").toFile());
        // Reading the stored file back confirms that 0002.dcm holds the spectroscopy instance.
        assertEquals("1.2.3.4.100.2", Attribute.getSingleStringValueOrNull(stored, TagFromName.SOPInstanceUID));

        click(I18n.text("dicom.stop"));
        waitFor(() -> button(I18n.text("dicom.start")).isEnabled());
        // Binding the same port succeeds only if Stop released it. Otherwise the constructor
        // throws and the test fails.
        new ServerSocket(m_port).close();
    }

    @Test
    void nonDicomFileFoundAtStartGoesToTheTemporaryFolder() throws Exception {
        Path notes = Files.createDirectories(m_in.resolve("exam")).resolve("notes.txt");
        Files.writeString(notes, "not a DICOM file");
        openPanel();
        click(I18n.text("dicom.start"));
        // The file is moved first and its emptied folder removed after, so both are waited for.
        waitFor(() -> Files.isRegularFile(m_temp.resolve("exam").resolve("notes.txt"))
                && m_in.toFile().list().length == 0);
    }

    @Test
    void portInUseStopsTheServiceAndStartIsOfferedAgain() throws Exception {
        // Holding the port open makes the listener's start fail, and the port stays taken until
        // the try block ends.
        try (ServerSocket taken = new ServerSocket(0)) {
            m_port = taken.getLocalPort();
            openPanel();
            click(I18n.text("dicom.start"));
            // After the failed start, Start must be enabled again and Stop disabled.
            waitFor(() -> button(I18n.text("dicom.start")).isEnabled());
            assertFalse(button(I18n.text("dicom.stop")).isEnabled());
        }
    }

    @Test
    void cancelledFolderChoiceKeepsTheConfiguredFolder() throws Exception {
        openPanel();
        // invokeLater is used because the folder chooser is modal, so a blocking click would not
        // return until the chooser closed.
        SwingUtilities.invokeLater(((JButton) field("m_setIncomingDicomFilePathButton"))::doClick);
        JFileChooser chooser = SwingTestSupport.await(() -> {
            for (Window window : Window.getWindows()) {
                List<JFileChooser> found = SwingTestSupport.all((Container) window, JFileChooser.class);
                if (window instanceof JDialog && window.isShowing() && !found.isEmpty()) {
                    return found.get(0);
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        // An empty task lets any events queued after the cancel run before the checks.
        SwingUtilities.invokeAndWait(() -> { });
        // After Cancel, both the stored default and the label must still show the IN folder set in
        // openPanel.
        assertEquals(m_in.toString(), DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_INPUT_PATH"));
        assertEquals(m_in.toString(), ((JLabel) field("m_incomingDicomPathLabel")).getText());
    }

    /**
     * Reads a private field of the panel by name through reflection. A renamed field fails with
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = DicomNetworkListenerPropertiesPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(m_panel);
    }

    /**
     * Binding to port 0 lets the system pick a free port, and closing the socket leaves that
     * number for the listener to use.
     */
    @BeforeEach
    void makeFoldersAndChooseFreePort() throws Exception {
        m_in = Files.createDirectories(m_root.resolve("IN"));
        m_out = Files.createDirectories(m_root.resolve("OUT"));
        m_temp = Files.createDirectories(m_root.resolve("TEMP"));
        try (ServerSocket free = new ServerSocket(0)) {
            m_port = free.getLocalPort();
        }
    }

    private void openPanel() throws Exception {
        DicomNetworkNodeDefaults defaults = DicomNetworkNodeDefaults.getInstance();
        // These five defaults give the panel its input, output and temporary folders, its
        // receiving application entity title and its port. They are written before the panel is
        // built.
        defaults.setProperty("CURRENT_RENAME_INPUT_PATH", m_in.toString());
        defaults.setProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY", m_out.toString());
        defaults.setProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY", m_temp.toString());
        defaults.setProperty("LOCAL_HOST_DICOM_RECEIVE_AETITLE", "SPECTROTEST");
        defaults.setProperty("LOCAL_HOST_DICOM_RECEIVE_PORT", Integer.toString(m_port));
        SwingUtilities.invokeAndWait(() -> {
            m_panel = new DicomNetworkListenerPropertiesPanel(new JFrame());
            m_panel.addActionListener(m_events::add);
        });
    }

    /**
     * Builds a minimal MR object carrying the patient, study and series attributes from which the
     * expected sorted path is formed. The file is named after the SOP instance UID.
     */
    private File writeDicom(String sopClass, String sopInstance, int instanceNumber) throws Exception {
        AttributeList list = new AttributeList();
        put(list, TagFromName.SOPClassUID, sopClass);
        put(list, TagFromName.SOPInstanceUID, sopInstance);
        put(list, TagFromName.StudyInstanceUID, "1.2.3.4.1");
        put(list, TagFromName.SeriesInstanceUID, "1.2.3.4.100");
        put(list, TagFromName.Modality, "MR");
        put(list, TagFromName.PatientName, "Doe^John");
        put(list, TagFromName.PatientBirthDate, "19700101");
        put(list, TagFromName.StudyDate, "20240102");
        put(list, TagFromName.StudyTime, "143015");
        put(list, TagFromName.SeriesNumber, "7");
        put(list, TagFromName.SeriesDescription, "PRESS semi");
        put(list, TagFromName.InstanceNumber, Integer.toString(instanceNumber));
        put(list, TagFromName.ImageType, "ORIGINAL\\PRIMARY");
        // Adds the file meta information with transfer syntax Explicit VR Little Endian and source
        // application entity title SCANNER.
        FileMetaInformation.addFileMetaInformation(list, TransferSyntax.ExplicitVRLittleEndian, "SCANNER");
        File file = m_root.resolve(sopInstance + ".dcm").toFile();
        list.write(file, TransferSyntax.ExplicitVRLittleEndian, true, true);
        return file;
    }

    private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
        Attribute attribute = AttributeFactory.newAttribute(tag);
        attribute.addValue(value);
        list.put(attribute);
    }

    private void send(File file, String sopClass, String sopInstance) throws Exception {
        // The object is sent from SCANNER to SPECTROTEST, and the constructor returns only when
        // the store association has finished.
        new StorageSOPClassSCU("127.0.0.1", m_port, "SPECTROTEST", "SCANNER", file.getPath(), sopClass, sopInstance, 0);
    }

    private static boolean answersEcho(int port) {
        try {
            // Any failure to connect or to get an answer counts as not ready, so waitFor keeps
            // polling instead of failing.
            new VerificationSOPClassSCU("127.0.0.1", port, "SPECTROTEST", "SCANNER", false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void click(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }

    private JButton button(String text) {
        // Missing buttons fail at once with the label text, instead of a later
        // NullPointerException.
        JButton button = find(m_panel, text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        return button;
    }

    /**
     * The search is depth-first and returns the first button whose text matches exactly.
     */
    private static JButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
            if (component instanceof Container) {
                JButton found = find((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }
}
