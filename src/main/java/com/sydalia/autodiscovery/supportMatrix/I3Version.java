/*
 * Serializable holder pairing an i3 version's numeric ID with its display name; SupportMatrix
 * references one, and toString shows only the name.
 */
package com.sydalia.autodiscovery.supportMatrix;

import java.io.Serializable;

public class I3Version implements Serializable {

	private static final long serialVersionUID = -4090207753157682702L;

	private Long m_verID;

	private String m_verName;

	public Long getVerID() {
		return m_verID;
	}

	public void setVerID(Long verID) {
		this.m_verID = verID;
	}

	public String getVerName() {
		return m_verName;
	}

	public void setVerName(String verName) {
		this.m_verName = verName;
	}

	public String toString() {
	    return "I3Version name: " + m_verName;
	}

}
