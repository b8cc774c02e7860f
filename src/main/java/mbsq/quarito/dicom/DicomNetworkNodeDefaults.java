/*
 * Holds the DICOM network settings as one shared Properties object, built on the first
 * getInstance() call and backed by a file in the user's home folder. The file's entries are
 * layered over a fixed defaults table, so getProperty falls back key by key. Values set later stay
 * in memory until save() writes them. Read and write errors are printed and leave the in-memory
 * values in place, so startup goes on with the defaults.
 */
package mbsq.quarito.dicom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The DICOM network settings, kept in the properties file ~/.dicomNetworkNodeDefaults.properties.
 * Keys not in the file fall back to the defaults below: the folders IN, OUT and TEMP under
 * ~/JMRUI-Siemens-DICOM, the AE title DICOMSPECTRO and the port 11112.
 */
public class DicomNetworkNodeDefaults extends Properties {

    /**
     * Synchronized, so threads calling at the same moment share one instance, and the file is read
     * only once.
     */
    public static synchronized DicomNetworkNodeDefaults getInstance() {
        if (s_instance == null) {
            s_instance = new DicomNetworkNodeDefaults(new File(System.getProperty("user.home"), ".dicomNetworkNodeDefaults.properties"));
        }
        return s_instance;
    }

    private DicomNetworkNodeDefaults(File settingsFile) {
        // The defaults become Properties' fallback table, not its entries, so store() in save()
        // writes only entries read from the file or set since.
        super(createDefaults());
        m_settingsFile = settingsFile;
        // A missing file, or a path that is a folder, leaves only the defaults.
        if (settingsFile.isFile()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                load(in);
            } catch (IOException e) {
                System.out.println("Could not read DICOM network settings " + settingsFile + ": " + e.getMessage());
            }
        }
    }

    private static Properties createDefaults() {
        // With a home of /home/u, the IN folder becomes /home/u/JMRUI-Siemens-DICOM/IN.
        String baseDir = System.getProperty("user.home") + File.separator + "JMRUI-Siemens-DICOM" + File.separator;
        Properties defaults = new Properties();
        defaults.setProperty("CURRENT_RENAME_INPUT_PATH", baseDir + "IN");
        defaults.setProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY", baseDir + "OUT");
        defaults.setProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY", baseDir + "TEMP");
        defaults.setProperty("LOCAL_HOST_DICOM_RECEIVE_AETITLE", "DICOMSPECTRO");
        // Kept as text; DicomNetworkNodes trims it and parses it as an int.
        defaults.setProperty("LOCAL_HOST_DICOM_RECEIVE_PORT", "11112");
        return defaults;
    }

    public synchronized void save() {
        // FileOutputStream truncates, so the whole file is rewritten each time.
        try (OutputStream out = new FileOutputStream(m_settingsFile)) {
            store(out, "DICOM network settings");
        } catch (IOException e) {
            System.out.println("Could not save DICOM network settings " + m_settingsFile + ": " + e.getMessage());
        }
    }

    private static DicomNetworkNodeDefaults s_instance;
    private final File m_settingsFile;
}
