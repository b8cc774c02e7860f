/*
 * Swing panel for choosing, creating or loading a random-forest quality classifier, training it
 * from a label database, saving a good or bad label for the current voxel's features, and
 * predicting that voxel's quality. Feature extraction, model loading, training, label saving and
 * prediction each run in a SwingWorker. Each done() applies its result on the event thread only if
 * the panel is not closed and the result is still current. For tracked workers, current means the
 * field still holds that worker. For save and predict, it means m_caseVersion has not changed.
 * Shared flags such as m_training, m_busy and m_features are read by updateControls, which is
 * rerun after every state change to recompute button states and the status text. Quality verdicts
 * go to the listener given to the constructor.
 */
package mbsq.spectrim.svsmrsqc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import mbsq.spectrim.autoqualitycontrol.LabellingHandler;
import mbsq.spectrim.autoqualitycontrol.PopupLabelling;
import mbsq.spectrim.data.CSIData;
import mbsq.spectrim.decisionforest.main.DecisionForest;
import mbsq.spectrim.decisionforest.results.ResultMap;
import mbsq.spectrim.i18n.I18n;
import mbsq.spectrim.i18n.SwingFormI18n;

public class RFClassifierPanel extends JPanel
{

	/**
	 * Lays the panel out in grid rows 0 to 5: classifier, definition buttons, parameters,
	 * database, label actions, status.
	 */
	public RFClassifierPanel(JFrame parent, BiConsumer<SVSMRSQCFrame.QualityStatus, String> qualityListener)
	{
		super(new GridBagLayout());
		m_qualityListener = qualityListener;
		setBorder(BorderFactory.createTitledBorder(""));
		SwingFormI18n.bindBorder(this, "rf.title");

		// The field shows a file name rather than a translation key, so it carries the
		// skip-localization property, as does the renderer below.
		m_databaseField.putClientProperty("spectrim.i18n.skipLocalization", true);

		m_classifierBox.setEnabled(false);
		m_classifierBox.setMinimumSize(new Dimension(80, 26));
		m_classifierBox.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
			{
				// An empty box selects null, which is rendered as the localized rf.none text
				// instead of a definition name.
				super.getListCellRendererComponent(list, value, index, selected, focus);
				putClientProperty("spectrim.i18n.skipLocalization", true);
				setText(value instanceof RFClassifierDefinition
					? value.toString()
					: I18n.text("rf.none"));
				return this;
			}
		});
		// Engines are compared by identity with m_lastEngine. A prediction on screen from another
		// model is withdrawn by falling back to MAYBE_OK. Trainable definitions also switch the
		// panel to their own label database. Non-trainable ones give the parameters panel null.
		m_classifierBox.addActionListener(event ->
		{
			DecisionForest selected = getSelectedClassifier();
			if (selected != m_lastEngine && m_predictionDisplayed)
			{
				m_predictionDisplayed = false;
				quality(SVSMRSQCFrame.QualityStatus.MAYBE_OK, "rf.changed");
			}
			m_lastEngine = selected;
			RFClassifierDefinition definition = getSelectedDefinition();
			if (definition != null && definition.canTrain())
				setDatabase(new File(definition.labelDatabase));
			m_parametersPanel.display(definition == null || !definition.canTrain() ? null : definition.parameters, selected);
			updateControls();
		});
		m_loadButton.addActionListener(event -> chooseClassifier());
		addRow(0, "rf.classifier", m_classifierBox, m_loadButton);

		m_createButton.addActionListener(event -> createClassifier());
		m_trainButton.addActionListener(event ->
		{
			// The same button cancels while training runs, because updateControls relabels it and
			// keeps it enabled.
			if (m_training)
			{
				cancelTraining();
				return;
			}
			RFClassifierDefinition definition = getSelectedDefinition();
			if (definition == null || !definition.canTrain())
				return;
			// An existing model file needs confirmation; the replace flag is passed on to
			// training.
			boolean replace = definition.modelFile().exists();
			if (replace && JOptionPane.showConfirmDialog(this, I18n.text("rf.retrain.confirm", definition.name),
				I18n.text("rf.retrain.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			{
				return;
			}
			trainSelectedClassifier(replace);
		});
		JPanel definitions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		definitions.add(m_createButton);
		definitions.add(m_trainButton);
		m_saveParametersButton.addActionListener(event -> saveParameters());
		definitions.add(m_saveParametersButton);
		GridBagConstraints definitionsConstraints = constraints(1);
		definitionsConstraints.gridwidth = 3;
		add(definitions, definitionsConstraints);
		definitionsConstraints.gridy = 2;
		definitionsConstraints.fill = GridBagConstraints.HORIZONTAL;
		definitionsConstraints.weightx = 1;
		add(m_parametersPanel, definitionsConstraints);
		m_parametersPanel.display(null, null);
		// Fixed width keeps the button from resizing when its label switches between train and
		// cancel, also when a narrow window lays the panel out at minimum sizes.
		m_trainButton.setPreferredSize(new Dimension(220, m_trainButton.getPreferredSize().height));
		m_trainButton.setMinimumSize(m_trainButton.getPreferredSize());

		m_databaseField.setEditable(false);
		m_databaseField.setMinimumSize(new Dimension(80, 24));
		m_database = new File(System.getProperty("user.dir"), "SVS-MRS-QC.lbls");
		setDatabase(m_database);
		m_chooseDatabaseButton.addActionListener(event -> chooseDatabase());
		addRow(3, "rf.database", m_databaseField, m_chooseDatabaseButton);

		m_labelGroup.add(m_goodButton);
		m_labelGroup.add(m_badButton);
		m_goodButton.addActionListener(event -> updateControls());
		m_badButton.addActionListener(event -> updateControls());
		// m_saveButton is assigned only here, after the field initializers; updateControls returns
		// early until then.
		m_saveButton = iconButton("FileView.floppyDriveIcon", "rf.saveFeatures");
		m_saveButton.addActionListener(event -> saveLabel());
		m_predictButton.addActionListener(event -> predict());
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		actions.add(SwingFormI18n.bindText(new JLabel(), "rf.caseLabel"));
		actions.add(m_goodButton);
		actions.add(m_badButton);
		actions.add(m_saveButton);
		actions.add(m_predictButton);
		GridBagConstraints constraints = constraints(4);
		constraints.gridwidth = 3;
		add(actions, constraints);

		m_status.setEditable(false);
		m_status.setLineWrap(true);
		m_status.setWrapStyleWord(true);
		m_status.setOpaque(false);
		constraints.gridy = 5;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(m_status, constraints);
		updateControls();
	}

	/**
	 * Uses the look-and-feel icon when there is one and falls back to a text label otherwise. The
	 * tooltip is bound either way.
	 */
	private static JButton iconButton(String icon, String title)
	{
		JButton button = new JButton(UIManager.getIcon(icon));
		if (button.getIcon() == null)
			SwingFormI18n.bindText(button, title);
		SwingFormI18n.bindTooltip(button, title);
		return button;
	}

	private static GridBagConstraints constraints(int row)
	{
		GridBagConstraints result = new GridBagConstraints();
		result.gridy = row;
		result.anchor = GridBagConstraints.LINE_START;
		result.insets = new Insets(3, 4, 3, 4);
		return result;
	}

	/**
	 * Label in column 0, value stretching in column 1, command button at natural width in column
	 * 2; setLabelFor ties the label to the value.
	 */
	private void addRow(int row, String title, Component value, JButton command)
	{
		GridBagConstraints constraints = constraints(row);
		constraints.gridx = 0;
		JLabel label = SwingFormI18n.bindText(new JLabel(), title);
		label.setLabelFor(value);
		add(label, constraints);
		constraints.gridx = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(value, constraints);
		constraints.gridx = 2;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		add(command, constraints);
	}

	/**
	 * Bumping m_caseVersion makes pending save and predict results from the previous case skip
	 * their quality update. Features and label choice are cleared before the null check, so a null
	 * case leaves save and predict disabled.
	 */
	public void setCurrentCase(CSIData data, String voxel)
	{
		++m_caseVersion;
		if (m_featureWorker != null)
			m_featureWorker.cancel(true);
		m_data = data;
		m_voxel = voxel;
		m_features = null;
		m_labelGroup.clearSelection();
		m_predictionDisplayed = false;
		updateControls();
		if (data == null || voxel == null)
			return;
		quality(SVSMRSQCFrame.QualityStatus.MAYBE_OK, "rf.case.waiting", voxel);
		SwingFormI18n.bindText(m_status, "rf.features.extracting");
		m_featureWorker = new SwingWorker<ArrayList<Double>, Void>()
		{
			@Override
			protected ArrayList<Double> doInBackground()
			{
				return data.getSpectra().getSpectralQualityFeatures(voxel);
			}

			@Override
			protected void done()
			{
				// A worker replaced by a newer case, cancelled, or finishing after close() is
				// ignored.
				if (this != m_featureWorker || isCancelled() || m_closed)
					return;
				try
				{
					m_features = get();
					// A feature list whose size differs from the names list is treated as a
					// failure and leaves m_features null.
					if (m_features.size() != (data.getSpectra().getSpectralQualityFeaturesNames().size()))
						throw new IllegalArgumentException(I18n.text("rf.features.incomplete"));
					updateControls();
				}
				catch (Exception e)
				{
					m_features = null;
					showFailure("rf.features.unavailable", e);
				}
			}
		};
		m_featureWorker.execute();
	}

	/**
	 * Ignored while training or after close. A name ending in .rfqc.json, in any case (for example
	 * Model.RFQC.JSON), is read as a definition; any other file is loaded as a trained forest and
	 * wrapped with trained().
	 */
	public void loadClassifier(File file)
	{
		if (m_training || m_closed)
			return;
		if (m_modelWorker != null)
			m_modelWorker.cancel(true);
		SwingFormI18n.bindText(m_status, "rf.loading");
		m_modelWorker = new SwingWorker<RFClassifierDefinition, Void>()
		{
			@Override
			protected RFClassifierDefinition doInBackground() throws Exception
			{
				return file.getName().toLowerCase(Locale.ROOT).endsWith(".rfqc.json")
					? RFClassifierDefinition.load(file)
					: RFClassifierDefinition.trained(DecisionForest.loadClassifier(file));
			}

			@Override
			protected void done()
			{
				if (this != m_modelWorker || isCancelled() || m_closed)
					return;
				try
				{
					registerClassifier(get());
				}
				catch (Exception e)
				{
					showFailure("rf.loadFailed", e);
				}
			}
		};
		m_modelWorker.execute();
	}

	/**
	 * Cancelling the pending load makes its done() see isCancelled and return, so a late load
	 * cannot take the selection from the new definition.
	 */
	private void createClassifier()
	{
		if (m_modelWorker != null)
			m_modelWorker.cancel(true);
		NewRFClassifierDialog dialog = new NewRFClassifierDialog(this, m_database);
		dialog.setVisible(true);
		if (!m_closed && dialog.result() != null)
			registerClassifier(dialog.result());
	}

	/**
	 * Entries match on source file or model file. A matching non-trainable definition only
	 * supplies an engine to an entry that has none and selects it. A trainable one replaces the
	 * entry at the same index. Unmatched definitions are appended. Selecting runs the box's action
	 * listener, which updates database and parameters.
	 */
	private void registerClassifier(RFClassifierDefinition definition)
	{
		for (int i = 0; i < m_classifierBox.getItemCount(); i++)
		{
			RFClassifierDefinition existing = m_classifierBox.getItemAt(i);
			if (existing.sourceFile().equals(definition.sourceFile()) || existing.modelFile().equals(definition.modelFile()))
			{
				if (!definition.canTrain())
				{
					if (existing.engine() == null)
						existing.setEngine(definition.engine());
					m_classifierBox.setSelectedItem(existing);
				}
				else
				{
					m_classifierBox.removeItemAt(i);
					m_classifierBox.insertItemAt(definition, i);
					m_classifierBox.setSelectedItem(definition);
				}
				updateControls();
				return;
			}
		}
		m_classifierBox.addItem(definition);
		m_classifierBox.setSelectedItem(definition);
		updateControls();
	}

	/**
	 * Parameters are saved from the panel first, so invalid input stops training before any worker
	 * starts. settings is taken here and later passed to recordTraining. m_trainingTrees is the
	 * total shown as "completed of trees".
	 */
	public void trainSelectedClassifier(boolean replace)
	{
		RFClassifierDefinition definition = getSelectedDefinition();
		if (m_training || m_busy || m_closed || definition == null || !definition.canTrain())
			return;
		if (!saveParameters())
			return;
		DecisionForest.TrainingParameters settings = definition.parameters.copy();
		if (m_modelWorker != null)
			m_modelWorker.cancel(true);
		m_training = true;
		m_trainingProgress = 0;
		m_trainingTrees = definition.parameters.trees;
		updateControls();
		m_trainingWorker = new SwingWorker<DecisionForest, Integer>()
		{
			@Override
			protected DecisionForest doInBackground() throws Exception
			{
				// Training needs both labels in the database; requireBothLabels throws otherwise
				// and the failure reaches done().
				QCTrainingData training = QCTrainingData.read(new File(definition.labelDatabase));
				training.requireBothLabels();
				return DecisionForest.trainClassifier(definition.modelFile(), training.data, settings, replace,
					completed -> publish(completed));
			}

			@Override
			protected void process(List<Integer> completed)
			{
				if (m_closed || isCancelled() || this != m_trainingWorker)
					return;
				// publish may batch several counts into one call, so only the latest count is
				// shown.
				m_trainingProgress = completed.get(completed.size() - 1);
				updateControls();
			}

			@Override
			protected void done()
			{
				// cancelTraining clears m_trainingWorker before cancelling, so a cancelled worker
				// returns here and leaves m_training alone.
				if (this != m_trainingWorker)
					return;
				m_training = false;
				if (m_closed)
					return;
				if (isCancelled())
				{
					updateControls();
					SwingFormI18n.bindText(m_status, "rf.cancelled");
					return;
				}
				try
				{
					// Updating m_lastEngine for the selected definition keeps the box listener
					// from treating the new engine as a model change.
					definition.setEngine(get());
					if (definition == getSelectedDefinition())
					{
						m_lastEngine = definition.engine();
						m_predictionDisplayed = false;
						quality(SVSMRSQCFrame.QualityStatus.MAYBE_OK, "rf.trained");
					}
					m_classifierBox.repaint();
					updateControls();
					// Recording settings has its own try, so a failure there is reported without
					// discarding the trained engine.
					try
					{
						definition.recordTraining(settings);
						m_classifierBox.repaint();
						updateControls();
					}
					catch (Exception error)
					{
						showFailure("rf.settingsFailed", error);
					}
				}
				catch (Exception error)
				{
					updateControls();
					showFailure("rf.trainFailed", error);
				}
			}
		};
		m_trainingWorker.execute();
	}

	/**
	 * Returns false when there is nothing trainable selected, training runs, or the panel values
	 * are rejected. A change that makes retraining pending withdraws a displayed prediction, and
	 * updateControls then disables predict.
	 */
	private boolean saveParameters()
	{
		RFClassifierDefinition definition = getSelectedDefinition();
		if (definition == null || !definition.canTrain() || m_training)
			return false;
		try
		{
			definition.changeParameters(m_parametersPanel.readParameters());
			if (definition.retrainingPending() && m_predictionDisplayed)
			{
				m_predictionDisplayed = false;
				quality(SVSMRSQCFrame.QualityStatus.MAYBE_OK, "rf.parametersChanged");
			}
			m_classifierBox.repaint();
			updateControls();
			return true;
		}
		catch (Exception error)
		{
			showFailure("rf.parametersFailed", error);
			return false;
		}
	}

	private void cancelTraining()
	{
		// Returns when there is no worker, or when it already finished without being cancelled.
		if (m_trainingWorker == null || (m_trainingWorker.isDone() && !m_trainingWorker.isCancelled()))
			return;
		SwingWorker<DecisionForest, Integer> worker = m_trainingWorker;
		m_trainingWorker = null;
		worker.cancel(true);
		m_training = false;
		updateControls();
		SwingFormI18n.bindText(m_status, "rf.cancelled");
	}

	/**
	 * Counts saved labels as lines that are neither blank nor start with '*'. For example, a file
	 * holding one '*' line, two rows and a blank line gives 2. A missing or unreadable file leaves
	 * 0, and training needs at least 2.
	 */
	public void setDatabase(File file)
	{
		m_database = file.getAbsoluteFile();
		m_databaseField.setText(m_database.getName());
		m_databaseField.setToolTipText(m_database.getAbsolutePath());
		m_savedCount = 0;
		if (m_database.isFile())
		{
			try (Stream<String> lines = Files.lines(m_database.toPath()))
			{
				m_savedCount = lines.filter(line -> !line.isBlank() && !line.startsWith("*")).count();
			}
			catch (Exception e)
			{
				System.err.println("Cannot count QC labels: " + e);
			}
		}
	}

	private void chooseClassifier()
	{
		JFileChooser chooser = new JFileChooser();
		SwingFormI18n.bindChooser(chooser, "rf.load", "rf.filter", "data", "json");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			loadClassifier(chooser.getSelectedFile());
	}

	/**
	 * A save dialog allows naming a file that does not exist yet. A name without the extension
	 * gets it, so cases becomes cases.lbls. If changeDatabase throws, the panel keeps its previous
	 * database.
	 */
	private void chooseDatabase()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(m_database);
		SwingFormI18n.bindChooser(chooser, "rf.selectDatabase", "rf.sessions", "lbls");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".lbls"))
			file = new File(file + ".lbls");
		try
		{
			RFClassifierDefinition definition = getSelectedDefinition();
			if (definition != null && definition.canTrain())
				definition.changeDatabase(file);
			setDatabase(file);
			updateControls();
		}
		catch (Exception error)
		{
			showFailure("rf.databaseFailed", error);
		}
	}

	private void saveLabel()
	{
		if (!m_saveButton.isEnabled())
			return;
		// Version, label, id, row and target file are captured on the event thread, so later case
		// or database changes cannot alter what is written. The label is "1" for good and "0" for
		// bad.
		int version = m_caseVersion;
		boolean good = m_goodButton.isSelected();
		String id = LabellingHandler.getCaseIdentifier(m_data.getModel()) + "\\" + m_voxel;
		String row = PopupLabelling.formatLabelledFeatures(good ? "1" : "0", m_features);
		File database = m_database;
		// m_busy disables save, predict and train until done() clears it.
		m_busy = true;
		updateControls();
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				PopupLabelling.appendLabels(database, System.currentTimeMillis(), Collections.singletonMap(id, row));
				return null;
			}

			@Override
			protected void done()
			{
				m_busy = false;
				if (m_closed)
					return;
				try
				{
					get();
					// The count grows only if the panel still uses the file just written.
					// Otherwise setDatabase already counted the new file.
					if (database.equals(m_database))
						++m_savedCount;
					updateControls();
					// The verdict is reported only if the user has not moved to another case
					// meanwhile.
					if (version == m_caseVersion)
					{
						m_predictionDisplayed = false;
						quality(good ? SVSMRSQCFrame.QualityStatus.OK : SVSMRSQCFrame.QualityStatus.TOO_POOR,
							"rf.saved",
							I18n.message(good ? "qc.label.good" : "qc.label.bad"),
							database);
					}
				}
				catch (Exception e)
				{
					updateControls();
					showFailure("rf.saveFailed", e);
				}
			}
		}.execute();
	}

	private void predict()
	{
		DecisionForest engine = getSelectedClassifier();
		if (engine == null || !m_predictButton.isEnabled())
			return;
		int version = m_caseVersion;
		// The feature list is unboxed before the worker starts; updateControls has enabled predict
		// only when every value is finite.
		double[] features = m_features.stream().mapToDouble(Double::doubleValue).toArray();
		m_busy = true;
		updateControls();
		new SwingWorker<ResultMap, Void>()
		{
			@Override
			protected ResultMap doInBackground()
			{
				return engine.predict(features);
			}

			@Override
			protected void done()
			{
				m_busy = false;
				if (m_closed)
					return;
				updateControls();
				// A result is dropped if the case or the selected engine changed while predicting.
				if (version != m_caseVersion || engine != getSelectedClassifier())
					return;
				try
				{
					ResultMap result = get();
					// The label with the highest probability is shown as a rounded percentage, so
					// 0.876 becomes 88. Only labels "1" and "0" produce a quality verdict.
					String label = result.getMax();
					I18n.Message text = I18n.message("rf.prediction",
						label,
						Long.toString(Math.round(result.getProbability(label) * 100)));
					SwingFormI18n.bindText(m_status, text);
					if ("1".equals(label) || "0".equals(label))
					{
						m_predictionDisplayed = true;
						quality("1".equals(label) ? SVSMRSQCFrame.QualityStatus.OK : SVSMRSQCFrame.QualityStatus.TOO_POOR,
							"rf.predictionDetails", text, engine.getClassifierFile());
					}
				}
				catch (Exception e)
				{
					showFailure("rf.unavailable", e);
				}
			}
		}.execute();
	}

	/**
	 * Predict needs finite features whose count equals the engine's feature count, no save or
	 * training running, and no pending retraining. definition.retrainingPending() is reached only
	 * when engine is non-null, which implies a selected definition.
	 */
	private void updateControls()
	{
		if (m_saveButton == null)
			return;
		boolean ready = m_features != null && !m_features.isEmpty();
		m_saveButton.setEnabled(ready && m_labelGroup.getSelection() != null && !m_busy);
		DecisionForest engine = getSelectedClassifier();
		boolean finite = ready && m_features.stream()
			.allMatch(value -> value != null && Double.isFinite(value));
		RFClassifierDefinition definition = getSelectedDefinition();
		m_predictButton.setEnabled(
			finite && engine != null && engine.getFeatureCount() == m_features.size() && !m_busy && !m_training
				&& !definition.retrainingPending());
		m_classifierBox.setEnabled(m_classifierBox.getItemCount() > 0 && !m_training);
		m_loadButton.setEnabled(!m_training);
		m_createButton.setEnabled(!m_training);
		m_chooseDatabaseButton.setEnabled(!m_training);
		m_parametersPanel.setControlsEnabled(definition != null && definition.canTrain() && !m_training);
		m_saveParametersButton.setEnabled(definition != null && definition.canTrain() && !m_training);
		SwingFormI18n.bindText(m_trainButton, m_training ? "rf.cancelTraining" : "rf.train");
		// While training, the button stays enabled as the cancel command.
		m_trainButton.setEnabled(m_training
			|| (definition != null && definition.canTrain() && m_savedCount >= 2 && !m_busy));
		// The last status part shows training progress, else model size, else the untrained
		// definition's name, else nothing.
		SwingFormI18n.bindText(m_status, "rf.status.summary",
			I18n.message(ready ? "rf.status.features" : "rf.status.noFeatures", ready ? m_features.size() : 0),
			m_savedCount,
			m_training
				? I18n.message("rf.status.training", m_trainingProgress, m_trainingTrees)
				: engine != null
					? I18n.message("rf.status.model", engine.getTreeCount(), engine.getFeatureCount(),
						definition.retrainingPending() ? I18n.message("rf.status.pending") : "")
					: definition == null
						? ""
						: I18n.message("rf.status.untrained", definition.name));
	}

	/**
	 * Unwraps one level of cause, so an ExecutionException from get() shows the underlying error's
	 * message.
	 */
	private void showFailure(String title, Exception error)
	{
		Throwable cause = error.getCause() == null ? error : error.getCause();
		SwingFormI18n.bindText(m_status, "rf.error", I18n.message(title), cause.getMessage());
		System.err.println(I18n.text(title) + ": " + cause);
	}

	/**
	 * Keeps the message for qualityMessage() and sends its rendered text to the listener.
	 */
	private void quality(SVSMRSQCFrame.QualityStatus status, String key, Object... arguments)
	{
		m_qualityMessage = I18n.message(key, arguments);
		m_qualityListener.accept(status, m_qualityMessage.text());
	}

	I18n.Message qualityMessage()
	{
		return m_qualityMessage;
	}

	private I18n.Message m_qualityMessage = I18n.message("ui.value", "");
	private final BiConsumer<SVSMRSQCFrame.QualityStatus, String> m_qualityListener;

	private RFClassifierDefinition getSelectedDefinition()
	{
		return (RFClassifierDefinition)m_classifierBox.getSelectedItem();
	}

	/**
	 * Null when nothing is selected or the selected definition has no engine yet.
	 */
	public DecisionForest getSelectedClassifier()
	{
		RFClassifierDefinition selected = getSelectedDefinition();
		return selected == null ? null : selected.engine();
	}

	/**
	 * Setting m_closed first makes every later done() and process() return early, including the
	 * untracked save and predict workers.
	 */
	public void close()
	{
		m_closed = true;
		if (m_featureWorker != null)
			m_featureWorker.cancel(true);
		if (m_modelWorker != null)
			m_modelWorker.cancel(true);
		if (m_trainingWorker != null)
			m_trainingWorker.cancel(true);
		m_trainingWorker = null;
		m_training = false;
	}

	private final JComboBox<RFClassifierDefinition> m_classifierBox = new JComboBox<>();
	private final JButton m_loadButton = iconButton("FileView.fileIcon", "rf.load");
	private final JButton m_chooseDatabaseButton = iconButton("FileView.directoryIcon", "rf.selectDatabase");
	private final JButton m_createButton = SwingFormI18n.bindText(new JButton(UIManager.getIcon("FileView.fileIcon")), "rf.new.title");
	private final JButton m_trainButton = SwingFormI18n.bindText(new JButton(UIManager.getIcon("FileView.computerIcon")), "rf.train");
	private final JButton m_saveParametersButton = iconButton("FileView.floppyDriveIcon", "rf.saveParameters");
	private final RFParametersPanel m_parametersPanel = new RFParametersPanel();
	private final JTextField m_databaseField = new JTextField(16);
	private final ButtonGroup m_labelGroup = new ButtonGroup();
	private final JRadioButton m_goodButton = SwingFormI18n.bindText(new JRadioButton(), "qc.label.good");
	private final JRadioButton m_badButton = SwingFormI18n.bindText(new JRadioButton(), "qc.label.bad");
	private final JButton m_saveButton;
	private final JButton m_predictButton = SwingFormI18n.bindText(new JButton(), "rf.classify");
	private final JTextArea m_status = new JTextArea(2, 20);

	/**
	 * Label database that saves write to and m_savedCount counts.
	 */
	private File m_database;
	private CSIData m_data;
	private String m_voxel;
	private ArrayList<Double> m_features;
	private SwingWorker<ArrayList<Double>, Void> m_featureWorker;
	private SwingWorker<RFClassifierDefinition, Void> m_modelWorker;
	private SwingWorker<DecisionForest, Integer> m_trainingWorker;
	private boolean m_training;
	private int m_trainingProgress;
	private int m_trainingTrees;
	/**
	 * Incremented for each new case; compared by save and predict completions.
	 */
	private int m_caseVersion;
	private long m_savedCount;
	private boolean m_busy;
	private boolean m_closed;
	/**
	 * True while a "1" or "0" prediction is the current verdict; model, parameter or label changes
	 * reset it.
	 */
	private boolean m_predictionDisplayed;
	/**
	 * Engine seen at the last selection change, used to detect a real model change.
	 */
	private DecisionForest m_lastEngine;

	private static final long serialVersionUID = 1L;

}
