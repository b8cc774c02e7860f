/*
 * A Swing panel that configures and runs a DICOM network receiver. It shows the stored local AE
 * title, port and three working folders (incoming, renamed, temporary) from
 * DicomNetworkNodeDefaults, and saves each folder the user picks at once. It starts or stops a
 * DicomNetworkFileTransferAndDicomFileRenamingHandler, and the Start and Stop buttons keep at most
 * one of the two enabled. Construction redirects System.out and System.err of the whole process
 * into the output text area. The handler reports back through actionPerformed, which moves work
 * onto the event thread, drops the handler on its stopped event and re-fires file events to this
 * panel's listeners under the panel's own IDs.
 */
package mbsq.quarito.dicom;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import mbsq.quarito.lib.JTextAreaWithPopUpMenu;
import mbsq.quarito.lib.SwingWorker;
import mbsq.spectrim.i18n.SwingFormI18n;

/**
 * Implements ActionListener so that it can register itself on the handler it creates; handler
 * events arrive in actionPerformed.
 */
public class DicomNetworkListenerPropertiesPanel extends JPanel implements ActionListener {

  /**
   * Creates new form DicomNetworkListenerPropertiesPanel
   */
  public DicomNetworkListenerPropertiesPanel()
  {
   // initComponents must run first, because configurePropertiesDisclosure and the label updates
   // below use the components it creates.
   initComponents();
   configurePropertiesDisclosure();
   // This constructor shows the stored paths as they are. It does not check that the folders
   // exist, creates no fallback folders and leaves m_parent null.
   DicomNetworkNodeDefaults defs = DicomNetworkNodeDefaults.getInstance();
   m_incomingDicomPathLabel.setText(defs.getProperty("CURRENT_RENAME_INPUT_PATH"));
   m_renameToLocalPathLabel.setText(defs.getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY"));
   m_temporaryDICOMDirectoryLabel.setText(defs.getProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY"));
   m_AETitleTextField.setText(defs.getProperty("LOCAL_HOST_DICOM_RECEIVE_AETITLE"));
   m_localPortnumberTextField.setText(defs.getProperty("LOCAL_HOST_DICOM_RECEIVE_PORT"));
   // The redirection applies to the whole JVM: after these two setters, every System.out and
   // System.err write from any class goes through m_outputStream to the text area, with file
   // logging switched on. A second panel instance replaces it with its own stream.
   m_outputStream = new JTextFieldAndErrorLogFileOutputStream(new ByteArrayOutputStream());
   m_outputStream.setJTextAreaToWriteTo(m_textAreaWithPopUpMenu);
   m_outputStream.setLoggingToFile(true);
   m_printStream = new PrintStream(m_outputStream);
   System.setOut(m_printStream);
   System.setErr(m_printStream);
  }

  /**
   * Same setup as the no-argument constructor, plus a fallback for each of the three stored
   * folders. A folder that does not exist is replaced by a subfolder of a fixed base folder under
   * the user home, which is created, shown in its label and saved to the defaults.
   */
  public DicomNetworkListenerPropertiesPanel(JFrame parent)
  {
    initComponents();
    configurePropertiesDisclosure();
    DicomNetworkNodeDefaults defs = DicomNetworkNodeDefaults.getInstance();
    m_incomingDicomPathLabel.setText(defs.getProperty("CURRENT_RENAME_INPUT_PATH"));
    m_renameToLocalPathLabel.setText(defs.getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY"));

    // Create standard directories under the user home if the configured ones do not exist

    String inputPath = defs.getProperty("CURRENT_RENAME_INPUT_PATH");
    // These diagnostics run before System.out is redirected further down, so they go to whatever
    // stream was current and not to this panel's text area.
    System.out.println("CURRENT_RENAME_INPUT_PATH = " + inputPath);
    System.out.println("defs = " + defs);

    File indir=new File(inputPath);
    System.out.println("Indir "+indir.getAbsolutePath());
    if(!indir.exists()){
      System.out.println("Indir does not exist!"+indir.getAbsolutePath());


      // mkdir creates only one level, so the base folder must exist before its IN subfolder can be
      // made. For example, with user.home /home/u and separator /, the fallback becomes
      // /home/u/<base>/IN.
      File baseDir = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator"));
      if(!baseDir.exists()) baseDir.mkdir();

      m_incomingDicomPathLabel.setText(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"IN");
      File test = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"IN");

      if(!test.exists())
        test.mkdir();

      // Storing and saving right away means the next construction finds an existing folder and
      // takes the else branch.
      defs.setProperty("CURRENT_RENAME_INPUT_PATH",System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"IN");
      DicomNetworkNodeDefaults.getInstance().save();
    }else{

      // The label shows the absolute form, so a relative stored path such as data/in appears
      // resolved against the working directory. The stored property itself is left unchanged.
      m_incomingDicomPathLabel.setText(indir.getAbsolutePath());
    }

    // Same fallback as above for the renamed-files folder, using an OUT subfolder.
    File outdir=new File(defs.getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY"));
    System.out.println("Outdir "+outdir.getAbsolutePath());
    if(!outdir.exists()){
      System.out.println("Outdir does not exist!"+outdir.getAbsolutePath());

      File baseDir = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator"));
      if(!baseDir.exists()) baseDir.mkdir();

      m_renameToLocalPathLabel.setText(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"OUT");
      File test = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"OUT");

      if(!test.exists())
        test.mkdir();

      defs.setProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY",System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"OUT");
      DicomNetworkNodeDefaults.getInstance().save();
    }else{

      m_renameToLocalPathLabel.setText(outdir.getAbsolutePath());
    }

    // Same fallback for the intermediate folder, using a TEMP subfolder. The File used for mkdir
    // carries a trailing separator, but the saved property does not.
    File tempdir=new File(defs.getProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY"));
    System.out.println("Tempdir "+tempdir.getAbsolutePath());
    if(!tempdir.exists()){
      System.out.println("Tempdir does not exist!"+tempdir.getAbsolutePath());

      File baseDir = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator"));
      if(!baseDir.exists()) baseDir.mkdir();

      m_temporaryDICOMDirectoryLabel.setText(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"TEMP");
      File test = new File(System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"TEMP"+System.getProperty("file.separator"));

      if(!test.exists())
        test.mkdir();

      defs.setProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY",System.getProperty("user.home")+ System.getProperty("file.separator") + "JMRUI-Siemens-DICOM" +System.getProperty("file.separator")+"TEMP");
      DicomNetworkNodeDefaults.getInstance().save();
    }else{

      m_temporaryDICOMDirectoryLabel.setText(tempdir.getAbsolutePath());
    }


    m_AETitleTextField.setText(defs.getProperty("LOCAL_HOST_DICOM_RECEIVE_AETITLE"));
    m_localPortnumberTextField.setText(defs.getProperty("LOCAL_HOST_DICOM_RECEIVE_PORT"));
    // Only this constructor sets m_parent. It is handed to the handler when the listener starts.
    m_parent = parent;
    // The redirection happens after the folder checks, so only output written from here on reaches
    // the text area.
    m_outputStream = new JTextFieldAndErrorLogFileOutputStream(new ByteArrayOutputStream());
    m_outputStream.setJTextAreaToWriteTo(m_textAreaWithPopUpMenu);
    m_outputStream.setLoggingToFile(true);
    m_printStream = new PrintStream(m_outputStream);
    System.setOut(m_printStream);
    System.setErr(m_printStream);
    JPopupMenu popUp = new JPopupMenu();
    JMenuItem ClearItem = new JMenuItem("Clear");
    m_textAreaWithPopUpMenu.add(popUp);
  }

  /**
   * Listeners are kept in registration order and are never removed. Each one receives HIDE_FRAME
   * and the re-fired file events through notifyActionListeners.
   */
  public void addActionListener(ActionListener listener)
  {
    m_actionListeners.add(listener);
  }

  /**
   * On the first call, the Close button is swapped out of this panel's GroupLayout for a centred
   * FlowLayout row that holds Close, so the row takes Close's place in both axes. Each action is
   * inserted just before Close. With [Close] the index is 1-1=0, giving [A, Close]. A second call
   * uses 2-1=1, giving [A, B, Close].
   */
  public void addFooterAction(JButton action)
  {
    if (m_footerActions == null)
    {
      m_footerActions = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
      // The cast relies on initComponents having set a GroupLayout on this panel.
      GroupLayout layout = (GroupLayout) getLayout();
      layout.replace(m_closeButton, m_footerActions);
      m_footerActions.add(m_closeButton);
    }

    m_footerActions.add(action, m_footerActions.getComponentCount() - 1);
    revalidate();
    repaint();
  }

  /**
   * Keeps the toggle's selected state, the settings visibility and the tooltip key in step. It is
   * called by the toggle's own handler and directly by callers.
   */
  public void setServerPropertiesExpanded(boolean expanded)
  {
    m_propertiesToggleButton.setSelected(expanded);
    m_propertiesScrollPane.setVisible(expanded);
    SwingFormI18n.bindTooltip(
      m_propertiesToggleButton,
      expanded ? "dicom.collapse" : "dicom.expand");
    revalidate();
    repaint();
    // The window is packed only when this panel is the content pane of a showing JFrame. A panel
    // embedded inside another frame's layout therefore never resizes its host window.
    Window window = SwingUtilities.getWindowAncestor(this);
    if (window instanceof JFrame)
    {
      JFrame frame = (JFrame) window;
      if (frame.isShowing() && frame.getContentPane() == this)
      {
        window.pack();
      }
    }
  }

  /**
   * Called from each constructor after initComponents. The toggle shows the tree's collapsed icon
   * while unselected and the expanded icon while selected, so it reads like a tree node. The
   * captions, buttons and border are bound to message keys through SwingFormI18n.
   */
  private void configurePropertiesDisclosure()
  {
    m_propertiesToggleButton.setIcon(UIManager.getIcon("Tree.collapsedIcon"));
    m_propertiesToggleButton.setSelectedIcon(UIManager.getIcon("Tree.expandedIcon"));

    SwingFormI18n.bindText(m_propertiesToggleButton, "dicom.server");
    SwingFormI18n.bindTooltip(m_propertiesToggleButton, "dicom.expand");

    SwingFormI18n.bindText(m_startDicomNetworkListenerButton, "dicom.start");
    SwingFormI18n.bindText(m_stopDicomNetworkListenerButton, "dicom.stop");
    SwingFormI18n.bindBorder(jPanel2, "dicom.output");

    SwingFormI18n.bindText(jLabel1, "dicom.aeTitle");
    SwingFormI18n.bindText(jLabel2, "dicom.port");
    SwingFormI18n.bindText(jLabel3, "dicom.incoming");
    SwingFormI18n.bindText(jLabel4, "dicom.renamed");
    SwingFormI18n.bindText(jLabel5, "dicom.temporary");

    SwingFormI18n.bindText(m_setIncomingDicomFilePathButton, "dicom.chooseIncoming");
    SwingFormI18n.bindText(m_setDirectoryToPutRenamedDicomsIntoButton, "dicom.chooseRenamed");
    SwingFormI18n.bindText(m_setTemporaryDirectoryButton, "dicom.chooseTemporary");

    SwingFormI18n.bindText(m_renameIncomingDicomFilesCheckbox, "dicom.rename");
    SwingFormI18n.bindText(m_deleteDicomFileAfterRenamingCheckBox, "dicom.delete");
    SwingFormI18n.bindText(m_closeButton, "ui.close");

    // The three path labels hold file-system paths rather than translatable text, so they are
    // flagged with the skip-localization client property.
    for (JLabel field : new JLabel[] { m_incomingDicomPathLabel, m_renameToLocalPathLabel, m_temporaryDICOMDirectoryLabel })
    {
      field.putClientProperty("spectrim.i18n.skipLocalization", Boolean.TRUE);
    }
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jProgressBar1 = new javax.swing.JProgressBar();
    m_propertiesToggleButton = new javax.swing.JToggleButton();
    m_propertiesScrollPane = new javax.swing.JScrollPane();
    m_serverDetailsPanel = new javax.swing.JPanel();
    m_listenerButtonsPanel = new javax.swing.JPanel();
    jPanel1 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    m_AETitleTextField = new javax.swing.JTextField();
    jLabel2 = new javax.swing.JLabel();
    m_localPortnumberTextField = new javax.swing.JTextField();
    m_setIncomingDicomFilePathButton = new javax.swing.JButton();
    m_renameIncomingDicomFilesCheckbox = new javax.swing.JCheckBox();
    m_incomingDicomPathLabel = new javax.swing.JLabel();
    m_setDirectoryToPutRenamedDicomsIntoButton = new javax.swing.JButton();
    m_deleteDicomFileAfterRenamingCheckBox = new javax.swing.JCheckBox();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    m_renameToLocalPathLabel = new javax.swing.JLabel();
    m_setTemporaryDirectoryButton = new javax.swing.JButton();
    jLabel5 = new javax.swing.JLabel();
    m_temporaryDICOMDirectoryLabel = new javax.swing.JLabel();
    jPanel2 = new javax.swing.JPanel();
    m_startDicomNetworkListenerButton = new javax.swing.JButton();
    m_stopDicomNetworkListenerButton = new javax.swing.JButton();
    m_textAreaScrollPane = new javax.swing.JScrollPane();
    m_textAreaWithPopUpMenu = new JTextAreaWithPopUpMenu();
    m_closeButton = new javax.swing.JButton();

    // The toggle is drawn left-aligned with no border or fill, so it looks like a section header
    // rather than a button.
    m_propertiesToggleButton.setText("DICOM server");
    m_propertiesToggleButton.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
    m_propertiesToggleButton.setBorderPainted(false);
    m_propertiesToggleButton.setContentAreaFilled(false);
    m_propertiesToggleButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_propertiesToggleButtonActionPerformed(evt);
      }
    });

    // Hidden at start to match the toggle's unselected state; setServerPropertiesExpanded keeps
    // the two in step from then on.
    m_propertiesScrollPane.setVisible(false);

    jLabel1.setText("Local AE-title");

    jLabel2.setText("Local port number");

    m_setIncomingDicomFilePathButton.setText("Set DICOM incoming path");
    m_setIncomingDicomFilePathButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_setIncomingDicomFilePathButtonActionPerformed(evt);
      }
    });

    // The rename and delete options are fixed on and disabled, so the user sees the setting but
    // cannot change it here.
    m_renameIncomingDicomFilesCheckbox.setSelected(true);
    m_renameIncomingDicomFilesCheckbox.setText("Rename incoming Dicom file(s)");
    m_renameIncomingDicomFilesCheckbox.setEnabled(false);

    // These placeholder texts are overwritten by the constructors with the stored or fallback
    // paths.
    m_incomingDicomPathLabel.setText(">> incoming dicom files  path <<");

    m_setDirectoryToPutRenamedDicomsIntoButton.setText("Set DICOM renaming path");
    m_setDirectoryToPutRenamedDicomsIntoButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_setDirectoryToPutRenamedDicomsIntoButtonActionPerformed(evt);
      }
    });

    m_deleteDicomFileAfterRenamingCheckBox.setSelected(true);
    m_deleteDicomFileAfterRenamingCheckBox.setText("Delete incominig DICOM file(s) after renaming");
    m_deleteDicomFileAfterRenamingCheckBox.setEnabled(false);

    jLabel3.setText("Local dicom path (incoming)");

    jLabel4.setText("Local dicom path (renamed)");

    m_renameToLocalPathLabel.setText(">> dicom file path (renaming) <<");

    m_setTemporaryDirectoryButton.setText("Set DICOM temporary path");
    m_setTemporaryDirectoryButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_setTemporaryDirectoryButtonActionPerformed(evt);
      }
    });

    jLabel5.setText("Local dicom temp path");

    m_temporaryDICOMDirectoryLabel.setText(">> dicom file path (renaming) <<");

    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    // Horizontally, the three folder buttons share one row, the five captions form a column, and
    // the text fields and path labels stretch in a second column.
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(m_setIncomingDicomFilePathButton, 0, 288, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(m_setDirectoryToPutRenamedDicomsIntoButton, 0, 292, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(m_setTemporaryDirectoryButton, 0, 320, Short.MAX_VALUE))
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(jLabel1)
              .addComponent(jLabel2)
              .addComponent(jLabel3)
              .addComponent(jLabel4)
              .addComponent(jLabel5))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(m_temporaryDICOMDirectoryLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)
              .addComponent(m_localPortnumberTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)
              .addComponent(m_AETitleTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)
              .addComponent(m_incomingDicomPathLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)
              .addComponent(m_renameToLocalPathLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 687, Short.MAX_VALUE)))
          .addGroup(jPanel1Layout.createSequentialGroup()
            .addComponent(m_renameIncomingDicomFilesCheckbox, javax.swing.GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(m_deleteDicomFileAfterRenamingCheckBox)))
        .addContainerGap())
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(jLabel1)
          .addComponent(m_AETitleTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(m_localPortnumberTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(jLabel2))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(m_incomingDicomPathLabel))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(m_renameToLocalPathLabel)
          .addComponent(jLabel4))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(m_temporaryDICOMDirectoryLabel)
          .addComponent(jLabel5))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(m_renameIncomingDicomFilesCheckbox)
          .addComponent(m_deleteDicomFileAfterRenamingCheckBox))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(m_setIncomingDicomFilePathButton)
          .addComponent(m_setTemporaryDirectoryButton)
          .addComponent(m_setDirectoryToPutRenamedDicomsIntoButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("DICOM network output"));

    m_startDicomNetworkListenerButton.setText("Start Dicom network listener..");
    m_startDicomNetworkListenerButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_startDicomNetworkListenerButtonActionPerformed(evt);
      }
    });

    m_stopDicomNetworkListenerButton.setText("Stop Dicom network listener");
    // Stop starts disabled. The Start handler enables it and stopDicomServer disables it, so at
    // most one of Start and Stop is enabled at any time.
    m_stopDicomNetworkListenerButton.setEnabled(false);
    m_stopDicomNetworkListenerButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_stopDicomNetworkListenerButtonActionPerformed(evt);
      }
    });

    // Both scrollbars are always shown; the 20 columns by 8 rows below set only the area's
    // preferred size.
    m_textAreaScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    m_textAreaScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    m_textAreaWithPopUpMenu.setColumns(20);
    m_textAreaWithPopUpMenu.setRows(8);
    m_textAreaScrollPane.setViewportView(m_textAreaWithPopUpMenu);

    javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(m_textAreaScrollPane)
    );
    // The output area is at least 90 pixels tall and may grow without limit.
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(m_textAreaScrollPane, 90, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );

    javax.swing.GroupLayout m_serverDetailsPanelLayout = new javax.swing.GroupLayout(m_serverDetailsPanel);
    m_serverDetailsPanel.setLayout(m_serverDetailsPanelLayout);
    m_serverDetailsPanelLayout.setHorizontalGroup(
      m_serverDetailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(jPanel1)
    );
    m_serverDetailsPanelLayout.setVerticalGroup(
      m_serverDetailsPanelLayout.createSequentialGroup()
      .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
    );

    // The settings panel sits inside this scroll pane, and the scroll pane is the component that
    // gets hidden and shown.
    m_propertiesScrollPane.setViewportView(m_serverDetailsPanel);

    javax.swing.GroupLayout m_listenerButtonsPanelLayout = new javax.swing.GroupLayout(m_listenerButtonsPanel);
    m_listenerButtonsPanel.setLayout(m_listenerButtonsPanelLayout);
    m_listenerButtonsPanelLayout.setHorizontalGroup(
      m_listenerButtonsPanelLayout.createSequentialGroup()
      .addComponent(m_startDicomNetworkListenerButton)
      .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
      .addComponent(m_stopDicomNetworkListenerButton)
      .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    m_listenerButtonsPanelLayout.setVerticalGroup(
      m_listenerButtonsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
      .addComponent(m_startDicomNetworkListenerButton)
      .addComponent(m_stopDicomNetworkListenerButton)
    );

    m_closeButton.setText("Close");
    m_closeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        m_closeButtonActionPerformed(evt);
      }
    });

    // The main layout stacks, from top to bottom: the Start/Stop row, the toggle, the settings
    // pane, the output box, and Close centred by flexible gaps on both sides.
    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addComponent(m_propertiesToggleButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(m_propertiesScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(m_listenerButtonsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(m_closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 423, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // The settings pane's height ranges from 0 to its preferred size, so it takes no space while
    // hidden. The output box alone has an unlimited maximum, so it takes any spare height.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addComponent(m_listenerButtonsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(m_propertiesToggleButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(m_propertiesScrollPane, 0, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(m_closeButton)
        .addContainerGap())
    );
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Reads the toggle's new selected state, which Swing has already flipped before the action
   * fires.
   */
  private void m_propertiesToggleButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_propertiesToggleButtonActionPerformed
  {//GEN-HEADEREND:event_m_propertiesToggleButtonActionPerformed
    setServerPropertiesExpanded(m_propertiesToggleButton.isSelected());
  }//GEN-LAST:event_m_propertiesToggleButtonActionPerformed

  /**
   * Starts the chooser at the stored incoming folder only if that folder still exists, otherwise
   * at the working directory. Cancel leaves both label and defaults untouched, while a choice is
   * shown and saved at once.
   */
  private void m_setIncomingDicomFilePathButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_setIncomingDicomFilePathButtonActionPerformed
  {//GEN-HEADEREND:event_m_setIncomingDicomFilePathButtonActionPerformed
    String currPath = DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_INPUT_PATH");
    File incomingDicomFilesPath = null;
    if(currPath != null && new File(currPath).exists()){
      incomingDicomFilesPath = getDicomDirectory(new File(currPath));
    } else{
      incomingDicomFilesPath = getDicomDirectory(null);
    }
    if(incomingDicomFilesPath == null) return;
    m_incomingDicomPathLabel.setText(incomingDicomFilesPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().setProperty("CURRENT_RENAME_INPUT_PATH",incomingDicomFilesPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().save();
  }//GEN-LAST:event_m_setIncomingDicomFilePathButtonActionPerformed

  /**
   * The panel hides nothing itself. It fires HIDE_FRAME (ID 0) with this panel as the source and
   * leaves the hiding to its listeners.
   */
  private void m_closeButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_closeButtonActionPerformed
  {//GEN-HEADEREND:event_m_closeButtonActionPerformed
    notifyActionListeners(this,HIDE_FRAME_STRING,HIDE_FRAME_ID);
  }//GEN-LAST:event_m_closeButtonActionPerformed

  /**
   * Same flow as the incoming-path chooser, for the renamed-files folder.
   */
  private void m_setDirectoryToPutRenamedDicomsIntoButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_setDirectoryToPutRenamedDicomsIntoButtonActionPerformed
  {//GEN-HEADEREND:event_m_setDirectoryToPutRenamedDicomsIntoButtonActionPerformed
    String currPath = DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY");
    File renameDicomFilesToPath = null;
    if(currPath != null && new File(currPath).exists()){
      renameDicomFilesToPath = getDicomDirectory(new File(currPath));
    } else{
      renameDicomFilesToPath = getDicomDirectory(null);
    }
    if(renameDicomFilesToPath == null) return;
    m_renameToLocalPathLabel.setText(renameDicomFilesToPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().setProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY",renameDicomFilesToPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().save();
  }//GEN-LAST:event_m_setDirectoryToPutRenamedDicomsIntoButtonActionPerformed

  /**
   * A non-null handler means a listener is already running or stopping, so a repeated click does
   * nothing.
   */
  private void m_startDicomNetworkListenerButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_startDicomNetworkListenerButtonActionPerformed
  {//GEN-HEADEREND:event_m_startDicomNetworkListenerButtonActionPerformed
    if(m_dicomNetworkFiletransferHandler != null) return;
    System.out.println("Started: m_startDicomNetworkListenerButtonActionPerformed");
    // The paths are read from the defaults at start time, so a folder chosen while a listener runs
    // takes effect only at the next start.
    String in_path =  DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_INPUT_PATH");
    String rename_path =  DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY");
    System.out.println("Started: in path and out path defined");

    m_dicomNetworkFiletransferHandler = new DicomNetworkFileTransferAndDicomFileRenamingHandler(
      m_parent,
      "DICOMSPECTRO",
      104,
      in_path,
      true,
      rename_path,
      true
      );
    // This panel is registered before the service starts, so events fired once it runs reach
    // actionPerformed.
    m_dicomNetworkFiletransferHandler.addActionListener(this);
    m_startDicomNetworkListenerButton.setEnabled(false);
    m_stopDicomNetworkListenerButton.setEnabled(true);
    m_dicomNetworkFiletransferHandler.startDicomFileRenamerService();
  }//GEN-LAST:event_m_startDicomNetworkListenerButtonActionPerformed

  private void m_stopDicomNetworkListenerButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_stopDicomNetworkListenerButtonActionPerformed
  {//GEN-HEADEREND:event_m_stopDicomNetworkListenerButtonActionPerformed
    stopDicomServer();
  }//GEN-LAST:event_m_stopDicomNetworkListenerButtonActionPerformed

  /**
   * The enabled state of Stop doubles as an in-progress flag. It is cleared at once, so a second
   * call before the server has stopped does nothing. The handler field stays set until the
   * handler's stopped event arrives in actionPerformed, which also re-enables Start.
   */
  public void stopDicomServer()
  {
    if(m_dicomNetworkFiletransferHandler != null
      && m_stopDicomNetworkListenerButton.isEnabled())
    {
      m_stopDicomNetworkListenerButton.setEnabled(false);
      // The field is captured in a final local, so the worker stops this handler even if the field
      // changes meanwhile.
      final DicomNetworkFileTransferAndDicomFileRenamingHandler handler = m_dicomNetworkFiletransferHandler;
      SwingWorker worker = new SwingWorker()
      {
        public Object construct()
        {
          handler.stopDicomServer();
          return null;
        }
      };
      worker.start();
    }
  }

  /**
   * Same flow as the incoming-path chooser, for the intermediate folder.
   */
  private void m_setTemporaryDirectoryButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_setTemporaryDirectoryButtonActionPerformed
  {//GEN-HEADEREND:event_m_setTemporaryDirectoryButtonActionPerformed
    String currPath = DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY");
    File tempDicomFilesPath = null;
    if(currPath != null && new File(currPath).exists()){
      tempDicomFilesPath = getDicomDirectory(new File(currPath));
    } else{
      tempDicomFilesPath = getDicomDirectory(null);
    }
    if(tempDicomFilesPath == null) return;
    m_temporaryDICOMDirectoryLabel.setText(tempDicomFilesPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().setProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY",tempDicomFilesPath.getAbsolutePath());
    DicomNetworkNodeDefaults.getInstance().save();
  }//GEN-LAST:event_m_setTemporaryDirectoryButtonActionPerformed

  /**
   * Each listener gets a fresh ActionEvent with obj as source, eventType as ID and eventString as
   * command. The events are delivered synchronously, on the calling thread, in registration order.
   */
  private void notifyActionListeners(Object obj, String eventString, int eventType)
  {
    Iterator it = m_actionListeners.iterator();
    while(it.hasNext())
    {
      ((ActionListener) it.next()).actionPerformed(new ActionEvent(obj,eventType,eventString));
    }
  }

  /**
   * Lets the user pick a directory only, not a file. Returns null on cancel.
   */
  private File getDicomDirectory(File startLocation)
  {
    // A null start location lets the constructor pick the chooser's default directory. It is then
    // replaced by the start location or by the canonical working directory. If resolving the
    // canonical path fails, the constructor's directory stays in effect.
    JFileChooser fileChooser = new JFileChooser(startLocation);
    try
    {
      File f = new File((new File(".")).getCanonicalPath());
      fileChooser.setCurrentDirectory(startLocation != null ? startLocation : f);
    }
    catch (java.io.IOException e)
    {
    }
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int result = fileChooser.showOpenDialog(this);
    // Null on cancel, so the caller keeps the folder as it was.
    File selected_dir = null;
    // Any result other than approve, such as cancel or a dialog error, leaves selected_dir null.
    switch (result)
    {
      case JFileChooser.APPROVE_OPTION:
        selected_dir = fileChooser.getSelectedFile();
        break;
      default:
        break;
    }
    return selected_dir;
  }

  /**
   * Receives events from the handler. A call made off the event dispatch thread is re-posted there
   * and returns at once, so all field and button changes below happen on that thread in order of
   * arrival.
   */
  @Override
  public void actionPerformed(final ActionEvent e)
  {
    if(!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(new Runnable ()
      {
        public void run()
        {
          actionPerformed(e);
        }
      }
      );
      return;
    }

    // ID 2: the handler's server has stopped
    if(e.getID() == DicomNetworkFileTransferAndDicomFileRenamingHandler.NOTIFY_DICOM_SERVER_STOPPED_ID)
    {
      // A stopped event from a handler that is no longer current is ignored, so it cannot clear a
      // newer handler or flip the buttons.
      if(e.getSource() == m_dicomNetworkFiletransferHandler)
      {
        m_dicomNetworkFiletransferHandler = null;
        m_startDicomNetworkListenerButton.setEnabled(true);
        m_stopDicomNetworkListenerButton.setEnabled(false);
      }
      return;
    }

    // With no current handler, file events are dropped rather than forwarded.
    if(m_dicomNetworkFiletransferHandler == null) return;

    // Handler IDs are translated into this panel's own numbering. Handler 0 becomes
    // NOTIFY_DICOM_FILE_RENAMED_ID (1), and handler 1 becomes NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID
    // (2). The event source stays the one the handler sent (the stored file's path), not this
    // panel.
    if(e.getID() == DicomNetworkFileTransferAndDicomFileRenamingHandler.NOTIFY_DICOM_FILE_RENAMED_ID)
    {
      notifyActionListeners(e.getSource(),  NOTIFY_DICOM_FILE_RENAMED,  NOTIFY_DICOM_FILE_RENAMED_ID);
    }

    if( e.getID() == DicomNetworkFileTransferAndDicomFileRenamingHandler.NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID)
    {
      notifyActionListeners(e.getSource(),  NOTIFY_DICOM_FILE_UNEXPECTED_EOF,  NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID);
    }
  }

  /**
   * The listeners notified by notifyActionListeners; they are only ever added, never removed.
   */
  private LinkedList<ActionListener> m_actionListeners = new LinkedList<ActionListener>();

  /**
   * The one live handler. Start sets it and only its own stopped event clears it; while it is
   * null, Start may create a new one.
   */
  private DicomNetworkFileTransferAndDicomFileRenamingHandler m_dicomNetworkFiletransferHandler;

  /**
   * Command strings sent to panel listeners; each one pairs with the ID constant of the same event
   * below.
   */
  public static final String HIDE_FRAME_STRING = "HIDE_FRAME";
  public static final String NOTIFY_DICOM_FILE_RENAMED = "DICOM_FILE_RENAMED";
  public static final String NOTIFY_DICOM_FILE_UNEXPECTED_EOF = "UNEXPECTED_EOF";

  /**
   * Panel event IDs: 0 is the hide request, 1 a renamed file and 2 an unexpected end of file.
   * Listeners compare against these constants, not the handler's.
   */
  public static final int NOTIFY_DICOM_FILE_UNEXPECTED_EOF_ID = 2;
  public static final int    HIDE_FRAME_ID = 0;
  public static final int    NOTIFY_DICOM_FILE_RENAMED_ID = 1;

  /**
   * Null when the panel is built with the no-argument constructor.
   */
  private JFrame m_parent;
  /**
   * Kept as fields so that the streams installed as System.out and System.err stay referenced by
   * this panel.
   */
  private PrintStream m_printStream;
  private JTextFieldAndErrorLogFileOutputStream m_outputStream;
  /**
   * Created by the first addFooterAction call and null until then.
   */
  private JPanel m_footerActions;

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JProgressBar jProgressBar1;
  private javax.swing.JTextField m_AETitleTextField;
  private javax.swing.JButton m_closeButton;
  private javax.swing.JCheckBox m_deleteDicomFileAfterRenamingCheckBox;
  private javax.swing.JLabel m_incomingDicomPathLabel;
  private javax.swing.JTextField m_localPortnumberTextField;
  private javax.swing.JToggleButton m_propertiesToggleButton;
  private javax.swing.JScrollPane m_propertiesScrollPane;
  private javax.swing.JPanel m_serverDetailsPanel;
  private javax.swing.JPanel m_listenerButtonsPanel;
  private javax.swing.JCheckBox m_renameIncomingDicomFilesCheckbox;
  private javax.swing.JLabel m_renameToLocalPathLabel;
  private javax.swing.JButton m_setDirectoryToPutRenamedDicomsIntoButton;
  private javax.swing.JButton m_setIncomingDicomFilePathButton;
  private javax.swing.JButton m_setTemporaryDirectoryButton;
  private javax.swing.JButton m_startDicomNetworkListenerButton;
  private javax.swing.JButton m_stopDicomNetworkListenerButton;
  private javax.swing.JLabel m_temporaryDICOMDirectoryLabel;
  private javax.swing.JScrollPane m_textAreaScrollPane;
  private mbsq.quarito.lib.JTextAreaWithPopUpMenu m_textAreaWithPopUpMenu;
  // End of variables declaration//GEN-END:variables

}
