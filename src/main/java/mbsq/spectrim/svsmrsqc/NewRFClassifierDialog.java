/*
 * Modal dialog that collects a classifier name, a label-database path, a definition-file path and
 * training parameters, then writes a new RFClassifierDefinition. Create reads the fields, builds
 * the definition and calls its create method; only when that succeeds does it keep the definition
 * as the result and close. Any failure is shown in the red text area and the dialog stays open for
 * another try. Callers show the dialog, which blocks until it closes, then read result(), which
 * stays null after Cancel or the window's close button.
 */
package mbsq.spectrim.svsmrsqc;

import static mbsq.spectrim.i18n.I18n.text;
import static mbsq.spectrim.i18n.SwingFormI18n.bindChooser;
import static mbsq.spectrim.i18n.SwingFormI18n.bindText;
import static mbsq.spectrim.i18n.SwingFormI18n.bindTitle;
import static mbsq.spectrim.i18n.SwingFormI18n.bindTooltip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import mbsq.spectrim.i18n.I18n;

/// Dialog that creates a new QC classifier definition.
final class NewRFClassifierDialog extends JDialog {
	private static final long serialVersionUID = 1L;

/**
 * Field initialisers run after super returns and before this body, so the text fields and panels
 * used below already exist; database must not be null.
 */
@SuppressWarnings("unchecked")
NewRFClassifierDialog(final Component parent,final File database) {
//<editor-fold defaultstate="collapsed" desc=" UI ">
	super(SwingUtilities.getWindowAncestor(parent),text("rf.new.title"),Dialog.ModalityType.APPLICATION_MODAL);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	bindTitle(this, "rf.new.title");
	JPanel content=new JPanel(new GridBagLayout());
	content.setBorder(BorderFactory.createEmptyBorder(12,12,8,12));

	m_database.setText(database.getAbsolutePath());
	// The default definition path sits in an RFClassifiers folder under the working directory, for
	// example /home/u/RFClassifiers/new-classifier.rfqc.json.
	File base=new File(System.getProperty("user.dir"),"RFClassifiers");
	m_file.setText(new File(base,"new-classifier"+RFClassifierDefinition.EXTENSION).getAbsolutePath());
	// Rows 0 to 2 each hold a label, a field and an optional chooser button; the name row has no
	// button.
	addField(content,0,"rf.new.name",m_name,null);
	addField(content,1,"rf.database",m_database,chooseButton("rf.new.selectDatabase",()->choose(m_database,
			false)));
	addField(content,2,"rf.new.file",m_file,chooseButton("rf.new.saveDefinition",
			()->choose(m_file,true)));
	GridBagConstraints parameters=new GridBagConstraints();
	parameters.gridx=0;parameters.gridy=3;
	parameters.gridwidth=3;parameters.weightx=1;
	parameters.fill=GridBagConstraints.HORIZONTAL;
	parameters.insets=new Insets(8,0,0,0);
	content.add(m_parameters,parameters);
	// A non-opaque, read-only text area with word wrap shows a long error message over several
	// lines like a label.
	m_error.setForeground(new Color(180,49,43));
	m_error.setEditable(false);m_error.setLineWrap(true);
	m_error.setWrapStyleWord(true);m_error.setOpaque(false);

	JPanel bottom=new JPanel(new BorderLayout(8,8));
	bottom.setBorder(BorderFactory.createEmptyBorder(0,12,12,12));
	bottom.add(m_error,BorderLayout.CENTER);
	JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT,6,0));
	JButton create=bindText(new JButton(UIManager.getIcon("FileView.floppyDriveIcon")),
			"ui.create");
	create.addActionListener(event->create());
	JButton cancel=bindText(new JButton(),"ui.cancel");
	cancel.addActionListener(event->dispose());
	buttons.add(create);buttons.add(cancel);bottom.add(buttons,BorderLayout.SOUTH);
	add(content,BorderLayout.CENTER);add(bottom,BorderLayout.SOUTH);
	// Enter pressed in any field triggers Create.
	getRootPane().setDefaultButton(create);
	// pack runs before setLocationRelativeTo, because centring on the parent needs the final
	// window size.
	setResizable(false);pack();
	setLocationRelativeTo(parent);
