package mbsq.quarito.automaticprocessing;

import java.io.File;
import java.util.List;

/**
 * Automatic processing of received spectroscopy files. Nothing in this program turns it on, so
 * isActive() is false and the DICOM listener only stores and reports the files.
 */
public class AutomaticProcessingFileHandler {

    public static boolean isActive() {
        return false;
    }

    public static AutomaticProcessingFileHandler getInstance() {
        return s_instance;
    }

    public void processSpectroscopyFile(File spectroscopyFile, List<String> referencedImageUIDs) {
        throw new UnsupportedOperationException("Automatic processing is not part of this program: " + spectroscopyFile);
    }

    private static final AutomaticProcessingFileHandler s_instance = new AutomaticProcessingFileHandler();
}
