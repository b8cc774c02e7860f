package mbsq.quarito.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that collects bytes line by line and appends each line to a text area and,
 * with logging on, to the log file ~/quaritoErrorLog.txt. Used as System.out and System.err, so
 * it never prints itself.
 */
public class JTextFieldAndErrorLogFileOutputStream extends OutputStream {

    public JTextFieldAndErrorLogFileOutputStream(ByteArrayOutputStream lineBuffer) {
        m_lineBuffer = lineBuffer;
    }

    public synchronized void setJTextAreaToWriteTo(JTextArea textArea) {
        m_textArea = textArea;
    }

    public synchronized void setLoggingToFile(boolean loggingToFile) {
        m_loggingToFile = loggingToFile;
    }

    @Override
    public synchronized void write(int b) {
        m_lineBuffer.write(b);
        if (b == '\n') {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        if (m_lineBuffer.size() == 0) {
            return;
        }
        byte[] bytes = m_lineBuffer.toByteArray();
        m_lineBuffer.reset();
        final JTextArea textArea = m_textArea;
        if (textArea != null) {
            final String text = new String(bytes);
            SwingUtilities.invokeLater(() -> textArea.append(text));
        }
        if (m_loggingToFile) {
            try (OutputStream log = new FileOutputStream(m_logFile, true)) {
                log.write(bytes);
            } catch (IOException e) {
                // Nowhere to report it: System.out and System.err are this stream.
            }
        }
    }

    private final ByteArrayOutputStream m_lineBuffer;
    private final File m_logFile = new File(System.getProperty("user.home"), "quaritoErrorLog.txt");
    private JTextArea m_textArea;
    private boolean m_loggingToFile;
}
