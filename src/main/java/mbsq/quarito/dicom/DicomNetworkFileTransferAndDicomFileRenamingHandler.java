/*
 * Receives DICOM files over the network and hands them, along with files already present, to a
 * renaming listener. Startup checks the input directory, and if it has entries, first scans it
 * recursively on a worker with a progress dialog, passing each managed file to the listener's
 * onFileCreate. Only afterwards does it start the file alteration monitor and the embedded
 * receiver, each through its own SwingWorker. Renamed and unexpected-EOF events from the listener
 * arrive in actionPerformed and are relayed to the registered listeners. A volatile stop flag and
 * m_serviceLock keep a stop request from racing a receiver or monitor start. Per-modality CSV log
 * lines are appended in the user's home directory.
 */
package mbsq.quarito.dicom;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;

import mbsq.quarito.lib.DualProgressBar;
import mbsq.quarito.lib.SwingWorker;

import org.apache.commons.jci.monitor.FilesystemAlterationMonitor;

/**
 * Accepts incoming DICOM network traffic and passes received files to the renamer.
 *
 * <p>Controls a single embedded DICOM receiver and one file alteration monitor.
 */
public class DicomNetworkFileTransferAndDicomFileRenamingHandler implements ActionListener {

    /**
     * Only the parent frame and the input path are stored; the other arguments are not read here.
     */
    public DicomNetworkFileTransferAndDicomFileRenamingHandler(JFrame parentFrame,
                                                               String aETitle,
                                                               int portNumber,
                                                               String localDicomFilePath,
                                                               boolean bSaveRenamedFilesInSpecifiedDirectory,
                                                               String saveRenamedFilesInSpecifiedDirectoryPath,
                                                               boolean bDeleteFileAfterRenaming){
        m_parent = parentFrame;
        m_localDicomFilePath = localDicomFilePath;
    }

    /**
     * Call once to start. A missing or empty path, or a path that is not an existing directory,
     * leads straight to stopDicomServer, which notifies listeners with DICOM_SERVER_STOPPED.
     */
    public void startDicomFileRenamerService()
    {
        // The flag is only ever set to true, so an instance cannot be started again once it has
        // been stopped.
        if (m_stopRequested) {
            return;
        }
        if(null == m_localDicomFilePath || m_localDicomFilePath.length() == 0)
        {
            stopDicomServer();
            return;
        }


        m_localDicomFilePathAsFile = new File(m_localDicomFilePath);
        if(null == m_localDicomFilePathAsFile || !m_localDicomFilePathAsFile.exists() || !m_localDicomFilePathAsFile.isDirectory()) {
            stopDicomServer();
            return;
        }

        serviceStart(m_localDicomFilePathAsFile);
    }

    /**
     * Holding the lock while checking the stop flag means a concurrent stop either happens before
     * this, in which case nothing starts, or sees the new monitor field and stops it. A second
     * call while the monitor runs only logs a message.
     */
    private void startDicomFileAlterationMonitoring()
    {
        synchronized (m_serviceLock) {
            if (m_stopRequested) {
                return;
            }
            if (m_fileSystemAlterationMonitor != null) {
                System.out.println("File alteration monitor already running.");
                return;
            }

            m_fileSystemAlterationMonitor=new FilesystemAlterationMonitor();
            m_dicomFileAlterationListener= new DicomFileSystemAlterationListener(new File(m_localDicomFilePath));
            // Events from the monitor's listener reach actionPerformed on this object.
            m_dicomFileAlterationListener.addActionListener(this);
            m_fileSystemAlterationMonitor.addListener(new File(m_localDicomFilePath), m_dicomFileAlterationListener);
            m_fileSystemAlterationMonitor.start();
            System.out.println("File alteration monitor started.");
        }
    }

