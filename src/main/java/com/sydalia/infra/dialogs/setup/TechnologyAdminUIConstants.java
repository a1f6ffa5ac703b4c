/*
 * Builds a JDOM "serverroot" element of UI label constants: the constructor adds four entries for
 * one technology and agent, setConstant appends more, and toXml returns the element.
 */
package com.sydalia.infra.dialogs.setup;

import com.sydalia.infra.sdk.SdkLogger;

import org.jdom.Element;

public class TechnologyAdminUIConstants {

	Element m_uiConstants = new Element("serverroot");
	
	public TechnologyAdminUIConstants(String technology, String techLabel,String agentCode, String agentLabel){
		
		// For technology "X" this adds "iX_TECH" and then "tTECH_X", both holding techLabel.
		Element e = new Element("i" + technology + "_TECH").setText(techLabel);
		m_uiConstants.addContent(e);
		
		e = new Element("tTECH_" + technology).setText(techLabel);
		m_uiConstants.addContent(e);
		
		e = new Element("i" + agentCode + "_AGENT").setText(agentLabel);
		m_uiConstants.addContent(e);
		
		e = new Element("t" + agentCode).setText(agentLabel);
		m_uiConstants.addContent(e);
	
		
	}
	
	/**
	 * A repeated name appends another child rather than replacing the earlier one.
	 */
	public void setConstant(String name, String value) {
		Element constant = new Element(name).setText(value);		
		m_uiConstants.addContent(constant);
		SdkLogger.getLogger().fine("adding gui resource " + name + ":" + value );
	}
	
	public Element toXml() {
		// Returns the field itself, so later setConstant calls still show up in it.
		return m_uiConstants;
	}

}
