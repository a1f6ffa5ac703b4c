/*
 * Tracks progress through one input file that is identified by a signature file, so a load can
 * resume after a partial commit and so the file set can be removed or renamed once loading
 * finishes. manage() points the wrapper at a signature file and reads a saved record count from
 * the sibling state file. stepToRecord then replays the subclass's hasNext/process until that
 * count is reached. doCommit either writes the current record count back to the state file or,
 * after markLoaded, disposes of the signature, state and data files. The handleError and
 * handleDebug flags make that disposal rename files into error or debug locations instead of
 * deleting them.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileCleanupUtil;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class AbstractFileStateWrapper implements Configurable {


	protected String dataFileExt;
	protected String signatureFileExt;
	protected String stateFileExt;
	protected String errorFileExt;
	protected String oldFileExt;
	protected boolean deleteFiles;
	protected boolean deleteErrorFiles;
	protected String debugFileExt;
	protected String debugFilesDir;
	protected boolean deleteDebugFiles;
	protected String inputEncoding;
	/**
	 * Record count read from the state file by loadState; stepToRecord skips records until
	 * recordNumber reaches it.
	 */
	protected int stateRecordNumber = 0;
	/**
	 * Current position in the managed file; storeState persists it and toString reports it.
	 */
	protected int recordNumber = 0;
	/**
	 * Set by markLoaded; makes doCommit dispose of the files instead of saving state.
	 */
	protected boolean loaded = false;
	/**
	 * True from manage() until a commit disposes of the files; doCommit does nothing while it is
	 * false.
	 */
	protected boolean inProcess = false;
	protected boolean isErrorFile = false;
	protected boolean isSaveToDegubFile = false;
	protected File managedFile;
	protected RecordProcessor recordProcessor;
	protected String fileDirPath;
	/**
	 * Age threshold passed by doMaintenance to FileCleanupUtil.deleteLeftedFiles; 86400000 equals
	 * 24 hours if read as milliseconds.
	 */
	protected long leftedFileReadyForDeletePeriod = 86400000;
	/**
	 * With outputMaxDirSize, this bounds the error files directory before each error rename in
	 * deleteFile; init defaults both to 0.
	 */
	protected long outputMaxFiles;
	protected long outputMaxDirSize;
	protected String errorFilesDir;
	
	public AbstractFileStateWrapper() {
		super ();
	}
	
	
	/**
	 * Create an instance of FileStateWrapper.
	 * @param outputMaxFilesIn file count limit for the error files directory.
	 * @param outputMaxDirSizeIn total size limit in bytes for the error files directory.
	 * @param errorFilesDirIn directory for error files. If not specified - use the input directory.
	 */
	public AbstractFileStateWrapper(String dataFileExtIn,
									String signatureFileExtIn,
									String stateFileExtIn,
									String errorFileExtIn,
									String oldFileExtIn,
									String inputEncodingIn,
									boolean deleteFilesIn,
									boolean deleteErrorFilesIn,
									String fileDirPathIn,
									RecordProcessor recordProcessorIn,
									long outputMaxFilesIn,
									long outputMaxDirSizeIn,
									String errorFilesDirIn,
									String debugFileExtIn,
									String debugFilesDirIn,
									boolean deleteDebugFilesIn) {
		super ();
		recordProcessor = recordProcessorIn;
		dataFileExt = dataFileExtIn;
		signatureFileExt = signatureFileExtIn;
		stateFileExt = stateFileExtIn;
		errorFileExt = errorFileExtIn;
		oldFileExt = oldFileExtIn;
		inputEncoding = inputEncodingIn;
		deleteFiles = deleteFilesIn;
		deleteErrorFiles = deleteErrorFilesIn;
		fileDirPath = fileDirPathIn;
		outputMaxFiles = outputMaxFilesIn;
		outputMaxDirSize = outputMaxDirSizeIn;
		errorFilesDir = errorFilesDirIn;
		debugFileExt = debugFileExtIn;
		debugFilesDir = debugFilesDirIn;
		deleteDebugFiles = deleteDebugFilesIn;
	}

	public void init(Conf conf) {
		recordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("record-processor"));
		Conf confFiles = conf.getConf("files");
		dataFileExt = confFiles.getString("data-file-ext");
		signatureFileExt = confFiles.getString("signature-file-ext");
		stateFileExt = confFiles.getString("state-file-ext");
		errorFileExt = confFiles.getString("error-file-ext");	
		oldFileExt = confFiles.getString("old-file-ext");
		// Falls back to the JVM's file.encoding property, and to UTF-8 if that property is not
		// set.
		inputEncoding = confFiles.getString("input-encoding", System.getProperties().getProperty("file.encoding", "UTF-8"));
		deleteFiles = confFiles.getBoolean("delete-files", true);
		deleteErrorFiles = confFiles.getBoolean("delete-error-files", false);
		fileDirPath = confFiles.getString("file-dir-path");
		outputMaxFiles = confFiles.getLong("output-max-files", 0);
		outputMaxDirSize = confFiles.getLong("output-max-dir-size", 0);
		errorFilesDir = confFiles.getString("error-files-dir", null);
		debugFilesDir = confFiles.getString("debug-files-dir", null);
		debugFileExt = confFiles.getString("debug-file-ext", null);
		deleteDebugFiles = confFiles.getBoolean("delete-debug-files", true);
		// With both debug settings null, deleteFile would build the debug target from the file's
		// own directory and name with an empty extension, so the "rename" would target the file
		// itself; this combination is therefore rejected.
		if (!deleteDebugFiles && debugFileExt == null && debugFilesDir == null)
			throw new ConfigurationException("In order for delete-debug-files to be false you should set debug-file-ext or debug-files-dir parameter as well.");
	}

	public abstract boolean hasNext() throws Exception ;

	public abstract Record process() throws Exception ;

	public void close() {
	}

	/**
	 * A null file is ignored and the previous state is kept. The counters are reset before
	 * loadState, so a missing or unreadable state file leaves stateRecordNumber at 0 and nothing
	 * is skipped.
	 */
	public void manage(File f) throws Exception {
		if (f == null) return;
		managedFile = f;
		recordNumber = 0;
		stateRecordNumber = 0;
		inProcess = true;
		loadState();
	}

	public abstract AbstractFileStateWrapper createNew() ;

	/**
	 * Replays records from the start to reach the saved position; the loop ends when recordNumber
	 * reaches stateRecordNumber or the input runs out.
	 */
	protected void stepToRecord() throws Exception {
		try {
			while (recordNumber < stateRecordNumber && hasNext()) {
				process();
			}
		} catch (IOException ioe) {
			// Only IOException is logged with both counts and wrapped; other exceptions from
			// hasNext/process propagate unchanged.
			Logger.severe("9010025", new Integer(stateRecordNumber), new Integer(recordNumber));
			throw new InputManagementException(ioe);
		}
	}

	/**
	 * Once the file is loaded, its files are disposed of and the wrapper leaves the in-process
	 * state. Otherwise progress is saved so a later manage() of the same signature file resumes
	 * after recordNumber.
	 */
	public void doCommit() throws InputManagementException {
		if (!inProcess) return;
		if (loaded) {
			deleteFiles();
			inProcess = false;
		} else {
			storeState();
		}
	}

	public void handleError() {
		isErrorFile = true;
	}

	public void handleDebug() {
		isSaveToDegubFile = true;
	}
	
	/**
	 * Writes recordNumber as decimal text into the state file, replacing any earlier content. The
	 * state file name comes from getFileFromTok, for example "batch.sig" becomes "batch.state"
	 * when the extensions are "sig" and "state".
	 */
	protected void storeState() throws InputManagementException {
		FileWriter fw = null;
		File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);
		try {
			stateFile.createNewFile();
			fw = new FileWriter(stateFile);
			fw.write(String.valueOf(recordNumber));
			fw.close();
			fw = null;
		} catch (IOException ioe) {
			if (fw != null) {
				try {
					fw.close();
					fw = null;
				} catch (IOException ioe1) {
					fw = null;
				}
			}
			Logger.severe("9010022", toString());
			throw new InputManagementException(ioe);
		}
	}

	/**
	 * Parses the first line of the state file as an integer. On any failure the error is logged
	 * and not rethrown, so stateRecordNumber stays 0 and the file is read from the start.
	 */
	protected void loadState() {
		BufferedReader br = null;
		File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);
		if (stateFile.exists()) {
			try {
				br = new BufferedReader(new FileReader(stateFile));
				stateRecordNumber = (new Integer(br.readLine()));
				br.close();
				br = null;
			} catch (Exception e) {
				Logger.severe("9010023", stateFile.getName(), e);
				try {
					br.close();
					br = null;
				} catch (Exception exc) {
					br = null;
				}
			}
		}
	}

	/**
	 * Disposes of the signature file first, then the state file if present, then the data file;
	 * each goes through the same rules in deleteFile.
	 */
	private void deleteFiles() {
		File dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		File stateFile = getFileFromTok(managedFile, signatureFileExt, stateFileExt);
		deleteFile (managedFile, signatureFileExt);
		if (stateFile.exists()) deleteFile(stateFile, stateFileExt);
		deleteFile(dataFile, dataFileExt);
	}

	/**
	 * Chooses the fate of one file. Error files are renamed unless deleteErrorFiles is set.
	 * Otherwise, with deleteFiles on, debug files are renamed and all others are deleted. With
	 * deleteFiles off, the file is renamed in place with oldFileExt.
	 */
	private void deleteFile (File delFile, String fileExtention) {
		File newFile = null;
		
		// Error files go to errorFilesDir when it is configured, otherwise they stay next to the
		// original file.
		String destDirPath = (errorFilesDir != null) ? errorFilesDir : delFile.getParent();
		
		if (delFile.exists()) {
			if (isErrorFile && !deleteErrorFiles) {
				// rename if allowed.
				if (FileUtil.isDirectoryReachMaxCapacity(destDirPath, outputMaxFiles, outputMaxDirSize))
					FileUtil.handleDirectoryOutOfCapacity(destDirPath, fileExtention + "." + errorFileExt, outputMaxFiles, outputMaxDirSize);
				newFile = new File(destDirPath, delFile.getName() + "." + errorFileExt);
				delFile.renameTo(newFile);
				newFile = null;
			} else if (deleteFiles) {
				if (isSaveToDegubFile && !deleteDebugFiles) {
					String debugExtension = (debugFileExt != null) ? ("." + debugFileExt) : "";
					String destDebugDirPath = (debugFilesDir != null) ? debugFilesDir : delFile.getParent();
					newFile = new File(destDebugDirPath, delFile.getName() + debugExtension);
					delFile.renameTo(newFile);
					newFile = null;
				} else {
					delFile.delete();
				}
			} else {
				newFile = new File(delFile.getParent(), delFile.getName() + "." + oldFileExt);
				delFile.renameTo(newFile);
				newFile = null;
			}
		} else {
			// A missing data or state file is warned about; a missing signature file is not.
			if (!fileExtention.equals(signatureFileExt)) {
				Logger.warning("9010024", delFile.getName());
			}
		}
		delFile = null;
	}

	public boolean fileOK() {
		return true;
	}

	/**
	 * Swaps the trailing token extension for another one by cutting tokExt.length() characters,
	 * for example "batch.tok", "tok", "dat" gives "batch.dat". The name is assumed to end with
	 * tokExt; this is not checked.
	 */
	protected File getFileFromTok(File tokFile, String tokExt, String dstExt) {
		String tokFileName = tokFile.getName();
		String newFileName = tokFileName.substring(0, tokFileName.length() - tokExt.length()) + dstExt;
		return new File(tokFile.getParent(), newFileName);
	}

	public String getFileName () {
		String fileName = "";
		if (managedFile != null) {
			fileName = managedFile.getName();
		}
		return fileName;
	}
	
	public String toString() {
		String printString = "File name: ";
		if (managedFile != null) {
			printString += managedFile.getName();
		} else {
			printString += "is null";
		}
		printString += ",  record number: " + recordNumber + (isErrorFile ? "(Errored File)" : "") + (isSaveToDegubFile ? " (Save Debug File)" : "");
		return printString;
	}

	public void markLoaded() {
		loaded = true;
	}

	/**
	 * The argument is ignored; stale state and signature files in fileDirPath are cleaned by age.
	 */
	public void doMaintenance(Object obj) {
		FileCleanupUtil.deleteLeftedFiles(fileDirPath, stateFileExt, signatureFileExt, leftedFileReadyForDeletePeriod);
	}

	public int getRecordNumber() {
		return recordNumber;
	}

}
