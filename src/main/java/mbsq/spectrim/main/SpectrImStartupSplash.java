/*
 * A borderless splash window with a bold title, a status line and an indeterminate progress bar,
 * sized to its content and centred on the screen. showSplash builds and shows it, setStatus
 * replaces the status text, and closeThen hides and disposes the window before queueing the
 * callback on the event thread.
 */
package mbsq.spectrim.main;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Splash window shown while SpectrIm-QMRS starts, with a status line.
 */
class SpectrImStartupSplash extends JWindow {

    /**
     * Starts as a single space rather than empty, so the label has a text height and pack reserves
     * a row for it before any status is set.
     */
    private final JLabel m_statusLabel = new JLabel(" ");

    private SpectrImStartupSplash() {
        JLabel title = new JLabel("SpectrIm-QMRS 3.0.4 alpha international", JLabel.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(java.awt.Color.GRAY),
                BorderFactory.createEmptyBorder(20, 30, 20, 30)));
        content.add(title, BorderLayout.NORTH);
        content.add(m_statusLabel, BorderLayout.CENTER);
        content.add(progress, BorderLayout.SOUTH);
        setContentPane(content);
        // Sizing must come before centring, because setLocationRelativeTo uses the window's
        // current size.
        pack();
        setLocationRelativeTo(null);
    }

    static SpectrImStartupSplash showSplash() {
        SpectrImStartupSplash splash = new SpectrImStartupSplash();
        splash.setVisible(true);
        return splash;
    }

    void setStatus(String status) {
        m_statusLabel.setText(status);
    }

    /** Closes the splash, then runs the callback on the event thread. */
    void closeThen(Runnable callback) {
        setVisible(false);
        dispose();
        // The callback is queued rather than run here, so it runs after this call returns.
        SwingUtilities.invokeLater(callback);
    }
}