    /**
     * The fields are cleared under the lock and the monitor is stopped after the lock is released,
     * so other lock holders are not blocked while it shuts down.
     */
    private void stopDicomFileAlterationMonitoring()
    {
        FilesystemAlterationMonitor monitor;
        synchronized (m_serviceLock) {
            monitor = m_fileSystemAlterationMonitor;
            m_fileSystemAlterationMonitor = null;
            m_dicomFileAlterationListener = null;
        }
        if(monitor != null) {
            try {
                monitor.stop();
                System.out.println("File alteration monitor stopped.");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The flag is set before the receiver is stopped and under the same lock that
     * dicomReceiveTreadCode uses. A receiver start is therefore either already done and stopped
     * here, or it sees the flag and skips. Listeners are notified on the calling thread, which may
     * be a worker.
     */
    public synchronized void stopDicomServer()
    {
        synchronized (m_serviceLock) {
            m_stopRequested = true;
            m_dicomReceiver.stop();
        }
        stopDicomFileAlterationMonitoring();
        notifyActionListeners(this, NOTIFY_DICOM_SERVER_STOPPED, NOTIFY_DICOM_SERVER_STOPPED_ID);
    }

    private void serviceStart(File dicom_dir)
    {
        // list() returns null when the directory cannot be read; the names are used only to choose
        // the path and to label the dialog.
        m_dcm_filelist= dicom_dir.list();
        if (m_dcm_filelist == null) {
            System.out.println("Could not read DICOM input directory: " + dicom_dir.getAbsolutePath());
            stopDicomServer();
            return;
        }

        if(m_dcm_filelist.length > 0)
        {
            m_dualProgressBar = new DualProgressBar(m_parent, 100, 100, new Dimension(900, 150), false);
            m_dualProgressBar.setTitle("Analyzing Dicom Directory");
            m_dualProgressBar.setUpperProgress(0);
            m_dualProgressBar.setUpperLabel("        Total progress ");
            m_dualProgressBar.setUpperProgressVisible(false);
            m_dualProgressBar.setLowerLabel("<HTML><BR>     Analyzing Dicom image : "+ m_dcm_filelist[0] + "</HTML>");
            // The network side starts only in finished(), after the scan of existing files has
            // completed.
            SwingWorker worker = new SwingWorker(){
                @Override
                public Object construct() {
                    handleExistingFilesInDirectory(dicom_dir);
                    return null;
                }
                @Override
                public void finished() {
                    if (m_dualProgressBar != null) {
                        m_dualProgressBar.setVisible(false);
                    }
                    startDicomNetworkFiletransferHandler();
                }
            };
            worker.start();
        }
        else
        {
            // With an empty directory there is nothing to scan, so no dialog is shown.
            startDicomNetworkFiletransferHandler();
        }
    }

    private void handleExistingFilesInDirectory(File dicom_dir)
    {
        // Uses a listener separate from the monitor's. While the scan runs,
        // m_dicomFileAlterationListener is still null, so actionPerformed forwards event sources
        // unchanged.
        DicomFileSystemAlterationListener listener = new DicomFileSystemAlterationListener(new File(m_localDicomFilePath));
        listener.addActionListener(this);
        handleExistingFilesInDirectory(dicom_dir, listener);
    }

    /**
     * Walks the tree depth-first. An unreadable directory is skipped, and an empty one is handed
     * to the listener instead of being scanned.
     */
    private void handleExistingFilesInDirectory(File directory,
                                                DicomFileSystemAlterationListener listener)
    {
        File[] entries = directory.listFiles();
        if (entries == null) {
            System.out.println("Could not read incoming directory; contents kept: " + directory);
            return;
        } else if (entries.length == 0) {
            listener.moveEmptyInputDirectoryToTemporaryDirectory(directory);
            return;
        }
        out_for:
        for(int fileIndex=0; fileIndex < entries.length; ++fileIndex)
        {
            File incomingFile = entries[fileIndex];
            // The flag is checked before each entry so that a stop aborts a long scan.
            if (m_stopRequested) {
                return;
            }
            if (!listener.isManagedInput(incomingFile)) {
                continue out_for;
            }
            if(null != m_dualProgressBar) {
                // Progress is per listing level: entry 3 of 10 shows 30, and a subdirectory's own
                // listing starts again from 0.
                m_dualProgressBar.setLowerProgress((int) (100 * fileIndex / (double) entries.length));
                m_dualProgressBar.setLowerLabel("    Analyzing incoming file: " + incomingFile.getName());
            }
            if(incomingFile.isDirectory())
            {
                handleExistingFilesInDirectory(incomingFile, listener);
            }
            else
            {
                // A RuntimeException from one file is logged so that the remaining entries are
                // still handled.
                try {
                    listener.onFileCreate(incomingFile);
                } catch (RuntimeException e) {
                    System.out.println("Could not handle incoming file; original kept if not renamed: "
                            + incomingFile + ": " + e.getMessage());
                }
            }
        }
    }


    /**
     * Trims the text, maps punctuation to '_' and the listed accented letters to ASCII, then
     * shrinks runs of underscores. "Smith, John" becomes "Smith__John" and then "Smith_John".
     */
    private String eliminateIllegalFileSystemCharacters(String out)
    {
        out = out.trim();
        out = out.replace(' ', '_');
        out = out.replace(',', '_');
        out =out.replace(';', '_');
        out =out.replace('%', '_');
        out =out.replace('*', '_');
        out =out.replace('é', 'e');
        out =out.replace('è', 'e');
        out =out.replace('ö', 'o');
        out =out.replace('ü', 'u');
        out =out.replace('à', 'a');
        out =out.replace('ä', 'a');
        out =out.replace('Ö', 'O');
        out =out.replace('Ü', 'U');
        out =out.replace('@', '_');
        out =out.replace('#', '_');
        out =out.replace('?', '_');
        out =out.replace('¢', 'c');
        out =out.replace('!', '_');
        out =out.replace('§', '_');
        out =out.replace('¦', '_');
        out =out.replace('|', '_');
        out =out.replace('$', '_');
        out =out.replace('[', '_');
        out =out.replace(']', '_');
        out =out.replace(':', '_');
        out =out.replace('^', '_');
        out =out.replace('~', '_');
        out =out.replace('ç', 'c');
        out =out.replace('~', '_');
        out =out.replace('"', '_');
        out =out.replace('<', '_');
        out =out.replace('>', '_');
        // The replacements go from longest to shortest so that most runs of underscores end as
        // one; seven underscores become four, then two, then one.
        out=out.replace("____" , "_");
        out=out.replace("___" , "_");
        out=out.replace("__" , "_");

        return out;
    }

    /**
     * If the monitor fails to start with a RuntimeException, the whole service is stopped.
     */
    public void startFileAlterationAndRenamingThread()
    {
        SwingWorker worker = new SwingWorker(){
            @Override
            public Object construct() {
                System.out.println("File alteration monitor - thread started");
                try {
                    startDicomFileAlterationMonitoring();
                } catch (RuntimeException e) {
                    System.err.println("Could not start DICOM file monitor: " + e.getMessage());
                    stopDicomServer();
                }
                return null;
            }
            @Override
            public void finished() {
                System.out.println("File alteration monitor - thread stopped");

            }
        };
        worker.start();
    }

    /**
     * Each part is started through its own SwingWorker, so this code imposes no order between the
     * monitor and the receiver becoming active.
     */
    public void startDicomNetworkFiletransferHandler() {
        if (m_stopRequested) {
            return;
        }

        startFileAlterationAndRenamingThread();
        startDicomReceiveThread();
    }

    /**
     * The AE title and port come from the local node in the DicomNetworkNodes singleton. The
     * receiver writes into m_localDicomFilePath, which the monitor watches. The method always
     * returns 0.
     */
    private int dicomReceiveTreadCode() throws IOException
    {
        DicomNetworkNodes.getInstance().getRemoteDicomNetworkNode(DicomNetworkNodes.getInstance().getSelectedRemoteDicomNodeNumber());
        DicomNetworkNode localDcmNode = DicomNetworkNodes.getInstance().getLocalHostDicomNetworkNode();
        // Starting inside the lock, after the flag check, keeps stopDicomServer from running
        // between the check and the start.
        synchronized (m_serviceLock) {
            if (m_stopRequested) {
                return 0;
            }
            m_dicomReceiver.start(localDcmNode.getReceiveAEtitle(),
                localDcmNode.getDicomReceivePortNumber(),
                m_localDicomFilePath);
        }
        return 0;
    }

    /**
     * Any IOException or RuntimeException during startup stops the service, which sends
     * DICOM_SERVER_STOPPED to listeners.
     */
    private void startDicomReceiveThread()
    {
        SwingWorker worker = new SwingWorker(){
            @Override
            public Object construct() {
                System.out.println("Dicom network file receiving : thread started");
                try {
                    dicomReceiveTreadCode();
                } catch (IOException | RuntimeException e) {
                    System.err.println("Could not start DICOM server: " + e.getMessage());
                    stopDicomServer();
                }
                return null;
            }
            @Override
            public void finished() {
                System.out.println("Dicom network file receiving : thread finished");
            }
        };
        worker.start();
    }

    /**
     * Doubles every backslash, one character at a time: C:\a\b becomes C:\\a\\b.
     */
    private String generateProperWindowsCommand(String str)
    {
        String out="";
        for(int i=0 ; i < str.length() ; ++i)
        {
            if(str.substring(i,i+1).compareTo("\\") == 0)
                out+=("\\\\");
            else
                out+=str.substring(i,i+1);
        }
        return out;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (m_stopRequested) {
            return;
        }
        if(e.getID() == NOTIFY_DICOM_FILE_RENAMED_ID) {
            Object notifier = e.getSource();
            // An event without a source falls back to the outgoing file of the monitor's listener,
            // if the monitor is running.
            if (notifier == null && m_dicomFileAlterationListener != null) {
                notifier = m_dicomFileAlterationListener.getOutgoingFile();
            }
            notifyActionListeners(notifier,
                    NOTIFY_DICOM_FILE_RENAMED,
                    NOTIFY_DICOM_FILE_RENAMED_ID);
        }
        if(e.getID() == NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID) {
            Object notifier = e.getSource();
            if (notifier == null && m_dicomFileAlterationListener != null) {
                notifier = m_dicomFileAlterationListener.getOutgoingFile();
            }
            notifyActionListeners(notifier,
                    NOTIFY_DICOM_FILE_UNEXPECTED_EOF, NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID);
        }
    }

    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    public void addActionListener(ActionListener e)
    {
        m_actionListeners.add(e);
    }

    /**
     * Each listener gets its own new ActionEvent, built with the ID and the command string.
     */
    private void notifyActionListeners(Object source,
                                       String notifyCommand,
                                       int notifyCommandID)
    {
        Iterator<ActionListener> listeners = m_actionListeners.iterator();
        while(listeners.hasNext()){
            listeners.next().actionPerformed(new ActionEvent(source,
                    notifyCommandID, notifyCommand));
        }
    }

    /**
     * Appends one CRLF-terminated comma-separated line to logMRDicomRenamedFiles.txt in the home
     * directory. The series number appears both as the second and the tenth field, and the series
     * UID is last. An IOException is printed and not rethrown.
     */
    public void writeMRIRenamingLogFile(FileInfo fInfo)  {
        FileWriter fileWriter;
        try {
            String logMRDicomRenamedFileName =m_homeDir+ System.getProperty("file.separator") + "logMRDicomRenamedFiles.txt";
            File logMRDicomRenamedFile = new File(logMRDicomRenamedFileName);
            System.out.println("Writing to log file : " + logMRDicomRenamedFileName);
            if(!logMRDicomRenamedFile.exists())
                fileWriter = new FileWriter(logMRDicomRenamedFileName);
            else
                fileWriter = new FileWriter(logMRDicomRenamedFileName , true);

            // try-with-resources closes the writer, which also flushes the line, even if an append
            // fails.
            try (fileWriter) {
                fileWriter.append(fInfo.getPatientName() + ",");
                fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
                fileWriter.append(fInfo.getSeriesDescription() + ",");
                fileWriter.append(fInfo.getAcquisitionDate() + ",");
                fileWriter.append(fInfo.getAcquisitionTime() + ",");

                fileWriter.append(fInfo.getPixelWidth() + ",");
                fileWriter.append(fInfo.getPixelHeight() + ",");
                fileWriter.append(fInfo.getPixelDepth() + ",");
                fileWriter.append(fInfo.getSliceThickness() + ",");

                fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
                fileWriter.append(fInfo.getTR() + ",");
                fileWriter.append(fInfo.getEchoTime() + ",");

                fileWriter.append(fInfo.getImageWidth() + ",");
                fileWriter.append(fInfo.getImageHeight() + ",");

                fileWriter.append(fInfo.getSeriesInstanceUID());
                fileWriter.write("\r\n");
            }
        } catch (IOException e) {
            System.out.println("Error creating file : ~/logMRFileName.txt");
        }
    }

    /**
     * Writes the same kind of line to logCTDicomRenamedFiles.txt, but with the series UID first
     * and CT exposure and contrast fields added. The line keeps a comma after its last field.
     */
    public void writeCTRenamingLogFile(FileInfo fInfo)  {
        FileWriter fileWriter;
        try {
            String logCTDicomRenamedFileName =m_homeDir+ System.getProperty("file.separator") + "logCTDicomRenamedFiles.txt";
            File logCTDicomRenamedFile = new File(logCTDicomRenamedFileName);
            System.out.println("Writing to log file : " + logCTDicomRenamedFileName);
            if(!logCTDicomRenamedFile.exists())
                fileWriter = new FileWriter(logCTDicomRenamedFileName);
            else
                fileWriter = new FileWriter(logCTDicomRenamedFileName , true);

            try (fileWriter) {
                fileWriter.append(fInfo.getSeriesInstanceUID() + ",");
                fileWriter.append(fInfo.getPatientName() + ",");
                fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
                fileWriter.append(fInfo.getSeriesDescription() + ",");
                fileWriter.append(fInfo.getAcquisitionDate() + ",");
                fileWriter.append(fInfo.getAcquisitionTime() + ",");

                fileWriter.append(fInfo.get_CT_CTDIvol() + ",");
                fileWriter.append(fInfo.get_CTXRayTubeCurrent() + ",");
                fileWriter.append(fInfo.get_CT_KVP() + ",");
                fileWriter.append(fInfo.get_CT_ExposureTime() + ",");
                fileWriter.append(fInfo.get_CT_ExposureModulationType() + ",");
                fileWriter.append(fInfo.get_CT_DistanceSourceToDetector() + ",");
                fileWriter.append(fInfo.get_CT_DistanceSourceToPatient() + ",");
                fileWriter.append(fInfo.get_CT_DataCollectionDiameter() + ",");
                fileWriter.append(fInfo.get_CT_ReconstructionTargetCenterPatient() + ",");
                fileWriter.append(fInfo.get_CT_FilterType() + ",");
                fileWriter.append(fInfo.get_CT_ConvolutionKernel() + ",");

                fileWriter.append(fInfo.getPixelWidth() + ",");
                fileWriter.append(fInfo.getPixelHeight() + ",");
                fileWriter.append(fInfo.getPixelDepth() + ",");
                fileWriter.append(fInfo.getSliceThickness() + ",");

                fileWriter.append(fInfo.get_CT_ContrastBolusIngredientConcentration() + ",");
                fileWriter.append(fInfo.get_CT_ContrastFlowRate() + ",");
                fileWriter.append(fInfo.get_CT_ContrastBolusStartTime() + ",");
                fileWriter.append(fInfo.get_CT_ContrastBolusStopTime() + ",");
                fileWriter.append(fInfo.get_CT_ContrastBolusTotalDose() + ",");

                fileWriter.write("\r\n");
            }
        } catch (IOException e) {
            System.out.println("Error creating file : ~/logCTFileName.txt");
        }
    }

    /**
     * Uses the same column order as the MR log, written to logFluoroscopyDicomRenamedFiles.txt.
     */
    public void writeFluoroscopyRenamingLogFile(FileInfo fInfo)  {
        FileWriter fileWriter;
        try {
            String logFluoroscopyDicomRenamedFileName =m_homeDir+ System.getProperty("file.separator") + "logFluoroscopyDicomRenamedFiles.txt";
            File logFluoroscopyDicomRenamedFile = new File(logFluoroscopyDicomRenamedFileName);
            System.out.println("Writing to log file : " + logFluoroscopyDicomRenamedFileName);
            if(!logFluoroscopyDicomRenamedFile.exists())
                fileWriter = new FileWriter(logFluoroscopyDicomRenamedFileName);
            else
                fileWriter = new FileWriter(logFluoroscopyDicomRenamedFileName , true);

            try (fileWriter) {
                fileWriter.append(fInfo.getPatientName() + ",");
                fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
                fileWriter.append(fInfo.getSeriesDescription() + ",");
                fileWriter.append(fInfo.getAcquisitionDate() + ",");
                fileWriter.append(fInfo.getAcquisitionTime() + ",");

                fileWriter.append(fInfo.getPixelWidth() + ",");
                fileWriter.append(fInfo.getPixelHeight() + ",");
                fileWriter.append(fInfo.getPixelDepth() + ",");
                fileWriter.append(fInfo.getSliceThickness() + ",");

                fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
                fileWriter.append(fInfo.getTR() + ",");
                fileWriter.append(fInfo.getEchoTime() + ",");

                fileWriter.append(fInfo.getImageWidth() + ",");
                fileWriter.append(fInfo.getImageHeight() + ",");

                fileWriter.append(fInfo.getSeriesInstanceUID());
                fileWriter.write("\r\n");
            }
        } catch (IOException e) {
            System.out.println("Error creating file : ~/logCTFileName.txt");
        }
    }

    private final JFrame m_parent;
    /**
     * Guards the monitor fields and the receiver start and stop, pairing each start with the stop
     * flag.
     */
    private final Object m_serviceLock = new Object();
    private final EmbeddedDcmReceiver m_dicomReceiver = new EmbeddedDcmReceiver();
    /**
     * Volatile because worker threads read it without taking the lock.
     */
    private volatile boolean m_stopRequested;
    private final String m_localDicomFilePath;
    private File m_localDicomFilePathAsFile;
    private FilesystemAlterationMonitor m_fileSystemAlterationMonitor;
    private DicomFileSystemAlterationListener m_dicomFileAlterationListener;
    private String[] m_dcm_filelist;
    /**
     * Created only when the input directory has entries at startup; otherwise it stays null.
     */
    private DualProgressBar m_dualProgressBar;
    LinkedList<ActionListener> m_actionListeners = new LinkedList<>();
    public static final String NOTIFY_DICOM_FILE_RENAMED = "DICOM_FILE_RENAMED";
    /**
     * The IDs 0, 1 and 2 are what actionPerformed and outside listeners compare against getID().
     */
    public static final int NOTIFY_DICOM_FILE_RENAMED_ID=0;
    public static final String NOTIFY_DICOM_FILE_UNEXPECTED_EOF = "DICOM_FILE_UNEXPECTED_EOF";
    public static final int NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID=1;

    public static final String NOTIFY_DICOM_SERVER_STOPPED = "DICOM_SERVER_STOPPED";
    public static final int NOTIFY_DICOM_SERVER_STOPPED_ID=2;

    /**
     * Directory where the three renaming logs are written.
     */
    private final String m_homeDir = System.getProperty("user.home");
}
