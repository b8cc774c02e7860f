/*
 * Edits two integer settings of the morphologic filter that live in the shared Globals singleton.
 * The constructor lays out one label and text field per setting and fills the fields from Globals
 * through displayValues. getValues parses the fields back into Globals and reports a parse failure
 * in a message box. The button panel drives both methods: OK and Apply write the values back,
 * Cancel reloads the stored values before hiding, and Defaults resets Globals and redisplays.
 */
package mbsq.gdbasedmrperfusion;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mbsq.quarito.lib.Globals;
import mbsq.quarito.lib.MessageBox;

public class MorphologicFilterParametersDlg extends JDialog {

	private JFrame parent;
	private JTextField m_kernalSize;
	private JTextField m_minimumPercentageThreshold;
	private JPanel mainPanel;
	private static final long serialVersionUID = 3487495845819393L; 

	/**
	 * create dialog
	 * @param parent 	parent frame of this dialog
	 */
	public MorphologicFilterParametersDlg(JFrame parent) {
		super(parent, "Morphologic filter-parameters");
		this.parent = parent;

		// Each text field spans three grid columns while its label takes one.
		int valueGridWidth = 3;
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;

		getContentPane().setLayout(new BorderLayout());

		//add main panel and center it in window
		mainPanel= new JPanel(new GridBagLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		c.gridx = 0;
		c.gridwidth = 1;
		c.gridy = 0;
		mainPanel.add(new JLabel("Kernal size [pnt]"), c);
		c.gridx = 1;
		c.gridwidth = valueGridWidth;
		c.gridy = 0;
		mainPanel.add(m_kernalSize = new JTextField("", 10), c);

		c.gridx = 0;
		c.gridwidth = 1;
		c.gridy = 1;
		mainPanel.add(new JLabel("Minimal thresshold (percentage)"), c);
		c.gridx = 1;
		c.gridwidth = valueGridWidth;
		c.gridy = 1;
		mainPanel.add(m_minimumPercentageThreshold = new JTextField("", 10), c);		

		getContentPane().add(new ButtonPanel(this), BorderLayout.SOUTH);

		// The later pack() call resizes the window to the layout's preferred size, so the final
		// size comes from the components.
		setSize(450, 180);

		displayValues();
		pack();
	}

	/**
	 * set the globale parameters into dialog box
	 */
	public void displayValues() {
		Globals globs = Globals.getInstance();

		// String concatenation turns the stored values into the text shown in the fields.
		m_kernalSize.setText("" + globs.m_morphologicKernalSizeMR);
		m_minimumPercentageThreshold.setText("" + globs.m_minimumTressholdPercentageMR);
	}

	/**
	 * get parameters from dialog box which is entered by user
	 * @return true, values are feasible
	 */
	public boolean getValues() {
		Globals globs = Globals.getInstance();

		try {					
			// Integer.valueOf throws NumberFormatException on empty or non-integer text such as
			// "3.5". If the kernel field parses but the threshold field does not, the kernel value
			// is already stored in Globals when false is returned.
			globs.m_morphologicKernalSizeMR = Integer.valueOf(m_kernalSize.getText());
			globs.m_minimumTressholdPercentageMR = Integer.valueOf(m_minimumPercentageThreshold.getText());
			
			return true;
		} catch (NumberFormatException e) {
			MessageBox msgBox = new MessageBox(parent);
			msgBox.showModal(e.getMessage(), "Error", MessageBox.MB_OK);
			return false;
		}
	}

	/**
	 * panel to display button of this dialog.
	 *
	 */
	private class ButtonPanel extends JPanel implements ActionListener {
		private MorphologicFilterParametersDlg parent;
		private JButton bOk;
		private JButton bApply;
		private JButton bCancel;
		private JButton bDefaults;
		private static final long serialVersionUID = 3187495845819393L; 

		/**
		 * create buttons for this panel
		 * @param parent	parent dialog
		 */
		ButtonPanel(MorphologicFilterParametersDlg parent) {
			this.parent = parent;

			add(bOk = new JButton("OK")); 
			bOk.addActionListener(this);
			add(bApply= new JButton("Apply")); 
			bApply.addActionListener(this);
			add(bCancel= new JButton("Cancel")); 
			bCancel.addActionListener(this);
			add(bDefaults= new JButton("Defaults")); 
			bDefaults.addActionListener(this);	
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Globals globs = Globals.getInstance();

			// OK hides the dialog only when both fields parse, so bad input keeps it open. Apply
			// stores the values but leaves the dialog showing.
			if (e.getSource() == bOk) {
				if (parent.getValues())
					parent.setVisible(false);
			} else if (e.getSource() == bApply) {
				parent.getValues();
			} else if (e.getSource() == bCancel) {
				// Cancel throws away unapplied edits by refilling the fields from Globals. Values
				// already stored by Apply or Defaults stay in place.
				parent.displayValues();
				parent.setVisible(false);
			} else if (e.getSource() == bDefaults) {
				// Defaults changes Globals right away, not only the fields.
				globs.setDefaultValues();				
				parent.displayValues();
			}			
		}	
	}	// private class ButtonPanel
}
