/*
 * Serializable bean for one support-matrix entry, tying an I3Product, an OS, a Technology and an
 * I3Version to a support level, notes and a patch string, keyed by a numeric ID. The level is kept
 * as the raw Long, which I3Product.getProductSupportLevel(Long) maps to a SupportLevel. The
 * setters store the references they are given.
 */
package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

public class SupportMatrix implements Serializable {

	private static final long serialVersionUID = -2553103464464743877L;

	private Long m_suppID;
	private Long m_supportLevel;
	private String m_notes;
	private String m_supportPatch;
	private I3Product i3Product;
	private OS m_os;
	private Technology m_technology;
	private I3Version i3Version;

	public I3Version getI3Version() {
		return i3Version;
	}

	public void setI3Version(I3Version version) {
		i3Version = version;
	}

	public String getNotes() {
		return m_notes;
	}

	public void setNotes(String notes) {
		this.m_notes = notes;
	}

	public Long getSupportLevel() {
		return  m_supportLevel;
	}

	public void setSupportLevel(Long supportLevel) {
		this.m_supportLevel = supportLevel;
	}

	public Long getSuppID() {
		return m_suppID;
	}

	public void setSuppID(Long suppID) {
		this.m_suppID = suppID;
	}

	public String toString() {
	    // Prints only the level and the notes, not the linked product, OS, technology or version.
	    return "\nSupport level: " + m_supportLevel  + "\nnotes: " + m_notes;
	}

	public String getSupportPatch() {
		return m_supportPatch;
	}

	public void setSupportPatch(String supportPatch) {
		this.m_supportPatch = supportPatch;
	}

	public I3Product getI3Product() {
		return i3Product;
	}

	public void setI3Product(I3Product product) {
		i3Product = product;
	}

	public OS getOs() {
		return m_os;
	}

	public void setOs(OS m_os) {
		this.m_os = m_os;
	}

	public Technology getTechnology() {
		return m_technology;
	}

	public void setTechnology(Technology m_technology) {
		this.m_technology = m_technology;
	}
}
