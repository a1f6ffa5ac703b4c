/*
 * One file entry in a file-action list, holding a name, a source folder, a CD flag and a CD
 * version. An entry is built either from values or from a file element, and it is written back as
 * a file element. Entries sort by file name, so lists print and serialize in name order.
 * Subclasses add a size or a transfer progress.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public abstract class ActionFile implements Comparable<ActionFile> {

	private static final String FOLDER_IN_SOURCE = "folder-in-source";
	private static final String CD_VERSION = "cd-version";
	private static final String FILE_NAME = "file-name";
	
	private String m_fileName;
	private String m_folderInSource;
	private String m_cdVersion;
	
	private String m_clientCdPath;
	private boolean m_getFromCdInsteadOfUpdate;
	
	public ActionFile(String fileName, String folderInSource, boolean getFromCdInsteadOfUpdate, String cdVersion) {
		m_fileName = fileName;
		m_folderInSource = folderInSource;
		m_getFromCdInsteadOfUpdate = getFromCdInsteadOfUpdate;
		m_cdVersion = cdVersion;
	}
	
	/**
	 * Only file-name, folder-in-source and client-cd are read here. get-from-cd stays false and
	 * cd-version stays null, so neither survives a round trip through toXml and back.
	 */
	public ActionFile(Element xml) {
		m_fileName = xml.getChildText(FILE_NAME);
		m_folderInSource = xml.getChildText(FOLDER_IN_SOURCE);
		// client-cd is read but never written by toXml; it only shows up in toString.
		m_clientCdPath = xml.getChildText("client-cd");
	}
	
	public Element toXml() {
		Element fileTransfer = new Element("file");
		fileTransfer.addContent(new Element(FILE_NAME).setText(m_fileName));
		// get-from-cd is always written, while folder and version are written only when they are
		// non-null.
		fileTransfer.addContent(new Element("get-from-cd").setText(Boolean.toString(m_getFromCdInsteadOfUpdate)));
		if (m_folderInSource != null) {
			fileTransfer.addContent(new Element(FOLDER_IN_SOURCE).setText(m_folderInSource));
		}
		if (m_cdVersion != null) {
			fileTransfer.addContent(new Element(CD_VERSION).setText(m_cdVersion));
		}
		return fileTransfer;
	}
	
	@Override
	public String toString() {
		String result = m_fileName + " from-cd:" + m_getFromCdInsteadOfUpdate;
		if (m_folderInSource != null) {
			result += " folder in source " + m_folderInSource;
		}
		if (m_cdVersion != null) {
			result += " cd-version " + m_cdVersion;
		}
		// EnhancedString checks for both null and empty, so client-cd is printed only when it has
		// text.
		if (!new EnhancedString(m_clientCdPath).isEmptyOrNull()) {
			result += " client-cd " + m_clientCdPath;
		}
		return result;
	}

	public String getFileName() {
		return m_fileName;
	}
	
	public String getFolderInSource() {
		return m_folderInSource;
	}


	@Override
	public int compareTo(ActionFile fileAction) {
		// Ordering uses the name alone, so two entries with the same name compare equal. A null
		// name on this entry throws.
		return this.getFileName().compareTo(fileAction.getFileName());
	}	
}
