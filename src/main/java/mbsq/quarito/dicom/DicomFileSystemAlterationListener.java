/*
 * Handles files that appear or change in a watched DICOM input directory, through the commons-jci
 * monitor callbacks. `handleIncomingFile` takes each candidate file and parses it as DICOM. It
 * writes the file to an output tree built from patient, study, series and instance values, then
 * lets `DicomInputDirectoryCleanup` remove the input. Files that are not DICOM, files named
 * DICOMDIR and files with one fixed SOP class UID are moved to a temporary directory instead. Once
 * a spectroscopy file is stored, the registered ActionListeners are told, and if automatic
 * processing is active it gets the file plus its referenced UIDs. Failures are printed and never
 * reach the observer. Separate methods append CSV-style log lines to files in the user's home
 * directory.
 */
package mbsq.quarito.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import mbsq.quarito.automaticprocessing.AutomaticProcessingFileHandler;
import mbsq.quarito.clinicalcasehandling.ClinicalSpectroscopyCaseWorklistData;
import mbsq.spectrim.data.FileReaderWorker;
import mbsq.spectrim.io.dicom.DicomHandler;
import mbsq.spectrim.io.dicom.DicomHeader;
import mbsq.spectrim.io.dicom.DicomHeaderLine;

import org.apache.commons.jci.monitor.FilesystemAlterationListener;
import org.apache.commons.jci.monitor.FilesystemAlterationObserver;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;

