package mbsq.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIMainTest {

    @TempDir
    Path home;

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void theCoilGeometryFileChosenInTheSettingsTabIsShownEditedAndSaved() throws Exception {
        Path coils = home.resolve("coils.txt");
        Files.writeString(coils, "coil 1\nx=1.0 y=2.0 z=3.0\n");
        String savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        UIMain window;
        try {
            UIMain.main(new String[0]);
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
        JTabbedPane tabs = (JTabbedPane) window.getContentPane();

        // Settings tab: "Choose..." opens a file chooser; the chosen file is stored in the settings file.
        SwingUtilities.invokeLater(() -> button(tabs.getComponentAt(0), "Choose...").doClick());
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
            chooser.setSelectedFile(coils.toFile());
            chooser.approveSelection();
        });
        // The panel shows the path once the settings file is saved.
        JTextField field = all((Container) tabs.getComponentAt(0), JTextField.class).get(0);
        await(() -> field.getText().isEmpty() ? null : field);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(home.resolve(".mbsq.properties").toFile())) {
            settings.load(in);
        }
        assertEquals(coils.toFile().getAbsolutePath(), settings.getProperty("coilGeometryFile"));

        // Coil Geometry File tab: shows the file's text; an edit saved there is in the file.
        JTextArea[] text = new JTextArea[1];
        SwingUtilities.invokeAndWait(() -> {
            tabs.setSelectedIndex(1);
            text[0] = all((Container) tabs.getComponentAt(1), JTextArea.class).get(0);
        });
        assertEquals("coil 1\nx=1.0 y=2.0 z=3.0\n", text[0].getText());
        SwingUtilities.invokeAndWait(() -> {
            text[0].append("coil 2\n");
            button(tabs.getComponentAt(1), "Save").doClick();
        });
        assertEquals("coil 1\nx=1.0 y=2.0 z=3.0\ncoil 2\n", Files.readString(coils));
    }

    private static AbstractButton button(Component container, String text) {
        for (AbstractButton button : all((Container) container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(all((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Checks on the event dispatch thread: a window under construction there is already listed
     * and counts as showing before its root pane exists.
     */
    private static <T> T await(Supplier<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            List<T> result = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> result.add(condition.get()));
            T value = result.get(0);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
