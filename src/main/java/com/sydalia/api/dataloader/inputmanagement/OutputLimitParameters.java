package com.sydalia.api.dataloader.inputmanagement;

import java.io.File;

/**
 * An output directory and the file count and total size (bytes) above which input is held back;
 * 0 means no limit.
 */
public class OutputLimitParameters {
	protected File m_directory;
	protected long m_outputMaxFiles;
	protected long m_outputDirMaxSize;

	public OutputLimitParameters(File directory, long outputMaxFiles, long outputDirMaxSize) {
		m_directory = directory;
		m_outputMaxFiles = outputMaxFiles;
		m_outputDirMaxSize = outputDirMaxSize;
	}

	public File getDirectory() {
		return m_directory;
	}

	public long getOutputMaxFiles() {
		return m_outputMaxFiles;
	}

	public long getOutputDirMaxSize() {
		return m_outputDirMaxSize;
	}
}
