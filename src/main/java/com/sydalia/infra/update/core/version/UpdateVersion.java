/*
 * Parses a version string of the form major.minor.release into one comparable integer, keeping the
 * original text for display, equality and hashing. Ordering uses the integer while equals uses the
 * text. So '5.01.0' and '5.1.0' compare as the same size but are not equal. increment and decrease
 * move the integer by one and rebuild the text from it.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class UpdateVersion implements Cloneable{
	private static final String ELEMENT_VERSION = "version";
	private String 				m_version; // exact version
	/**
	 * Stays ordered only while minor and release are below 100. For example, 5.2.13 gives 50213.
	 */
	private int					m_versionInternal; // major * 10000 + minor * 100 + release
	
	public UpdateVersion(String i_version) throws PssInternalException {
		m_version = i_version;
		String data = m_version;

		// Major is the text before the first dot, minor the text before the next one, and release
		// is everything left, so '5.2.13' splits into 5, 2 and 13. A string with fewer than two
		// dots throws, and a release such as '13.1' fails the digit check.
		String major = getUntillDot(data);
		data = data.substring(major.length() + 1);

		String minor = getUntillDot(data);
		data = data.substring(minor.length() + 1);

		String release = data;
		
		validateVersionPart(major);
		validateVersionPart(minor);
		validateVersionPart(release);
		
		//hold internal format
		m_versionInternal = Integer.parseInt(major) * 10000 + Integer.parseInt(minor) * 100 + Integer.parseInt(release);
	}

	private void validateVersionPart(String i_data) throws PssInternalException{
		// Each part must be non-empty and made only of digits.
		if(i_data.length() > 0 && new EnhancedString(i_data).isDigits()) return;
		throw new InfraException(null,"invalid version specified " + m_version);
	}
	
	private String getUntillDot(String i_data) throws PssInternalException{
		int dotPosition = i_data.indexOf(".");
		if(dotPosition == -1){
			throw new InfraException(null,"invalid version specified " + m_version);
		}
		return i_data.substring(0,dotPosition);
	}
	
	@Override
	public String toString() {
		return m_version;
	}

	public Element toXml() {
		Element element = new Element(ELEMENT_VERSION);
		element.setText(m_version);
		return element;
	}

	public boolean isHigherThan(UpdateVersion i_update) {
		return m_versionInternal > i_update.m_versionInternal;
	}

	public boolean isHigherOrEqualThan(UpdateVersion i_update) {
		return m_versionInternal >= i_update.m_versionInternal;
	}
	
	
	public boolean isLowerThan(UpdateVersion i_update) {
		return m_versionInternal < i_update.m_versionInternal;
	}
	
	public boolean isLowerOrEqualThan(UpdateVersion i_update) {
		return m_versionInternal <= i_update.m_versionInternal;
	}
	
	
	@Override
	public int hashCode() {
		return m_version.hashCode();
	}
	
	@Override
	public boolean equals(Object i_object) {
		return equals((UpdateVersion)i_object);
	}
	
	public boolean equals(UpdateVersion i_data) {
		return m_version.equals(i_data.m_version);
	}

	/** increase by one */
	public void increment() {
		// The text is rebuilt from the integer, so 5.2.99 becomes 5.3.0 and any original spelling,
		// such as leading zeros, is lost.
		m_versionInternal++;
		recalculateByInternal();
	}

	public void decrease() {
		m_versionInternal--;
		recalculateByInternal();
	}

	
	private void recalculateByInternal() {
		int major = m_versionInternal / 10000;
		// For 50213 this gives major 5, minor 502 - 500 = 2, and release 50213 - 200 - 50000 = 13.
		int minor = (m_versionInternal / 100) - (major*100);
		int release = m_versionInternal - (minor*100) - (major*10000);
		
		m_version = major + "." + minor + "." + release;
	}

	public int compareTo(UpdateVersion i_data) {
		
		// Negative, zero or positive as this version is lower than, equal to or higher than the
		// other.
		return m_versionInternal - i_data.m_versionInternal;
	}

	public UpdateVersion deepClone() throws PssInternalException{
		try{
			// Object.clone copies both fields, and a String and an int need no further copying.
			return (UpdateVersion) this.clone();
		}catch(Exception e){
			throw new InfraException(e,"clone error");
		}
	}
}
