/*
 * Shows a fixed, always-on-top window of program information: a bold title, a version label and a
 * scrollable read-only text with funding, contact, contributor and citation details. The
 * constructor builds the components and makes the window visible at once, so callers need only
 * create the object. main sets the Nimbus look and feel when it is installed, then creates the
 * window on the event dispatch thread.
 */
package mbsq.spectrim.popups;

public class PopupAbout extends javax.swing.JFrame {

    /**
     * Creates new form PopupAbout
     */
    public PopupAbout() {
        // The constructor shows the window as soon as the components are built, so a plain new
        // PopupAbout() is enough to display it.
        initComponents();
        setVisible(true);
    }

    /**
     * This method is called from within the constructor to initialise the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelMain = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        jLabel15 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();

        // Closing disposes only this window and leaves the rest of the application running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SpectrIm - About");
        setAlwaysOnTop(true);

        jPanelMain.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Row 0 holds the title panel and row 1 the text; only row 1 has weights, so on resize the
        // extra space goes to the text.
        jPanelMain.setLayout(new java.awt.GridBagLayout());

        jScrollPane1.setPreferredSize(new java.awt.Dimension(357, 350));

        // The text can be selected but not edited.
        jTextArea1.setEditable(false);
        jTextArea1.setColumns(30);
        jTextArea1.setFont(new java.awt.Font("Calibri", 0, 14)); // NOI18N
        // Wrapping at the 30-column width avoids a horizontal scroll bar for the long lines below.
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        // Single text block: funding acknowledgements, a contact address, a contributor list and a
        // citation request, separated by blank lines.
        jTextArea1.setText("\nFor the realisation of this program funding was received from the following sources: \n\n- EU Marie Curie FP7-PEOPLE-2012-ITN project TRANSACT (PITN-GA-2012-316679).\n- European Union's Horizon 2020 research and innovation program under the Marie Sklodowska-Curie grant agreement No 813120.\n- Swiss National Science Foundation grant number 182569 & 207997.\n \nContact: contact@lab.example\n\nContributors:\nSam Rivera, Pat Quinn, Alex Morgan, Drew Ellis, Max Carter, Chris Taylor, Lee Jordan, Jo Hart, Kai Lin\n\nCiting SpectrIm:\nIf you found this plugin useful for your research, please cite:\n1. Rivera, Sam, Jamie Lee, Chris Taylor, Robin Park, and Alex Morgan. \"Automatic quality control in clinical 1H MRSI of brain cancer.\" NMR in Biomedicine (2016).\n\n© Alex Morgan, Sam Rivera, 2017-2026");
        jTextArea1.setMinimumSize(new java.awt.Dimension(104, 350));
        jTextArea1.setName(""); // NOI18N
        // The scroll pane sizes its view from this preferred size, so the scrollable area is 334
        // by 450 pixels whatever the text length.
        jTextArea1.setPreferredSize(new java.awt.Dimension(334, 450));
        // Clicking the text does not take keyboard focus.
        jTextArea1.setRequestFocusEnabled(false);
        jScrollPane1.setViewportView(jTextArea1);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // ipadx and ipady add to the component's own size inside its cell, which widens the window
        // as a whole.
        gridBagConstraints.ipadx = 593;
        gridBagConstraints.ipady = 146;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelMain.add(jScrollPane1, gridBagConstraints);

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 0, 8, 0));
        jPanel1.setMinimumSize(new java.awt.Dimension(237, 188));
        jPanel1.setPreferredSize(new java.awt.Dimension(237, 96));
        // Zero rows with one column stacks the two labels vertically in cells of equal height.
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        // Style 1 is Font.BOLD; style 0 above is plain.
        jLabel15.setFont(new java.awt.Font("Calibri", 1, 36)); // NOI18N
        jLabel15.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel15.setText("SpectrIm-QMRS");
        jPanel1.add(jLabel15);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("3.0.4 alpha international");
        jPanel1.add(jLabel1);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 483;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jPanelMain.add(jPanel1, gridBagConstraints);

        getContentPane().add(jPanelMain, java.awt.BorderLayout.CENTER);

        // pack must follow all the add calls, because it sizes the window from the preferred sizes
        // of what is already added.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // The look and feel is set before any component exists, so every component built later
            // uses it; if Nimbus is not installed the loop ends with the default unchanged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is only logged, and the window still opens with the default look and
            // feel.
            java.util.logging.Logger.getLogger(PopupAbout.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(PopupAbout.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(PopupAbout.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(PopupAbout.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The window is created on the event dispatch thread, as Swing requires.
                new PopupAbout().setVisible(true);
            }
        });
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables
}
