package com.sydalia.shared.util.harvester;

/**
 * Where one kind of file is collected from and put: the source and destination folders, the
 * postfixes of its data and stamp files, and how many files the destination may hold.
 */
public class HarvestProperties {
	private String  m_sourcePath;
	private String  m_destinationPath;
	private String  m_dataPostfix;
	private String  m_stampPostfix;
	private int     m_maxFilesInFolder;
	private boolean m_nonUpgradedServerDeleteOnly;

	public HarvestProperties(String sourcePath, String destinationPath, String dataPostfix, String stampPostfix,
			int maxFilesInFolder, boolean nonUpgradedServerDeleteOnly) {
		m_sourcePath = sourcePath;
		m_destinationPath = destinationPath;
		m_dataPostfix = dataPostfix;
		m_stampPostfix = stampPostfix;
		m_maxFilesInFolder = maxFilesInFolder;
		m_nonUpgradedServerDeleteOnly = nonUpgradedServerDeleteOnly;
	}

	public String getSourcePath() {
		return m_sourcePath;
	}

	public String getDestinationPath() {
		return m_destinationPath;
	}

	public String getDataPostfix() {
		return m_dataPostfix;
	}

	public String getStampPostfix() {
		return m_stampPostfix;
	}

	public int getMaxFilesInFolder() {
		return m_maxFilesInFolder;
	}

	/**
	 * True for a server that was not upgraded: its files are deleted after the transfer only.
	 */
	public boolean getNonUpgradedServerDeleteOnly() {
		return m_nonUpgradedServerDeleteOnly;
	}
}
