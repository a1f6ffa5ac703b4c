/*
 * Holds one physical database as an id and name pair, compares and sorts such pairs, and renders
 * each one as a localized description and an XML row.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class DatabaseDetails implements Comparable<DatabaseDetails> {
	private String m_id;
	private String m_name;

	public DatabaseDetails(String id, String name){
		m_id=id;
		m_name=name;
	}

	public String getText(UiLanguage language) throws PssInternalException{
		UiMessage uiMessage = new UiMessage(17912, "name(ID:id)");
		uiMessage.setParameter("id", m_id);
		uiMessage.setParameter("name", m_name);
		return uiMessage.getText(language, false);
	}

	@Override
	public boolean equals(Object other) {
		return equals((DatabaseDetails)other);
	}

	/**
	 * Equal only when both id and name match; hashCode and compareTo use a key built from the same
	 * two fields, which keeps them consistent with equals.
	 */
	public boolean equals(DatabaseDetails other) {
		if (m_id.equals(other.m_id) && m_name.equals(other.m_name)){
			return true;
		}
		return false;
	}



	/**
	 * Sorting compares this combined string: "ORCL 12" sorts before "ORCL2 5" because a space
	 * precedes '2'.
	 */
	private String getKey(){
		return m_name+" "+m_id;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public int compareTo(DatabaseDetails other) {
		return getKey().compareTo(other.getKey());
	}

	public Element toXml(UiLanguage language) throws PssInternalException{
		Element row=new Element("row");
		row.addContent(new Element("id").setText(m_id));
		row.addContent(new Element("name").setText(m_name));
		row.addContent(new Element("description").setText(getText(language)));
		return row;
	}

}
