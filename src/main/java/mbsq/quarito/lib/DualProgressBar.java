/*
 * Shows a dialog with two label and progress-bar pairs stacked in a four-row grid. The constructor
 * builds and shows it straight away, so callers keep the returned object only to report progress.
 * Every setter wraps its change in onEventDispatchThread, which lets a worker thread update the
 * bars while the Swing components are touched only on the event dispatch thread.
 */
package mbsq.quarito.lib;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog with two labelled progress bars, the upper one for the total and the lower one for the
 * current step. It shows itself when built; the setters may be called from any thread.
 */
public class DualProgressBar extends JDialog {

    /**
     * The maxima fix each bar's range from 0. JProgressBar clamps later values to that range, so
     * with upperMaximum 10, setUpperProgress(12) shows a full bar.
     */
    public DualProgressBar(JFrame parent, int upperMaximum, int lowerMaximum, Dimension size, boolean modal) {
        super(parent, modal);
        m_upperProgressBar = new JProgressBar(0, upperMaximum);
        m_lowerProgressBar = new JProgressBar(0, lowerMaximum);
        // Four rows, one component per row, with 4 px between rows.
        JPanel panel = new JPanel(new GridLayout(4, 1, 0, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(m_upperLabel);
        panel.add(m_upperProgressBar);
        panel.add(m_lowerLabel);
        panel.add(m_lowerProgressBar);
        setContentPane(panel);
        setSize(size);
        setLocationRelativeTo(parent);
        // With modal true, setVisible blocks until the dialog is hidden, so the constructor does
        // not return before then.
        setVisible(true);
    }

    public void setUpperProgress(final int value) {
        onEventDispatchThread(() -> m_upperProgressBar.setValue(value));
    }

    public void setUpperLabel(final String text) {
        onEventDispatchThread(() -> m_upperLabel.setText(text));
    }

    public void setUpperProgressVisible(final boolean visible) {
        // The label and the bar are hidden together, so no label is left without its bar.
        onEventDispatchThread(() -> {
            m_upperLabel.setVisible(visible);
            m_upperProgressBar.setVisible(visible);
        });
    }

    public void setLowerProgress(final int value) {
        onEventDispatchThread(() -> m_lowerProgressBar.setValue(value));
    }

    public void setLowerLabel(final String text) {
        onEventDispatchThread(() -> m_lowerLabel.setText(text));
    }

    /**
     * On the event dispatch thread the update runs at once and is done before the setter returns.
     * From any other thread it is queued, and queued updates run in the order they were made.
     */
    private static void onEventDispatchThread(Runnable update) {
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    private final JLabel m_upperLabel = new JLabel();
    private final JLabel m_lowerLabel = new JLabel();
    private final JProgressBar m_upperProgressBar;
    private final JProgressBar m_lowerProgressBar;
}
