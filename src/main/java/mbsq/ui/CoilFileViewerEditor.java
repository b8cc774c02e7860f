/*
 * A panel with a Save button and a file label above a monospaced, scrolling text area. The
 * constructor wires Save and loads the given file through openAndDisplayFile, which can be called
 * again later to switch files. m_file is the file Save writes to. It is null when no file was
 * given or the read failed, and the button is enabled only when it is set.
 */
package mbsq.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the text of the coil geometry file, lets the user edit it and save it.
 */
public class CoilFileViewerEditor extends JPanel
{

   private final JLabel m_fileLabel = new JLabel();
   private final JTextArea m_textArea = new JTextArea();
   private final JButton m_saveButton = new JButton("Save");
   private File m_file;

   public CoilFileViewerEditor(File coilGeometryFile) {
      super(new BorderLayout());
      m_textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
      m_saveButton.addActionListener(e -> saveFile());

      JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
      top.add(m_saveButton);
      top.add(m_fileLabel);
      add(top, BorderLayout.NORTH);
      add(new JScrollPane(m_textArea), BorderLayout.CENTER);
      openAndDisplayFile(coilGeometryFile);
   }

   /** Shows the file's text; without a readable file the editor is empty and cannot save. */
   public void openAndDisplayFile(File coilGeometryFile) {
      m_file = coilGeometryFile;
      // The text is cleared first, so a null or unreadable file never leaves the previous file's
      // text showing.
      m_textArea.setText("");
      if (coilGeometryFile == null) {
         m_fileLabel.setText("No coil geometry file chosen (MBSQ Settings and Launcher tab).");
      } else {
         try {
            m_textArea.setText(Files.readString(coilGeometryFile.toPath(), StandardCharsets.UTF_8));
            // Moves the caret to the start, so the view opens at the top of the file.
            m_textArea.setCaretPosition(0);
            m_fileLabel.setText(coilGeometryFile.getAbsolutePath());
         } catch (IOException ex) {
            // Dropping the file disables Save, so the empty area cannot overwrite the unreadable
            // file.
            m_file = null;
            m_fileLabel.setText("Could not read " + coilGeometryFile.getAbsolutePath() + ": " + ex.getMessage());
         }
      }
      m_saveButton.setEnabled(m_file != null);
   }

   private void saveFile() {
      try {
         // Writes the whole text area as UTF-8, the same encoding it was read with, in place of
         // the file's content. A failure leaves the text in the editor and is shown in a dialog.
         Files.writeString(m_file.toPath(), m_textArea.getText(), StandardCharsets.UTF_8);
      } catch (IOException ex) {
         JOptionPane.showMessageDialog(this, "Could not save " + m_file.getAbsolutePath() + ": " + ex.getMessage(),
               "Error", JOptionPane.ERROR_MESSAGE);
      }
   }
}
