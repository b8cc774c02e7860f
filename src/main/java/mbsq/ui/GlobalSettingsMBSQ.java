/*
 * Holds the program's settings as one shared object, created on first request, that reads a
 * properties file in the user's home folder once and keeps the values in memory. Only the coil
 * geometry path is read or written here. Setting it writes the whole property set back to the file
 * at once, so the file and memory agree after each successful set. A failed read is printed and
 * leaves the settings empty. Changes other processes make to the file later are not seen.
 */
package mbsq.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * MBSQ settings, kept in the properties file ~/.mbsq.properties.
 */
public class GlobalSettingsMBSQ
{

   public static final String FILE_NAME = ".mbsq.properties";
   public static final String COIL_GEOMETRY_FILE = "coilGeometryFile";

   private static GlobalSettingsMBSQ m_instance;

   /**
    * The home folder is looked up when the single instance is built, so changing user.home
    * afterwards does not move the file.
    */
   private final File m_settingsFile = new File(System.getProperty("user.home"), FILE_NAME);
   private final Properties m_properties = new Properties();

   /**
    * A missing file, or a path that is a folder, is skipped without a message and the settings
    * start empty.
    */
   private GlobalSettingsMBSQ() {
      if (m_settingsFile.isFile()) {
         try (InputStream in = new FileInputStream(m_settingsFile)) {
            m_properties.load(in);
         } catch (IOException ex) {
            System.out.println("Could not read settings file " + m_settingsFile + ": " + ex.getMessage());
         }
      }
   }

   /**
    * Synchronized so that two threads asking at the same time cannot each build an instance and
    * read the file twice.
    */
   public static synchronized GlobalSettingsMBSQ getInstance() {
      if (m_instance == null) {
         m_instance = new GlobalSettingsMBSQ();
      }
      return m_instance;
   }

   /** @return the chosen coil geometry file, or null if none is chosen */
   public File getCoilGeometryFile() {
      String path = m_properties.getProperty(COIL_GEOMETRY_FILE);
      // A key that is missing or holds only whitespace both count as no choice. For example, "  "
      // gives null, not a File named by spaces.
      return path == null || path.isBlank() ? null : new File(path);
   }

   /** Stores the coil geometry file and saves the settings file. */
   public void setCoilGeometryFile(File coilGeometryFile) throws IOException {
      // The absolute form is stored, so a relative choice stays valid when the working folder
      // changes. A null argument fails here with a NullPointerException, before the file is
      // touched.
      m_properties.setProperty(COIL_GEOMETRY_FILE, coilGeometryFile.getAbsolutePath());
      // The stream replaces the file's contents, so every property held in memory is written
      // again, with the given header comment. A write failure reaches the caller, but the new
      // value stays in memory.
      try (OutputStream out = new FileOutputStream(m_settingsFile)) {
         m_properties.store(out, "MBSQ settings");
      }
   }
}
