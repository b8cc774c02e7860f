/*
 * Reads a tab-separated label file into a DataSet for classifier training and counts Good and Bad
 * cases. Each record holds a backslash-separated ID whose third part keys the case, a label and 47
 * features. A later record with the same key replaces an earlier one. A missing file yields empty
 * data, which requireBothLabels then rejects.
 */
package mbsq.spectrim.svsmrsqc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;

import mbsq.spectrim.decisionforest.data.DataSet;

final class QCTrainingData {
	/**
	 * 49 columns are the ID, the label and 47 features.
	 */
	static final int QC_FEATURES=47,TSV_COLUMNS=49;
	final DataSet data=new DataSet();
	int good,bad;

	/// Reads every saved case, using only the newest label for each case ID.
	static QCTrainingData read(final File database)throws IOException{
		QCTrainingData result=new QCTrainingData();if(!database.exists()) return result;
		// Putting an existing key replaces its row but keeps its first position, so case order
		// follows first appearance.
		final LinkedHashMap<String,Row> labels=new LinkedHashMap<>();
		try(BufferedReader reader=Files.newBufferedReader(database.toPath())){
			String line;int number=0;
			while((line=reader.readLine())!=null){
				if(Thread.currentThread().isInterrupted()) throw new CancellationException("Training cancelled");
				// Skipped lines are still counted, so error line numbers match the file.
				number++;if(line.isBlank()||line.startsWith("*")) continue;
				// Limit -1 keeps trailing empty columns, so a missing last feature fails the
				// count; limit 3 keeps "a\b\c\d" as key "c\d".
				final String[] columns=line.split("\t",-1);final String[] id=columns[0].split("\\\\",3);
				if(columns.length!=TSV_COLUMNS||id.length!=3||id[2].isBlank())
					throw new IOException("Invalid "+QC_FEATURES+"-feature label record at line "+number);
				labels.put(id[2],new Row(columns,number));
			}
		}
		final ArrayList<String> classes=new ArrayList<>();
		final ArrayList<double[]> features=new ArrayList<>();
		for(Row row:labels.values()){
			String label=row.columns[1];
			// Labels are checked after deduplication, so superseded rows are not checked.
			if(!"0".equals(label)&&!"1".equals(label))
				throw new IOException("Only Good (1) and Bad (0) labels are accepted; line "+row.line);
			final double[] values=new double[QC_FEATURES];
			for(int i=0;i<values.length;i++){
				try{values[i]=Double.parseDouble(row.columns[i+2]);}
				catch(NumberFormatException exception){throw new IOException("Invalid feature at line "+row.line,exception);}
				if(!Double.isFinite(values[i]))
					throw new IOException("Non-finite QC feature at line "+row.line);
			}classes.add(label);features.add(values);
			if("1".equals(label)) result.good++;
			else result.bad++;
		}if(!features.isEmpty()) result.data.importTrainingData(classes,features);
		return result;
	}
	/// Verifies that the data holds at least one Good and one Bad case.
	void requireBothLabels()throws IOException{
		if(good==0||bad==0)throw new IOException("Save at least one Good and one Bad case before training"+
				" (latest labels: "+good+" Good, "+bad+" Bad)");
	}

	/// A saved TSV row retained with its source line for validation diagnostics.
	private record Row(String[] columns,int line){}
}
