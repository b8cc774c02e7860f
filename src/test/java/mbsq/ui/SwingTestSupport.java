package mbsq.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** Finds components and waits for conditions in the tests that drive the programs' windows. */
public final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /** The components of the type anywhere under the container. */
    public static <T> List<T> all(Container container, Class<T> type) {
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
     * Waits for the condition to give a value. It is checked on the event dispatch thread: a window
     * under construction there is already listed and counts as showing before its root pane exists.
     */
    public static <T> T await(Supplier<T> condition) throws Exception {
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
