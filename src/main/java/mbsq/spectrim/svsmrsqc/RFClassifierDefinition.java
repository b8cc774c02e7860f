package mbsq.spectrim.svsmrsqc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import mbsq.spectrim.decisionforest.main.DecisionForest;
import mbsq.spectrim.i18n.I18n;

/// JSON definition of a selectable SVS-MRS-QC Random Forest classifier.
final class RFClassifierDefinition{
	/**
	 * modelFile strips this suffix. For example, "a.rfqc.json" pairs with "a.data".
	 */
	static final String EXTENSION=".rfqc.json";
	/**
	 * Must match QCTrainingData.QC_FEATURES.
	 */
	static final int QC_FEATURES=47;

	/**
	 * Non-transient fields are written to JSON. validate accepts only this format text and version
	 * 1.
	 */
	String format="SVS-MRS-QC RF definition";int version=1;String name;
	String labelDatabase;
	DecisionForest.TrainingParameters parameters=new DecisionForest.TrainingParameters();
	DecisionForest.TrainingParameters trainedParameters;
	transient private File definitionFile;transient private DecisionForest engine;

	/// Wraps an already trained model that has no definition file.
	static RFClassifierDefinition trained(final DecisionForest model){
		RFClassifierDefinition result=new RFClassifierDefinition();
		result.name=model.getClassifierFile().getName();result.engine=model;return result;
	}
	static RFClassifierDefinition load(final File file)throws IOException{
		try(BufferedReader reader=Files.newBufferedReader(file.toPath(),
				StandardCharsets.UTF_8)){
			final RFClassifierDefinition result=new Gson()
					.fromJson(reader,RFClassifierDefinition.class);
			if(result==null) throw new IllegalArgumentException("Empty RF definition");
			// definitionFile has to be set before modelFile is called. If no model file exists
			// yet, the definition loads untrained.
			result.validate();result.definitionFile=file.getCanonicalFile();
			if(result.modelFile().isFile())
				result.engine=DecisionForest.loadClassifier(result.modelFile());
			if(result.engine!=null&&result.engine.getFeatureCount()!=QC_FEATURES)
				throw new IllegalArgumentException("This definition requires "+QC_FEATURES+
						" QC features");
			return result;
		}catch(RuntimeException exception){
			throw new IOException("Invalid RF definition: "+exception.getMessage(),exception);
		}
	}
	/// Persists a newly requested QC classifier definition.
	void create(final File file)throws IOException{
		validate();definitionFile=file.getCanonicalFile();
		if(!definitionFile.getName().toLowerCase(Locale.ROOT).endsWith(EXTENSION))
			throw new IOException("Use a "+EXTENSION+" definition file");
		// Refuses a name whose model file already exists, so a new definition never adopts an
		// existing model.
		if(modelFile().exists()) throw new IOException("A trained model already exists with that name");
		Files.createDirectories(definitionFile.toPath().getParent());
		Path temporary=Files.createTempFile(definitionFile.toPath().getParent(),
				".rf-definition-",".json");
		try{
			Files.writeString(temporary,json(),StandardCharsets.UTF_8);
			// Without REPLACE_EXISTING, an existing definition file makes this throw
			// FileAlreadyExistsException. After a successful move the delete below finds nothing.
			Files.move(temporary,definitionFile.toPath());
		}finally{Files.deleteIfExists(temporary);}
	}

	/// Changes only the label source and persists the definition.
	void changeDatabase(final File database)throws IOException{
		final String previous=labelDatabase;
		labelDatabase=database.getCanonicalPath();
		// Restores the previous value on failure so memory matches the file on disk.
		try{writeUpdate();}catch(IOException|RuntimeException exception){labelDatabase=previous;throw exception;}
	}

	/// Changes the settings that will be used by the next training request.
	void changeParameters(final DecisionForest.TrainingParameters settings)
			throws IOException{
		final DecisionForest.TrainingParameters previous=parameters;
		parameters=settings.copy();
		// Restores the previous settings on failure so memory matches the file on disk.
		try{writeUpdate();}catch(IOException|RuntimeException exception){parameters=previous;throw exception;}
	}

	/// Stores the settings used for training and persists the definition.
	void recordTraining(final DecisionForest.TrainingParameters settings)
			throws IOException{
		trainedParameters=settings.copy();
		writeUpdate();
	}
	/// Reports whether the loaded model was trained with settings other than the current ones.
	boolean retrainingPending(){
		// False when no model is loaded or no training was recorded. A new setting field must be
		// compared here too.
		return engine!=null&&trainedParameters!=null&&(parameters.trees!=
				trainedParameters.trees||parameters.maxDepth!=trainedParameters.maxDepth||
				parameters.variablesPerNode!=trainedParameters.variablesPerNode||
				parameters.minimumNodeSize!=trainedParameters.minimumNodeSize||
				parameters.maxSplits!=trainedParameters.maxSplits||
				parameters.weakLearner!=trainedParameters.weakLearner);
	}

	/// Replaces the definition file, atomically where the file system supports it.
	private void writeUpdate()throws IOException{
		Path temporary=null;
		try{
			// Runs before writing, so an invalid state never reaches the file.
			validate();
			temporary=Files.createTempFile(definitionFile.toPath().getParent(),".rf-definition-",".json");
			Files.writeString(temporary,json(),StandardCharsets.UTF_8);
			try{
				// Readers see either the old file or the new one, never a partial file. If atomic
				// moves are unsupported, a plain replace is used.
				Files.move(temporary,definitionFile.toPath(),StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			}catch(AtomicMoveNotSupportedException exception){
				Files.move(temporary,definitionFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
			}
		}finally{if(temporary!=null) Files.deleteIfExists(temporary);}
	}

	/// Serialises the definition using pretty-printed JSON.
	private String json(){
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}

	/// Accepts only a supported definition for the SVS-MRS-QC feature set.
	private void validate(){
		if(!"SVS-MRS-QC RF definition".equals(format)||version!=1||
				name==null||name.isBlank()||labelDatabase==null||labelDatabase.isBlank()||
				parameters==null)
			throw new IllegalArgumentException(
					"Missing classifier name, database, or settings");
		// Only rejects directories. A path that does not exist yet passes, and reading it gives
		// empty data.
		if(new File( labelDatabase ).isDirectory())
			throw new IllegalArgumentException(
					"Select a label file, not a directory");
		parameters.validate(QC_FEATURES);
		if(trainedParameters!=null) trainedParameters.validate(QC_FEATURES);
	}

	/// Returns the definition file, or the model file if there is no definition.
	File sourceFile(){return definitionFile==null?engine.getClassifierFile():definitionFile;}
	/// Resolves the sibling model path from the definition name.
	File modelFile(){
		// For example, "/x/a.rfqc.json" gives "/x/a.data".
		return definitionFile==null?engine.getClassifierFile():new File(definitionFile.getParentFile(),
				definitionFile.getName().substring(0, definitionFile.getName().length()-EXTENSION.length())+".data");
	}
	/// Only definition-backed classifiers can be trained.
	boolean canTrain(){return definitionFile!=null;}
	/// Returns the currently loaded model, or null if none is loaded.
	DecisionForest engine(){return engine;}
	/// Associates a newly trained model with this definition.
	void setEngine(final DecisionForest model){engine=model;}
	/// Identifies model state compactly in the classifier browser.
	@Override public String toString(){
		// Untrained takes precedence over pending, since pending requires a loaded model.
		return name+(engine==null?I18n.text("rf.suffix.untrained"):retrainingPending()?
				I18n.text("rf.suffix.pending"):"");
	}

}
