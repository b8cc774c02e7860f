/*
 * Builds a one-row settings panel that shows the coil geometry path from the shared settings and
 * lets the user replace it through a file dialog. The text field is read-only, so the button is
 * the only way to change the value. A chosen file is saved to the settings first, and the field
 * changes only after the save succeeds, so the field never shows a path that failed to save. The
 * path is read once when the panel is built, so changes made elsewhere later do not appear here.
 */
package mbsq.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings tab of the MBSQ main window: the coil geometry file is chosen here and stored in
 * GlobalSettingsMBSQ.
 */
public class MBSQSettingsAndLauncherPanel extends JPanel
{

   private final JTextField m_coilGeometryFileField = new JTextField(60);
   private final JButton m_chooseCoilGeometryFileButton = new JButton("Choose...");

   public MBSQSettingsAndLauncherPanel() {
      super(new BorderLayout());
      File coilGeometryFile = GlobalSettingsMBSQ.getInstance().getCoilGeometryFile();
      // No saved choice shows as an empty field rather than the text "null".
      m_coilGeometryFileField.setText(coilGeometryFile == null ? "" : coilGeometryFile.getAbsolutePath());
      m_coilGeometryFileField.setEditable(false);
      m_chooseCoilGeometryFileButton.addActionListener(e -> chooseCoilGeometryFile());

      JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
      row.add(new JLabel("Coil geometry file:"));
      row.add(m_coilGeometryFileField);
      row.add(m_chooseCoilGeometryFileButton);
      add(row, BorderLayout.NORTH);
   }

   private void chooseCoilGeometryFile() {
      GlobalSettingsMBSQ settings = GlobalSettingsMBSQ.getInstance();
      File current = settings.getCoilGeometryFile();
      // The dialog opens in the folder of the current file. With no current file it gets a null
      // folder, which JFileChooser treats as its default folder.
      JFileChooser chooser = new JFileChooser(current == null ? null : current.getParentFile());
      chooser.setDialogTitle("Choose coil geometry file");
      // Cancel, or a dialog error, returns before any setting is written, so the stored path and
      // the field stay as they were.
      if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
         return;
      }
      File chosen = chooser.getSelectedFile();
      try {
         settings.setCoilGeometryFile(chosen);
         // The field changes only after the settings file is written. If the write throws, the
         // field keeps the old path, but the new path is already held in memory.
         m_coilGeometryFileField.setText(chosen.getAbsolutePath());
      } catch (IOException ex) {
         JOptionPane.showMessageDialog(this, "Could not save the settings: " + ex.getMessage(), "Error",
               JOptionPane.ERROR_MESSAGE);
      }
   }
}
