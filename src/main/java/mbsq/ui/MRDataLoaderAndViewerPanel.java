/*
 * Keeps a growing list of files the user picks and shows the selected one as an image on the right
 * of a split pane. Loading only appends the files and selects the last one. That selection change
 * fires the list listener, which calls showFile. showFile tries ImageIO first and falls back to
 * reading the file as DICOM with PixelMed, taking its first frame as an 8-bit image. Read failures
 * and unsupported files appear as text in the viewer label instead of escaping as exceptions.
 */
package mbsq.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import com.pixelmed.dicom.DicomException;
import com.pixelmed.display.ConsumerFormatImageMaker;
import com.pixelmed.display.SourceImage;

/**
 * MR data loader/viewer tab: loads MR data files and shows the selected one as an image, where
 * the installed image readers or, for DICOM images, PixelMed can read it.
 */
public class MRDataLoaderAndViewerPanel extends JPanel
{

   private final JFrame m_parentFrame;
   /**
    * Files are not opened or checked when added, and the same file can appear more than once.
    */
   private final DefaultListModel<File> m_loadedFiles = new DefaultListModel<>();
   private final JList<File> m_fileList = new JList<>(m_loadedFiles);
   /**
    * One label serves both uses: it shows either an icon or a message, never both, because
    * showFile clears both first.
    */
   private final JLabel m_viewer = new JLabel("", JLabel.CENTER);

   public MRDataLoaderAndViewerPanel(JFrame parentFrame) {
      super(new BorderLayout());
      m_parentFrame = parentFrame;

      JButton loadButton = new JButton("Load MR data...");
      loadButton.addActionListener(e -> loadFiles());
      m_fileList.addListSelectionListener(e -> {
         // Skips the intermediate events sent while a selection change is still in progress, so
         // each change loads the file once.
         if (!e.getValueIsAdjusting()) {
            showFile(m_fileList.getSelectedValue());
         }
      });

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttons.add(loadButton);
      add(buttons, BorderLayout.NORTH);
      add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_fileList), new JScrollPane(m_viewer)),
            BorderLayout.CENTER);
   }

   private void loadFiles() {
      // The dialog always starts in the home folder. Unlike the settings panel, it does not
      // remember the last folder used.
      JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
      chooser.setMultiSelectionEnabled(true);
      if (chooser.showOpenDialog(m_parentFrame) == JFileChooser.APPROVE_OPTION) {
         for (File file : chooser.getSelectedFiles()) {
            m_loadedFiles.addElement(file);
         }
         // size - 1 is the last file just added. For example, two files already listed plus three
         // new ones select index 4, and the listener then shows that file.
         m_fileList.setSelectedIndex(m_loadedFiles.size() - 1);
      }
   }

   private void showFile(File file) {
      // Clearing first means a null selection leaves an empty viewer, and a failed read does not
      // leave the previous image behind.
      m_viewer.setIcon(null);
      m_viewer.setText("");
      if (file == null) {
         return;
      }
      try {
         // ImageIO.read returns null, rather than throwing, when no installed reader accepts the
         // file, and that null is what triggers the DICOM attempt.
         BufferedImage image = ImageIO.read(file);
         if (image == null) {
            // DICOM: the first frame, windowed to 8 bits as PixelMed displays it
            SourceImage dicomImage = new SourceImage(file.getPath());
            // The 8-bit frame is made only when frame 0 yields an image. Otherwise image stays
            // null and the "no image reader" text is shown.
            if (dicomImage.getBufferedImage(0) != null) {
               image = ConsumerFormatImageMaker.makeEightBitFrame(dicomImage, 0);
            }
         }
         if (image == null) {
            m_viewer.setText("No image reader for " + file.getName());
         } else {
            m_viewer.setIcon(new ImageIcon(image));
         }
      } catch (IOException | DicomException ex) {
         // Covers both plain I/O failures and PixelMed's DICOM parse errors, and shows the message
         // in place of an image.
         m_viewer.setText("Could not read " + file.getName() + ": " + ex.getMessage());
      }
   }
}
