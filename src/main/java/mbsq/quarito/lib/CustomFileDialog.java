package mbsq.quarito.lib;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal file dialog that browses from a start directory and filters by one file extension.
 * Directories can be chosen too.
 */
public class CustomFileDialog extends JDialog
{

   private final JFileChooser m_fileChooser;

   public CustomFileDialog(Frame owner, String startDirectory, String extension) {
      super(owner, "Choose ." + extension + " file or directory", true);
      m_fileChooser = new JFileChooser(startDirectory);
      m_fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      m_fileChooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
      // Approve and cancel both close the dialog.
      m_fileChooser.addActionListener(e -> dispose());
      setContentPane(m_fileChooser);
      pack();
      setLocationRelativeTo(owner);
   }
}
