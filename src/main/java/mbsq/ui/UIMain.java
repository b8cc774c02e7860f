/*
 * Main application window that applies the saved display language, builds three tabs (settings and
 * launcher, coil geometry file editor, MR data loader and viewer) and a menu bar with a File menu
 * and a language menu, then shows itself at a fixed size. main creates it on the event thread. The
 * coil geometry tab rereads the configured coil file each time it is selected.
 */
package mbsq.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import mbsq.quarito.lib.CustomFileDialog;
import mbsq.spectrim.i18n.DisplayLanguageMenu;

public class UIMain extends javax.swing.JFrame
{

   private final MBSQSettingsAndLauncherPanel m_contentPanel;
   private CoilFileViewerEditor m_coilFileEditorPanel;
   private final GlobalSettingsMBSQ m_globSettings = GlobalSettingsMBSQ.getInstance();
   private final MRDataLoaderAndViewerPanel m_oldDicomDataLoaderPanel;

   /**
    * The saved language is applied first, before any component is created. initComponents must run
    * before the menu bar is used below, because it creates MainMBSQMenuBar.
    */
   public UIMain() {

      DisplayLanguageMenu.applySavedLanguage();

      this.initComponents();
      this.m_contentPanel = new MBSQSettingsAndLauncherPanel();
      this.m_coilFileEditorPanel = new CoilFileViewerEditor(m_globSettings.getCoilGeometryFile());
      this.m_oldDicomDataLoaderPanel = new MRDataLoaderAndViewerPanel( this ) ;


      JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.addTab( "MBSQ Settings and Launcher", this.m_contentPanel );
      tabbedPane.addTab( "Coil Geometry File", this.m_coilFileEditorPanel );
      tabbedPane.addTab( "MR data loader/viewer", this.m_oldDicomDataLoaderPanel );

      // Index 1 depends on the addTab order above. Rereading the file from the global settings on
      // every selection shows the path currently configured, not the one given at construction.
      tabbedPane.addChangeListener((e) -> {
          JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
          int index = sourceTabbedPane.getSelectedIndex();
          if (index == 1) { // Když je zobrazen "Coil Geometry File" tab
              this.m_coilFileEditorPanel.openAndDisplayFile(GlobalSettingsMBSQ.getInstance().getCoilGeometryFile());
          }
      });

      this.setContentPane(tabbedPane);

      // Appended after the File menu that initComponents already put on the bar.
      MainMBSQMenuBar.add( new DisplayLanguageMenu( this ) );
      this.setJMenuBar(MainMBSQMenuBar);

      // pack lays out the components, then the fixed 1920 by 1024 size replaces the packed size
      // and the window is centred on screen.
      this.pack();
      this.setSize(new Dimension(1920, 1024));
      this.setLocationRelativeTo(null);
      this.setVisible(true);
   }

   /**
    * Creates the File menu and its two items and sets the window to exit on close. The GroupLayout
    * only reserves a 912 by 550 gap on the frame's default content pane.
    */
   private void initComponents( ) {

        MainMBSQMenuBar = new javax.swing.JMenuBar();
        MBSQFileMenu = new javax.swing.JMenu();
        OpenMBSQFileMenuItem = new javax.swing.JMenuItem();
        MountDicomDirectoryMenuItem = new javax.swing.JMenuItem();

        MBSQFileMenu.setText("File Menu");

        OpenMBSQFileMenuItem.setText("Open MBSQ-simulation file");
        MBSQFileMenu.add(OpenMBSQFileMenuItem);

        MountDicomDirectoryMenuItem.setText("Mount Dicom directory");
        MountDicomDirectoryMenuItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MountDicomDirectoryMenuItemActionPerformed(evt);
            }
        });
        MBSQFileMenu.add(MountDicomDirectoryMenuItem);

        MainMBSQMenuBar.add(MBSQFileMenu);

        this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);


        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 912, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 550, Short.MAX_VALUE)
        );
        this.pack();
   }

   /**
    * Opens a CustomFileDialog starting in the user's home directory, with "dcm" passed as the
    * extension argument.
    */
   private void MountDicomDirectoryMenuItemActionPerformed(ActionEvent evt) {
        String dir = System.getProperty("user.home");
        CustomFileDialog mountDicomDir = new CustomFileDialog(this, dir, "dcm");
        mountDicomDir.setVisible(true);
   }

   /**
    * Construction is posted to the event queue because the constructor builds and shows Swing
    * components.
    */
   public static void main(String[] args) {
      java.awt.EventQueue.invokeLater(UIMain::new);
   }

   private JMenu MBSQFileMenu;
   private JMenuBar MainMBSQMenuBar;
   private JMenuItem MountDicomDirectoryMenuItem;
   private JMenuItem OpenMBSQFileMenuItem;

}
