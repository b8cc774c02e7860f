package mbsq.spectrim.svsmrsqc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import mbsq.spectrim.decisionforest.main.DecisionForest;
import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;

/**
 * Editable Random Forest training-parameter form.
 */
final class RFParametersPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Creates the parameter form in a two-column grid. */
	RFParametersPanel()
	{
		super(new GridBagLayout());

		field("rf.parameters.trees", m_trees, 0, 0);
		field("rf.parameters.depth", m_depth, 0, 1);
		field("rf.parameters.features", m_variables, 1, 0);
		field("rf.parameters.minimum", m_minimum, 1, 1);
		field("rf.parameters.splits", m_splits, 2, 0);
		field("rf.parameters.learner", m_learner, 2, 1);
		SwingFormI18n.bindOptions(m_learner, "rf.parameters.median", "rf.parameters.mean");
	}
	/** Adds one labelled field with accessible label-field binding. */
	private void field(final String labelKey, final Component component, final int row, final int group)
	{
		final GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.gridx = group * 2;
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(3, group == 0 ? 0 : 12, 3, 6);
		final JLabel label = SwingFormI18n.bindText(new JLabel(), labelKey);
		label.setLabelFor(component);
		add(label, c);
		component.getAccessibleContext().setAccessibleName(I18n.text(labelKey));

		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 0, 3, 0);
		add(component, c);
	}

	/** Commits all spinner edits and returns validated training parameters. */
	DecisionForest.TrainingParameters readParameters() throws ParseException
	{
		for(final JSpinner spinner : spinners())
			spinner.commitEdit();

		final DecisionForest.TrainingParameters result = new DecisionForest.TrainingParameters();
		result.trees = (Integer) m_trees.getValue();
		result.maxDepth = (Integer) m_depth.getValue();
		result.variablesPerNode = (Integer) m_variables.getValue();
		result.minimumNodeSize = (Integer) m_minimum.getValue();
		result.maxSplits = (Integer) m_splits.getValue();
		// Learner code 2 is the median centroid, 1 the mean centroid
		result.weakLearner = m_learner.getSelectedIndex() == 0 ? 2 : 1;
		result.validate(RFClassifierDefinition.QC_FEATURES);
		return result;
	}

	/** Displays saved parameters, or clears the form and shows the loaded engine's tree count. */
	void display(final DecisionForest.TrainingParameters parameters, final DecisionForest engine)
	{
		if(parameters != null)
		{
			displayValue(m_trees, parameters.trees);
			displayValue(m_depth, parameters.maxDepth);
			displayValue(m_variables, parameters.variablesPerNode);
			displayValue(m_minimum, parameters.minimumNodeSize);
			displayValue(m_splits, parameters.maxSplits);
			m_learner.setSelectedIndex(parameters.weakLearner == 2 ? 0 : 1);
		}
		else
		{
			for(final JSpinner spinner : spinners())
				((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setText("");
			m_learner.setSelectedIndex(-1);
			if(engine != null)
				displayValue(m_trees, engine.getTreeCount());
		}
		setControlsEnabled(parameters != null);
	}

	/** Enables or disables all controls. */
	void setControlsEnabled(final boolean enabled)
	{
		for(final JSpinner spinner : spinners())
			spinner.setEnabled(enabled);
		m_learner.setEnabled(enabled);
	}

	/** Returns all numeric controls for common validation and state changes. */
	private JSpinner[] spinners()
	{
		return new JSpinner[] {m_trees, m_depth, m_variables, m_minimum, m_splits};
	}

	/** Writes a value into the spinner and its editable text field together. */
	private static void displayValue(final JSpinner spinner, final int value)
	{
		spinner.setValue(Integer.valueOf(value));
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setValue(Integer.valueOf(value));
	}

	/** Creates a fixed-width integer spinner with direct keyboard editing. */
	private static JSpinner number(final int value, final int maximum)
	{
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, 1, maximum, 1));
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
		spinner.setPreferredSize(new Dimension(76, spinner.getPreferredSize().height));
		spinner.setMinimumSize(new Dimension(60, spinner.getPreferredSize().height));
		return spinner;
	}

	/** Number of trees. */
	private final JSpinner m_trees = number(100, 1000);

	/** Maximum tree depth. */
	private final JSpinner m_depth = number(20, 100);

	/** Number of sampled variables per node. */
	private final JSpinner m_variables = number(6, RFClassifierDefinition.QC_FEATURES);

	/** Minimum number of samples required to further split a node. */
	private final JSpinner m_minimum = number(2, 1_000_000);

	/** Maximum candidate split count. */
	private final JSpinner m_splits = number(1_000, 1_000_000);

	/** Weak-learner selector for the two supported learners. */
	private final JComboBox<String> m_learner = new JComboBox<>(new String[] {"Median centroid", "Mean centroid"});
}
