package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the data file beside a signature file through the record processor, one record per
 * process call, resuming after the records committed before a restart.
 */
public class FileStateWrapper extends AbstractFileStateWrapper {
	protected BufferedReader m_reader = null;

	public FileStateWrapper() {
		super();
	}

	public FileStateWrapper(String dataFileExtIn, String signatureFileExtIn, String stateFileExtIn, String errorFileExtIn,
			String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn, boolean deleteErrorFilesIn, String fileDirPathIn,
			RecordProcessor recordProcessorIn, long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn,
			String debugFileExtIn, String debugFilesDirIn, boolean deleteDebugFilesIn) {
		super(dataFileExtIn, signatureFileExtIn, stateFileExtIn, errorFileExtIn, oldFileExtIn, inputEncodingIn, deleteFilesIn,
				deleteErrorFilesIn, fileDirPathIn, recordProcessorIn, outputMaxFilesIn, outputMaxDirSizeIn, errorFilesDirIn,
				debugFileExtIn, debugFilesDirIn, deleteDebugFilesIn);
	}

	public AbstractFileStateWrapper createNew() {
		return new FileStateWrapper(dataFileExt, signatureFileExt, stateFileExt, errorFileExt, oldFileExt, inputEncoding, deleteFiles,
				deleteErrorFiles, fileDirPath, recordProcessor, outputMaxFiles, outputMaxDirSize, errorFilesDir, debugFileExt,
				debugFilesDir, deleteDebugFiles);
	}

	/**
	 * f is the signature file; its data file is opened and the records already committed are
	 * skipped.
	 */
	public void manage(File f) throws Exception {
		if (f == null)
			return;
		close();
		super.manage(f);
		File dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);
		m_reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), inputEncoding));
		recordProcessor.initBeforeFileProcess();
		stepToRecord();
	}

	public boolean hasNext() throws Exception {
		return m_reader != null && recordProcessor.hasNext(m_reader);
	}

	public Record process() throws Exception {
		Record record = recordProcessor.process(m_reader);
		recordNumber++;
		return record;
	}

	public void close() {
		if (m_reader != null) {
			try {
				m_reader.close();
			}
			catch (IOException e) {
				// nothing more is read from it
			}
			m_reader = null;
		}
	}
}
