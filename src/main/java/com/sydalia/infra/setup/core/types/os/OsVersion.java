/*
 * Operating-system version holding the raw string plus its major and minor parts.
 */
package com.sydalia.infra.setup.core.types.os;

public class OsVersion {

	private String m_version;
	private String m_major;
	private String m_minor;

	public OsVersion(String p_major, String p_minor) {
		m_major = p_major;
		m_minor = p_minor;
		m_version = p_major+"."+p_minor;
	}

	public OsVersion(String p_version) {
		m_version = p_version;
		// Only the first two dot-separated parts are kept: 5.10.2 gives major 5 and minor 10,
		// while 6 gives major 6 and minor 0.
		int position = m_version.indexOf('.');
		if (position == -1) {
			m_major = m_version;
			m_minor = "0";
		}
		else {
			m_major = m_version.substring(0,position);
			String reminder = m_version.substring(position+1);
			position = reminder.indexOf('.');
			if (position == -1) {
				m_minor = reminder;
			}
			else {
				m_minor = reminder.substring(0, position);
			}
		}
	}

	public String getMajor() {
		return m_major;
	}

	public int getMajorAsInteger() {
		// Throws NumberFormatException when the part is not a plain integer, such as the empty
		// minor parsed from "5.".
		return Integer.parseInt(m_major);
	}

	public String getMinor() {
		return m_minor;
	}

	public int getMinorAsInteger() {
		return Integer.parseInt(m_minor);
	}

	public String getRaw() {
		return m_version;
	}

	@Override
    public boolean equals(Object other) {
		if (!(other instanceof OsVersion)) {
			return false;
		}
		// Compares the raw string only, so 6 and 6.0 differ although their parts match.
		return ((OsVersion)other).m_version.equals(m_version);
	}

	@Override
    public int hashCode() {
		return m_version.hashCode();
	}

	@Override
    public String toString() {
		return m_version;
	}
	
}