public class DicomFileSystemAlterationListener implements
		FilesystemAlterationListener {

	/**
	 * Built from three configured directories; every move or removal of an input file goes through
	 * it.
	 */
	private final DicomInputDirectoryCleanup m_inputCleanup;
	private String m_patientName;
	private String m_examinationDate;
	private String m_examinationTime;
	private String m_seriesDescription;
	private int m_seriesNumber;
	private int m_instanceNumber;

	/**
	 * Takes the watched input directory from the `CURRENT_RENAME_INPUT_PATH` property.
	 */
	public DicomFileSystemAlterationListener() {
		this(new File(DicomNetworkNodeDefaults.getInstance().getProperty("CURRENT_RENAME_INPUT_PATH")));
	}

	public DicomFileSystemAlterationListener(File inputDirectory) {
		DicomNetworkNodeDefaults defaults = DicomNetworkNodeDefaults.getInstance();
		m_inputCleanup = new DicomInputDirectoryCleanup(inputDirectory,
				new File(defaults.getProperty("CURRENT_INTERMEDIATE_DICOM_DIRECTORY")),
				new File(defaults.getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY")));

		//  Create listener to Clinical Spectroscopy Case Worklist
		// 
		ClinicalSpectroscopyCaseWorklistData instance = ClinicalSpectroscopyCaseWorklistData.getInstance();
		// `m_actionListeners` is declared further down, but field initializers run before the
		// constructor body, so the set already exists here.
		m_actionListeners.add(instance);
	}

	@Override
	public void onStart(FilesystemAlterationObserver arg0) {
	}

	@Override
	public void onFileCreate(File incomingFile) {
		// A `RuntimeException` from one file, such as a null header value reaching `trim`, is
		// printed here. It does not stop the observer, and the file stays wherever it was at that
		// moment.
		try {
			handleIncomingFile(incomingFile);
		} catch (RuntimeException ex) {
			System.out.println("Could not handle incoming DICOM file; original kept if not renamed: "
					+ incomingFile + ": " + ex.getMessage());
		}
	}

	private void handleIncomingFile(File incomingFile) {
		// Directories, vanished files and files outside the managed input are ignored.
		if (!incomingFile.isFile() || !m_inputCleanup.contains(incomingFile)) {
			return;
		}

		// Files with this suffix are left untouched.
		if (incomingFile.getName().endsWith(".part")) {
			return;
		}

		// Checked by name, ignoring case, before any parsing.
		if ("DICOMDIR".equalsIgnoreCase(incomingFile.getName())) {
			m_inputCleanup.moveNonDicomToTemporaryDirectory(incomingFile);
			return;
		}

		System.out.println("");
		System.out.println("==================================================");

		DicomNetworkNodeDefaults netDefs = DicomNetworkNodeDefaults.getInstance(); 
		
		System.out.println("Renaming and moving file : " + incomingFile.getAbsoluteFile());
		String outPath = netDefs.getProperty("CURRENT_RENAME_TO_DICOM_DIRECTORY"); 

		// Cheap name checks come before the content check; see `isPossibleIncomingDicomFile`.
		if (!isPossibleIncomingDicomFile(incomingFile)) {
			m_inputCleanup.moveNonDicomToTemporaryDirectory(incomingFile);
			return;
		}

		DicomObject dcmObj = DicomHandler.getDicomObject(incomingFile.getParentFile().getAbsolutePath() + 
														File.separatorChar + 
														incomingFile.getName());
		// An unparsable file is moved only if `isDicom` rejects it. A file that looks like DICOM
		// stays in place, so a later change event can try again.
		if (dcmObj == null) {
			if (!DicomHandler.isDicom(incomingFile)) {
				m_inputCleanup.moveNonDicomToTemporaryDirectory(incomingFile);
			}
			return;
		}

		// Files with this SOP class UID are moved away like non-DICOM files.
		if ("1.2.840.10008.1.3.10".equals(DicomHandler.getSOPClassUID(dcmObj))) {
			m_inputCleanup.moveNonDicomToTemporaryDirectory(incomingFile);
			return;
		}

		// create output filename, note use of "eliminateIllegalFileSystemCharacters" to delete illegal file 
		// characters, i.e.  " ", ",", "*"  etc. these are not allowed for file names. 
		//
		String patientName = eliminateIllegalFileSystemCharacters(DicomHandler.getPatientName(dcmObj));
		// Only the patient name and series description are cleaned; the date, time, birth date and
		// series number go into the path as read.
		String seriesDescription = eliminateIllegalFileSystemCharacters(DicomHandler.getSeriesDescription(dcmObj));
		String seriesNumber = DicomHandler.getSeriesNumber(dcmObj)+"";
		String studyDate = DicomHandler.getStudyDate(dcmObj);
		// Zero-padded to four digits: 7 becomes "0007", so the names sort in order, while 12345
		// stays "12345".
		String instanceNumber = String.format("%04d", DicomHandler.getInstanceNr(dcmObj));
		String birthDate = DicomHandler.getPatientBirthDate(dcmObj);
		String studyTime = DicomHandler.getStudyTime(dcmObj);
		// Drops the fraction: "143015.123" becomes "143015". A time without a dot, such as
		// "143015", stays as it is; an empty time becomes "undefined".
		int posDot = studyTime.indexOf(".");
		if (studyTime.contains(".")) {
			studyTime = studyTime.substring(0, posDot);
		} else if (studyTime.isEmpty()) {
			studyTime = "undefined";
		}

		// make output filename
		String patientfolder = patientName + "-" + birthDate;
		String studyfolder = studyDate +"-"+ studyTime;
		String seriesfolder = seriesNumber + "-" + seriesDescription;
		String outputFilename = instanceNumber; 

		// Gives outPath/<name>-<birth>/<date>-<time>/<series>-<description>/0007.dcm.
		String fileToSave = outPath + File.separator +
			patientfolder + File.separator + studyfolder + File.separator +
			seriesfolder + File.separator + outputFilename + ".dcm";
		File newfile = new File(fileToSave);

		try {
			File outputRoot = new File(outPath + File.separator).getCanonicalFile();
			// Parts of the path come from header values, so the canonical target must stay under
			// the canonical output root. Otherwise nothing is written and the input is kept.
			if (!newfile.getCanonicalFile().toPath().startsWith(outputRoot.toPath())) {
				System.out.println("Output path is outside the output directory; input kept: " + incomingFile);
				return;
			}
			// A file that already sits at its target path is not rewritten onto itself.
			if (incomingFile.getCanonicalFile().equals(newfile.getCanonicalFile())) {
				System.out.println("DICOM file is already at its output path; kept: " + incomingFile);
				return;
			}
		} catch (IOException ex) {
			System.out.println("Could not check output path; input kept: " + ex.getMessage());
			return;
		}

		// The result of `mkdirs` is not checked; if it fails, opening the output stream below
		// throws `IOException`, which is handled in that catch.
		newfile.getParentFile().mkdirs();

		//
		// Determine the type of file from the SOP class UID
		//
		String imagetype = DicomHandler.getImageType(dcmObj);
		String classUID = DicomHandler.getSOPClassUID(dcmObj);
		FileReaderWorker.filetype type;
		// Only the two spectroscopy types lead to extra steps after writing; all other types are
		// just stored. One UID is split by image type: a type containing "TENSOR" maps to TENSOR
		// and anything else to MRS_SIEMENS.
		switch( classUID ) {
			case "1.2.840.10008.5.1.4.1.1.4":  // image uid 
				type = FileReaderWorker.filetype.IMAGE;
				break;
			case "1.2.840.10008.5.1.4.1.1.4.2": 
				type = FileReaderWorker.filetype.MRS_STD;
				break;
			case "1.3.12.2.1107.5.9.1":
				if ( imagetype.indexOf("TENSOR") >= 0 ) {
					type = FileReaderWorker.filetype.TENSOR;
				} else {
					type = FileReaderWorker.filetype.MRS_SIEMENS;
				}
				break;
			case "1.2.840.10008.5.1.4.1.1.7":
					type = FileReaderWorker.filetype.PERFUSION;
				break;			
			default:
					type = FileReaderWorker.filetype.UNKNOWN;
				break;
		}

      ArrayList<String> refUIDs = new ArrayList<>();
      boolean processSpectroscopyFile = false;
      if ( type == FileReaderWorker.filetype.MRS_SIEMENS ||
           type == FileReaderWorker.filetype.MRS_STD ) {

        //
        // collect the referenced image UIDs of the spectroscopy file for automatic processing
        //
        DicomHeader header = DicomHandler.getHeader(dcmObj);
        if ( type == FileReaderWorker.filetype.MRS_SIEMENS ) {
          // Fills the header with the vendor fields before `tReferenceImage0` to
          // `tReferenceImage2` are looked up.
          DicomHandler.readSiemensData(dcmObj,header);
          // get some of the UIDs ( for example displacement map )
          for (int j=0; j<3; j++) {
            String tagAux = "tReferenceImage"+j;

            DicomHeaderLine headerLine  = header.get(tagAux);
            if (headerLine != null) {
							refUIDs.add( headerLine.Value.replace("\"",""));
            }
          }
        } else {
          // get some of the UIDs ( for example displacement map )
          for (int j=0; j<3; j++) {
            // Reads the UID of item j in the referenced image sequence; missing items are skipped.
            String tagAux = "(0008,1140)["+j+"]->(0008,1155)";

            DicomHeaderLine headerLine  = header.get(tagAux);
            if (headerLine != null) {
							refUIDs.add( headerLine.Value.replace("\"",""));
            }
          }
        }
				// `isActive` is read before the write, and that value alone decides the handoff
				// below.
				processSpectroscopyFile = AutomaticProcessingFileHandler.isActive();
      }
      try {
				File savedFile = new File(fileToSave);
				// Try-with-resources closes the stream before the size check, so the length seen
				// is the final one.
				try (DicomOutputStream dos = new DicomOutputStream(savedFile)) {
					dos.writeDicomFile(dcmObj);
				}
				// A missing or empty output keeps the input in place and skips both the
				// notification and the automatic processing.
				if (!savedFile.exists() || savedFile.length() == 0L) {
					System.out.println("Renamed DICOM file was not written correctly. Original file kept: "
							+ incomingFile.getAbsolutePath());
					return;
				}
				// The input is removed only after the written copy has been checked.
				m_inputCleanup.removeAfterSuccessfulRename(incomingFile, savedFile);
				//
				//  MR spectroscopy file: notify the listeners and, if automatic processing is active,
				//  hand the stored file over to the automatic processing.
				//
				if ( (type == FileReaderWorker.filetype.MRS_SIEMENS) ||
						 (type == FileReaderWorker.filetype.MRS_STD) ) {

					// Set before listeners run, so a listener calling `getOutgoingFile` sees this
					// file.
					m_outgoingFile = savedFile;
					notifyActionListeners( savedFile.getAbsolutePath(), NOTIFY_DICOM_FILE_RENAMED, NOTIFY_DICOM_FILE_RENAMED_ID );

					if (processSpectroscopyFile) {
						// Caught on its own, so a processing failure leaves the stored file and
						// the notification that was already sent.
						try {
							AutomaticProcessingFileHandler.getInstance().processSpectroscopyFile(savedFile, refUIDs);
						} catch (RuntimeException ex) {
							System.out.println("DICOM stored, but automatic processing failed: "
									+ savedFile + ": " + ex.getMessage());
						}
					}
				}

      } catch (IOException e) {
        // A write failure keeps the input and sends no notification.
        System.out.println("Could not rename DICOM file. Original file kept: " + incomingFile.getAbsolutePath());
        System.out.println(e.getMessage());
				
      }

	}

	/**
	 * True for a regular file whose name ends in ".dcm" in any case, or has at least two
	 * characters with the last one a digit ("IM0001" passes, "5" does not). For any other name the
	 * file content decides, through `isDicom`.
	 */
	private boolean isPossibleIncomingDicomFile(File file) {
		if (file == null) {
			return false;
		}
		if (!file.isFile()) {
			return false;
		}
		String name = file.getName();
		return name.toLowerCase(Locale.ROOT).endsWith(".dcm")
				|| name.matches("^.+?\\d$")
				|| DicomHandler.isDicom(file);
	}

	// ===========================================================================
	// FUNCTION : write log of RNMR file conversion 
	//
	public void writeMRIRenamingLogFile(FileInfo fInfo) {
		// Appends one line per call to logDicomRenamedFiles.txt in the home directory, with 15
		// comma-separated fields in a fixed order and no header. The series number appears twice,
		// the last field has no trailing comma, and the line ends with CRLF.
		try {
			// Output decimal formatter
			DecimalFormat df = new DecimalFormat("###.00");

			String logFileName = m_homeDir + System.getProperty("file.separator") + "logDicomRenamedFiles.txt";
			File logFile = new File(logFileName);
			FileWriter fileWriter;

			System.out.println("Writing to log file : "+ logFileName);

			if (!logFile.exists()) {
				fileWriter = new FileWriter(logFileName);
			} else {
				fileWriter = new FileWriter(logFileName, true);
			}

			// Try-with-resources on the already-opened writer closes it even if an append fails.
			try (fileWriter) {
				fileWriter.append(fInfo.getPatientName() + ",");
				fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
				fileWriter.append(fInfo.getSeriesDescription() + ",");
				fileWriter.append(fInfo.getAcquisitionDate() + ",");
				fileWriter.append(fInfo.getAcquisitionTime() + ",");
				fileWriter.append(fInfo.getPixelWidth() + ",");
				fileWriter.append(fInfo.getPixelHeight() + ",");
				fileWriter.append(fInfo.getPixelDepth() + ",");
				fileWriter.append(fInfo.getSliceThickness()+",");
				fileWriter.append(fInfo.getSeriesNumber().trim() + ",");
				fileWriter.append(fInfo.getTR() + ",");
				fileWriter.append(fInfo.getEchoTime() + ",");
				fileWriter.append(fInfo.getImageWidth() + ",") ;
				fileWriter.append(fInfo.getImageHeight() + ",");
				fileWriter.append(fInfo.getSeriesInstanceUID());

				//Finish with a new line
				fileWriter.write("\r\n");
			}
		} catch(IOException e) {
			System.out.println("Error creating file : ~/logFileName.txt");
		}
	}

	// ===========================================================================
	// FUNCTION : write log of RNMCT file conversion 
	//
	public void writeCTRenamingLogFile(FileInfo fInfo) {
		// Appends one line of 26 CT fields to logCTDicomRenamedFiles.txt in the home directory;
		// every field, the last included, is followed by a comma.
		try {
			// Output decimal formatter
			DecimalFormat df = new DecimalFormat("###.00");

			String logFileName = m_homeDir + System.getProperty("file.separator") + "logCTDicomRenamedFiles.txt";
			File logFile = new File(logFileName);
			FileWriter fileWriter;

			System.out.println("Writing to log file : "+ logFileName);

			if (!logFile.exists()) {
				fileWriter = new FileWriter(logFileName);
			} else {
				fileWriter = new FileWriter(logFileName, true);
			}

			try (fileWriter) {
				fileWriter.append(fInfo.getSeriesInstanceUID()+",");
				fileWriter.append(fInfo.getPatientName()+",");
				fileWriter.append(fInfo.getSeriesNumber().trim()+",");
				fileWriter.append(fInfo.getSeriesDescription()+",");
				fileWriter.append(fInfo.getAcquisitionDate()+",");
				fileWriter.append(fInfo.getAcquisitionTime()+",");
				fileWriter.append(fInfo.get_CT_CTDIvol()+",");
				fileWriter.append(fInfo.get_CTXRayTubeCurrent()+",");
				fileWriter.append(fInfo.get_CT_KVP()+",");
				fileWriter.append(fInfo.get_CT_ExposureTime()+",");
				fileWriter.append(fInfo.get_CT_ExposureModulationType()+",");
				fileWriter.append(fInfo.get_CT_DistanceSourceToDetector()+",");
				fileWriter.append(fInfo.get_CT_DistanceSourceToPatient()+",");
				fileWriter.append(fInfo.get_CT_DataCollectionDiameter()+",");
				fileWriter.append(fInfo.get_CT_ReconstructionTargetCenterPatient()+",");
				fileWriter.append(fInfo.get_CT_FilterType()+",");
				fileWriter.append(fInfo.get_CT_ConvolutionKernel()+",");
				fileWriter.append(fInfo.getPixelWidth()+",");
				fileWriter.append(fInfo.getPixelHeight()+",");
				fileWriter.append(fInfo.getPixelDepth()+",");
				fileWriter.append(fInfo.getSliceThickness()+",");
				fileWriter.append(fInfo.get_CT_ContrastBolusIngredientConcentration()+",");
				fileWriter.append(fInfo.get_CT_ContrastFlowRate()+",");
				fileWriter.append(fInfo.get_CT_ContrastBolusStartTime()+",");
				fileWriter.append(fInfo.get_CT_ContrastBolusStopTime()+",");
				fileWriter.append(fInfo.get_CT_ContrastBolusTotalDose()+",");

				//Finish with a new line
				fileWriter.write("\r\n");
			}
		} catch(IOException e) {
			System.out.println("Error creating file : ~/logCTFileName.txt");
		}
	}


	// ===========================================================================
	// FUNCTION : write log of fluoroscopy file conversion 
	//
	public void writeFluoroscopyRenamingLogFile(FileInfo fInfo) {
		// Writes the same 15 columns, in the same order as the MRI log, to
		// logFluoroscopyDicomRenamedFiles.txt.
		try {
			// Output decimal formatter
			DecimalFormat df = new DecimalFormat("###.00");

			String logFileName = m_homeDir + System.getProperty("file.separator") + "logFluoroscopyDicomRenamedFiles.txt";
			File logFile = new File(logFileName);
			FileWriter fileWriter;

			System.out.println("Writing to log file : "+ logFileName);

			if (!logFile.exists()) {
				fileWriter = new FileWriter(logFileName);
			} else {
				fileWriter = new FileWriter(logFileName, true);
			}

			try (fileWriter) {
				fileWriter.append(fInfo.getPatientName()+",");
				fileWriter.append(fInfo.getSeriesNumber().trim()+",");
				fileWriter.append(fInfo.getSeriesDescription()+",");
				fileWriter.append(fInfo.getAcquisitionDate()+",");
				fileWriter.append(fInfo.getAcquisitionTime()+",");
				fileWriter.append(fInfo.getPixelWidth()+",");
				fileWriter.append(fInfo.getPixelHeight()+",");
				fileWriter.append(fInfo.getPixelDepth()+",");
				fileWriter.append(fInfo.getSliceThickness()+",");
				fileWriter.append(fInfo.getSeriesNumber().trim()+",");
				fileWriter.append(fInfo.getTR()+",");
				fileWriter.append(fInfo.getEchoTime()+",");
				fileWriter.append(fInfo.getImageWidth()+",");
				fileWriter.append(fInfo.getImageHeight()+",");
				fileWriter.append(fInfo.getSeriesInstanceUID());

				//Finish with a new line
				fileWriter.write("\r\n");
			}
		} catch(IOException e) {
			System.out.println("Error creating file : ~/logCTFileName.txt");
		}
	}


	@Override
	public void onFileChange(File incomingFile) {
		onFileCreate(incomingFile);
	}

	@Override
	public void onFileDelete(File arg0) {
	}

	@Override
	public void onDirectoryCreate(File arg0) {
	}

	@Override
	public void onDirectoryChange(File arg0) {
	}

	@Override
	public void onDirectoryDelete(File arg0) {
	}

	@Override
	public void onStop(FilesystemAlterationObserver arg0) {
	}

	// ===========================================================================
	// FUNCTION : Delete illegal characters from filenames 
	//
	private String eliminateIllegalFileSystemCharacters(String cmd) {
		// Trims the text, maps the listed punctuation to underscores and the listed accented
		// letters to plain ones, then shortens runs of underscores. For example, "Doe, John"
		// becomes "Doe__John" and then "Doe_John". A null argument throws here.
		cmd = cmd.trim();
		cmd = cmd.replace(' ','_');
		cmd = cmd.replace(',','_');
		cmd = cmd.replace(';','_');
		cmd = cmd.replace('%','_');
		cmd = cmd.replace('*','_');
		cmd = cmd.replace('|','_');
		cmd = cmd.replace('/','_');
		cmd = cmd.replace('\\','_');
		cmd = cmd.replace(':','_');
		cmd = cmd.replace('<','_');
		cmd = cmd.replace('>','_');
		cmd = cmd.replace('é','e');
		cmd = cmd.replace('è','e');
		cmd = cmd.replace('ö','o');
		cmd = cmd.replace('ü','u');
		cmd = cmd.replace('à','a');
		cmd = cmd.replace('ä','a');
		cmd = cmd.replace('Ö','O');
		cmd = cmd.replace('Ü','U');
		cmd = cmd.replace('@','_');
		cmd = cmd.replace('#','_');
		cmd = cmd.replace('?','_');
		cmd = cmd.replace('¢','c');
		cmd = cmd.replace('!','_');
		cmd = cmd.replace('§','_');
		cmd = cmd.replace('¦','_');
		cmd = cmd.replace('$','_');
		cmd = cmd.replace('[','_');
		cmd = cmd.replace(']','_');
		cmd = cmd.replace('^','_');
		cmd = cmd.replace('~','_');
		cmd = cmd.replace('ç','c');
		cmd = cmd.replace('~','_');
		cmd = cmd.replace('"','_');
		cmd = cmd.replace("____","_");
		cmd = cmd.replace("___","_");
		cmd = cmd.replace("__","_");

		return cmd;
	}


	/** Adds the specified ActionListener to the list of this component. */
	public void addActionListener(java.awt.event.ActionListener e) {
			// The set ignores a listener that is already registered, and the order in which
			// listeners are called is not fixed.
			m_actionListeners.add(e);
	}

	HashSet<java.awt.event.ActionListener> m_actionListeners =
					new HashSet<java.awt.event.ActionListener>();
	/**
	 * Each listener gets an `ActionEvent` whose source is the file path string. An exception from
	 * one listener is printed and the remaining listeners are still called.
	 */
	private void notifyActionListeners(String fileRef,String actionCommand,int actionID) {
			java.awt.event.ActionListener ael;
			Iterator it = m_actionListeners.iterator();
			while (it.hasNext()) {
					try {
							ael = (java.awt.event.ActionListener) it.next();
							ael.actionPerformed(new ActionEvent(fileRef, actionID, actionCommand));
					
					} catch (RuntimeException ex) {
							System.out.println("DICOM stored, but case notification failed: "
									+ fileRef + ": " + ex.getMessage());
					}
			}
	}

	private File m_outgoingFile;
	public File getOutgoingFile() {
			return m_outgoingFile;
	}

	boolean isManagedInput(File file) {
		// Lets other classes in this package test whether a file lies inside the managed input.
		return m_inputCleanup.contains(file);
	}

	void moveEmptyInputDirectoryToTemporaryDirectory(File directory) {
		// Only an empty directory is moved; a null result, which `list()` gives for a
		// non-directory or an I/O error, or any entry leaves it in place.
		String[] entries = directory.list();
		if (entries != null && entries.length == 0) {
			m_inputCleanup.moveNonDicomToTemporaryDirectory(directory);
		}
	}

	public static final String NOTIFY_DICOM_FILE_RENAMED = "DICOM_FILE_RENAMED";
	public static final String NOTIFY_DICOM_UNEXPECTED_EOF = "DICOM_FILE_UNEXPECTED_EOF";
	public static final int NOTIFY_DICOM_FILE_RENAMED_ID = 0;
	public static final int NOTIFY_DICOM_UNEXPECTED_EOF_ID = 1;
	
	private String m_lastSeriesInstanceUID = "0";
	private String m_newSeriesInstanceUID = "-1"; // initial value
	private String m_lastSeriesDescription = "0";
	private String m_newSeriesDescription = "-1";   // initial value
	
	/**
	 * Directory that the three log methods write their files into.
	 */
	private String m_homeDir = System.getProperty("user.home");
}
