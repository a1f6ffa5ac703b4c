package com.sydalia.infra.update.core;

import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * update id (upper case string)
 */
public class UpdateId implements Comparable<UpdateId> {

	/** id */
	private String m_id;
		
	/**
	 * constructor
	 * 
	 * @param id             id
	 * @throws PssInternalException
	 */
	public UpdateId(String id) throws PssInternalException {
		// The id is trimmed before validation, so " AB " is stored as "AB". A null id throws
		// NullPointerException.
		m_id = id.trim();
		if (m_id.length()==0)
			throw new InfraException(null, "update id is empty");
		// An id with any lower-case letter is rejected. "Ab" fails, while "AB" and "A1" pass.
		if (!m_id.equals(EnhancedString.upper(m_id)))
			throw new InfraException(null, "update id (" + m_id + ") must be upper case");
	}
	
	/**
	 * to string 
	 */
	@Override
	public String toString() {
		return m_id;
	}
	
	/**
	 * compares the objects (called from collections)
	 * @param object  other object
	 * 
	 * @return true if both items equal
	 */
	@Override
	public boolean equals(Object object) {
		// Only UpdateId arguments are supported. Any other type throws ClassCastException.
		return equals((UpdateId) object);
	}
	
	/**
	 * check if given object equals
	 * 
	 * @param other      other update id
	 * @return true if same
	 */
	public boolean equals(UpdateId other) {
		return m_id.equals(other.m_id);
	}
	
	/**
	 * get hash code of the object (called from collections)
	 */
	@Override
	public int hashCode() {
		return m_id.hashCode();
	}
	
	/**
	 * compare given object
	 */
	@Override
	public int compareTo(UpdateId other) {
		// Plain string order, which is consistent with equals. For example, "U10" sorts before
		// "U9".
		return m_id.compareTo(other.m_id);
	}
	
	/**
	 * is this update cumulative for other update ?
	 * @throws PssInternalException 
	 */
	public boolean isCumulativeFor(UpdateId older) throws PssInternalException {
		// True when this id is among the known updates newer than the given older id.
		return KnownUpdates.getInstance().getAllNewerThan(older).contains(this);
	}
		
	/**
	 * produce xml
	 * 
	 * @return xml 
	 * @throws PssInternalException
	 */
	public Element toXml(String rootName) throws PssInternalException {
	    		
		Element xml = new Element(rootName);
		
		// The element holds only the id text, under the caller's root name.
		xml.setText(m_id);
			
		return xml;
	}
}
