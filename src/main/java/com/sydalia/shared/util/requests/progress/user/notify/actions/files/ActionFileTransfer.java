/*
 * File entry that also carries a transfer progress. The progress starts at 0 and is written as
 * file-progress.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import org.jdom.Element;

public class ActionFileTransfer extends ActionFile {
	
	private int m_progress = 0;
	
	/**
	 * Boolean wrapper so that ActionsFiles.addFile finds this constructor by reflection. A null
	 * value fails when it is unboxed.
	 */
	public ActionFileTransfer(String fileName, String folderInSource, Boolean getFromCdInsteadOfUpdate, String cdVersion) {
		super(fileName, folderInSource, getFromCdInsteadOfUpdate, cdVersion);
	}
	
	/**
	 * Progress is not read from the element, so a parsed entry starts at 0.
	 */
	public ActionFileTransfer(Element xml) {
		super(xml);
	}

	public void setProgress(int progress) {
		m_progress = progress;
	}

	@Override
	public Element toXml() {
		Element result = super.toXml();
		result.addContent(new Element("file-progress").setText(Integer.toString(m_progress)));
		return result;
	}
}
