package mbsq.quarito.dicom;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.pixelmed.dicom.StoredFilePathStrategy;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

/**
 * The embedded DICOM storage receiver (C-STORE and C-ECHO), handing on to PixelMed's
 * StorageSOPClassSCPDispatcher. Objects are received into a staging folder outside the watched
 * directory and then moved into it under their SOP instance UID, first as "*.part" and then
 * renamed, so the folder monitor never sees a half-written file.
 */
public class EmbeddedDcmReceiver {

    /**
     * Returns once the port is bound, and throws if it cannot be bound.
     */
    public synchronized void start(String aeTitle, int port, String directory) throws IOException {
        stop();
        final Path targetDirectory = new File(directory).toPath();
        m_stagingDirectory = Files.createTempDirectory("dicom-receive").toFile();
        m_dispatcher = new StorageSOPClassSCPDispatcher(port, aeTitle, m_stagingDirectory,
                StoredFilePathStrategy.BYSOPINSTANCEUIDINSINGLEFOLDER, new ReceivedObjectHandler() {
                    @Override
                    public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle) throws IOException {
                        Path received = new File(fileName).toPath();
                        Path part = targetDirectory.resolve(received.getFileName() + ".part");
                        Files.move(received, part, StandardCopyOption.REPLACE_EXISTING);
                        Files.move(part, targetDirectory.resolve(received.getFileName()), StandardCopyOption.ATOMIC_MOVE);
                        System.out.println("DICOM object received from " + callingAETitle + ": " + received.getFileName());
                    }
                });
        m_thread = new Thread(m_dispatcher, "DICOM receiver " + aeTitle + ":" + port);
        m_thread.setDaemon(true);
        m_thread.start();
        while (!m_dispatcher.isReady()) {
            if (!m_thread.isAlive()) {
                stop();
                throw new IOException("Could not listen on port " + port);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                stop();
                throw new InterruptedIOException("Interrupted while starting the DICOM receiver");
            }
        }
        System.out.println("DICOM receiver " + aeTitle + " listening on port " + port);
    }

    /**
     * Closes the port and removes the staging folder. Does nothing when not started.
     */
    public synchronized void stop() {
        if (m_dispatcher != null) {
            m_dispatcher.shutdown();
            try {
                m_thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            m_dispatcher = null;
            m_thread = null;
            System.out.println("DICOM receiver stopped.");
        }
        if (m_stagingDirectory != null) {
            File[] leftovers = m_stagingDirectory.listFiles();
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    leftover.delete();
                }
            }
            m_stagingDirectory.delete();
            m_stagingDirectory = null;
        }
    }

    private StorageSOPClassSCPDispatcher m_dispatcher;
    private Thread m_thread;
    private File m_stagingDirectory;
}