//</editor-fold>
}
//<editor-fold defaultstate="collapsed" desc=" UI factories ">
private static JButton chooseButton(final String title,final Runnable choose){
	JButton button=new JButton(UIManager.getIcon("FileView.directoryIcon"));
	// A look and feel without a directory icon gets a "..." text button instead.
	if(button.getIcon()==null) button.setText("...");
	bindTooltip(button,title);button.addActionListener(event->choose.run());return button;
}
private static void addField(final JPanel parent,final int y,
		final String key,final Component value,final JButton button){
	// One constraints object serves all three cells; gridy stays the same, so each call fills
	// exactly one row.
	GridBagConstraints constraints=new GridBagConstraints();
	constraints.gridy=y;constraints.gridx=0;
	constraints.anchor=GridBagConstraints.LINE_START;
	constraints.insets=new Insets(4,0,4,12);
	JLabel label=bindText(new JLabel(), key);
	label.setLabelFor(value);parent.add(label,constraints);
	// Only the field column gets horizontal weight, so the field stretches while the label and
	// button keep their widths.
	constraints.gridx=1;constraints.weightx=1;
	constraints.fill=GridBagConstraints.HORIZONTAL;
	constraints.insets=new Insets(4,0,4,6);
	parent.add(value,constraints);
	if(button!=null){
		constraints.gridx=2;constraints.weightx=0;
		parent.add(button,constraints);
	}
}
//</editor-fold>

private void choose(final JTextField target,final boolean save){
	JFileChooser chooser=new JFileChooser();
	// The chooser opens at the path already in the field.
	chooser.setSelectedFile(new File(target.getText()));
	chooser.setAcceptAllFileFilterUsed(false);
	bindChooser(chooser, save?"rf.new.saveDefinition":"rf.new.selectDatabase",
			save?"rf.new.definitionFilter":"rf.new.databaseFilter",
			save?"json":"lbls");
	if((save?chooser.showSaveDialog(this):chooser.showOpenDialog(this))==JFileChooser.APPROVE_OPTION){
		String suffix=save?RFClassifierDefinition.EXTENSION:".lbls";
		String path=chooser.getSelectedFile().getAbsolutePath();
		// The suffix check ignores case, so "A.LBLS" is kept, while a save name "x.json" becomes
		// "x.json.rfqc.json".
		if(!path.toLowerCase(Locale.ROOT).endsWith(suffix)) path+=suffix;
		target.setText(path);
	}
}

/// Saves the new definition and closes the dialog; errors are shown in the dialog.
private void create(){
	try{
		RFClassifierDefinition definition=new RFClassifierDefinition();
		definition.name=m_name.getText().trim();
		// Blank paths are rejected before getCanonicalPath, which would otherwise resolve an empty
		// path against the working directory.
		if(m_database.getText().isBlank()||m_file.getText().isBlank())
			throw new IllegalArgumentException(
					text("rf.new.filesRequired"));
		definition.labelDatabase=new File(m_database.getText().trim())
				.getCanonicalPath();
		definition.parameters=m_parameters.readParameters();
		String path=m_file.getText().trim();
		if(!path.toLowerCase(Locale.ROOT).endsWith(RFClassifierDefinition.EXTENSION))
			path+=RFClassifierDefinition.EXTENSION;
		// m_result is set and the dialog disposed only after the file is written, so a failed
		// write leaves the result null and the dialog open.
		definition.create(new File(path));m_result=definition;dispose();
	}catch(Exception exception){
		// A definition file that already exists gets its own message; any other exception shows
		// its own message text.
		I18n.Message message=exception instanceof FileAlreadyExistsException?
				I18n.message("rf.new.exists"):I18n.message("ui.value",exception.getMessage());
		bindText(m_error,message);
		bindTooltip(m_error,"ui.value",message);
	}
}

/// Returns the created definition, or null if none was saved.
RFClassifierDefinition result(){return m_result;}

final private JTextField m_name  =new JTextField(text("rf.new.defaultName"),28);
final private JTextField m_database=new JTextField(28),m_file=new JTextField(28);
final private RFParametersPanel m_parameters=new RFParametersPanel();
final private JTextArea m_error=new JTextArea(2, 32);
/**
 * Null until create succeeds.
 */
private RFClassifierDefinition m_result;
}
