/*
 * Serializable bean for one operating system entry: vendor, version, processor, bit width as a
 * Long and free-text notes, keyed by a numeric ID. It has only plain getters and setters with no
 * validation, so any field may be null. toString lists every field except the ID, each on its own
 * line.
 */
package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

public class OS implements Serializable {

	private static final long serialVersionUID = -6739422060794141274L;

	private Long m_osID;
	private String m_osVendor;
	private String m_osVersion;
	private String m_osProcessor;
	private Long m_osBits;
	private String m_osNotes;
	
	/**
	 * @return the osNotes
	 */
	public String getOsNotes() {
		return m_osNotes;
	}
	/**
	 * @param osNotes the osNotes to set
	 */
	public void setOsNotes(String osNotes) {
		this.m_osNotes = osNotes;
	}
	/**
	 * @return the osBits
	 */
	public Long getOsBits() {
		return m_osBits;
	}
	/**
	 * @param osBits the osBits to set
	 */
	public void setOsBits(Long osBits) {
		this.m_osBits = osBits;
	}
	public Long getOsID() {
		return m_osID;
	}
	public void setOsID(Long osID) {
		this.m_osID = osID;
	}
	public String getOsProcessor() {
		return m_osProcessor;
	}
	public void setOsProcessor(String osProcessor) {
		this.m_osProcessor = osProcessor;
	}
	public String getOsVendor() {
		return m_osVendor;
	}
	public void setOsVendor(String osVendor) {
		this.m_osVendor = osVendor;
	}
	public String getOsVersion() {
		return m_osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.m_osVersion = osVersion;
	}

	/**
	 * A null field prints as the text null through string concatenation.
	 */
	public String toString() {
	    return "\nOS vendor: " + m_osVendor + "\nversion: " + m_osVersion + "\nbits: " + m_osBits + "\nprocessor: " + m_osProcessor + "\nnotes: " + m_osNotes;
	}

}
