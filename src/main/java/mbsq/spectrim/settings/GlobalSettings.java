/*
 * A lazily created singleton holding the key-value pairs loaded from the settings file in the
 * user's home directory. The getters return null for any key the file lacks.
 */
package mbsq.spectrim.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * SpectrIm-QMRS settings, read once from the properties file ~/.spectrim-qmrs.properties.
 * A missing file or key gives null.
 */
public class GlobalSettings {

    public static final String FILE_NAME = ".spectrim-qmrs.properties";
    public static final String VIEWER_MODE = "viewerMode";
    public static final String CLINICAL_PATIENT_DATABASE_ROOT = "clinicalPatientDatabaseRoot";

    private static GlobalSettings instance;

    private final Properties m_properties = new Properties();

    private GlobalSettings() {
        File file = new File(System.getProperty("user.home"), FILE_NAME);
        // A missing path or a directory skips loading and leaves the properties empty.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                m_properties.load(in);
            } catch (IOException ex) {
                // The error is only printed. Whatever was loaded before the failure stays, and
                // missing keys read as null.
                System.out.println("Could not read settings file " + file + ": " + ex.getMessage());
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls still create one instance and read the file once.
     */
    public static synchronized GlobalSettings getInstance() {
        if (instance == null) {
            instance = new GlobalSettings();
        }
        return instance;
    }

    public String getViewerMode() {
        return m_properties.getProperty(VIEWER_MODE);
    }

    public String getClinicalPatientDatabaseRoot() {
        return m_properties.getProperty(CLINICAL_PATIENT_DATABASE_ROOT);
    }
}
