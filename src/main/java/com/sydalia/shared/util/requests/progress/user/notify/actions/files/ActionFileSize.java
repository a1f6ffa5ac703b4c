/*
 * File entry that also carries a size, read from and written to a size child.
 */
package com.sydalia.shared.util.requests.progress.user.notify.actions.files;

import org.jdom.Element;

public class ActionFileSize extends ActionFile {
	
	private static final String SIZE = "size";

	private long m_size;
	
	/**
	 * The Boolean wrapper matches the reflective constructor lookup in ActionsFiles.addFile. It is
	 * unboxed for the superclass, so null must not be passed.
	 */
	public ActionFileSize(String fileName, String folderInSource, Boolean getFromCdInsteadOfUpdate, String cdVersion) {
		super(fileName, folderInSource, getFromCdInsteadOfUpdate, cdVersion);
	}
	
	public ActionFileSize(Element xml) {
		super(xml);
		String size = xml.getChildText(SIZE);
		// Without a size child the size stays 0, and toXml then writes 0.
		if (size != null) {
			m_size = Long.parseLong(size);
		}
	}
	
	@Override
	public Element toXml() {
		Element result = super.toXml();
		result.addContent(new Element(SIZE).setText(Long.toString(m_size)));
		return result;
	}
	
	public long getSize() {
		return m_size;
	}
	
	public void setSize(long size) {
		m_size = size;
	}
}
