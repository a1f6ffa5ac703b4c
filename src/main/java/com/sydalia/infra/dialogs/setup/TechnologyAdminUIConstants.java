package com.sydalia.infra.dialogs.setup;

import com.sydalia.infra.sdk.SdkLogger;

import org.jdom.Element;

public class TechnologyAdminUIConstants {

	Element m_uiConstants = new Element("serverroot");
	
	public TechnologyAdminUIConstants(String technology, String techLabel,String agentCode, String agentLabel){
		
		Element e = new Element(new StringBuilder("i").append(technology).append("_TECH").toString()).setText(techLabel);
		m_uiConstants.addContent(e);
		
		e = new Element(new StringBuilder("tTECH_").append(technology).toString()).setText(techLabel);
		m_uiConstants.addContent(e);
		
		e = new Element(new StringBuilder("i").append(agentCode).append("_AGENT").toString()).setText(agentLabel);
		m_uiConstants.addContent(e);
		
		e = new Element(new StringBuilder("t").append(agentCode).toString()).setText(agentLabel);
		m_uiConstants.addContent(e);
	
		
	}
	
	public void setConstant(String name, String value) {
		Element constant = new Element(name).setText(value);		
		m_uiConstants.addContent(constant);
		SdkLogger.getLogger().fine(new StringBuilder("adding gui resource ").append(name).append(":").append(value).toString() );
	}
	
	public Element toXml() {
		return m_uiConstants;
	}

}
