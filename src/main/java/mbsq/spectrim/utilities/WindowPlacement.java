package mbsq.spectrim.utilities;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Places windows before they are first shown, and shows short messages over a window.
 */
public final class WindowPlacement {

    private WindowPlacement() {
    }

    /**
     * Fits the window into the usable area of the owner's screen (or its own screen without an
     * owner) and centres it over the showing owner, otherwise on that screen.
     */
    public static void beforeFirstShow(Window window, Window owner) {
        GraphicsConfiguration configuration = (owner != null ? owner : window).getGraphicsConfiguration();
        Rectangle usable = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        usable.x += insets.left;
        usable.y += insets.top;
        usable.width -= insets.left + insets.right;
        usable.height -= insets.top + insets.bottom;

        window.setSize(Math.min(window.getWidth(), usable.width), Math.min(window.getHeight(), usable.height));
        window.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
        int x = Math.max(usable.x, Math.min(window.getX(), usable.x + usable.width - window.getWidth()));
        int y = Math.max(usable.y, Math.min(window.getY(), usable.y + usable.height - window.getHeight()));
        window.setLocation(x, y);
    }

    public static void showMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message);
    }
}
