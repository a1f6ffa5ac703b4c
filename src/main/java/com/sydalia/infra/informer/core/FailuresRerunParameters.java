/*
 * Flattens a failed informer task (source and destination AgentProperties, work mode, free
 * parameters XML and message code) into the name-to-value table that FailuresRerunTask passes to
 * its failure-indication queries.
 */
package com.sydalia.infra.informer.core;

import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FailuresRerunParameters {
	
	private Hashtable<String, String> m_parameters;

	public FailuresRerunParameters(AgentProperties sourceAgentProperties,
			AgentProperties destinationAgentProperties, 
			String workMode,
			Element freeParameters,
			String messageCode) {
			
		// Hashtable rejects null values, so workMode, messageCode and every getter read here must
		// be non-null or the constructor throws NullPointerException; the source ids are never
		// read, so they may be null.
		m_parameters = new Hashtable<String, String>();
		m_parameters.put("src-product-code", sourceAgentProperties.getProductCode());
		m_parameters.put("src-installation-code", sourceAgentProperties.getInstallationCode());
		m_parameters.put("src-technology-code", sourceAgentProperties.getTechnologyCode());
		m_parameters.put("src-server-name", sourceAgentProperties.getServerName());
		m_parameters.put("src-instance-name", sourceAgentProperties.getInstanceName());
		m_parameters.put("src-environment-name", sourceAgentProperties.getEnvironmentName());
		m_parameters.put("proxy-id", Integer.toString(sourceAgentProperties.getProxyId()));
		
		m_parameters.put("dst-installation-id", getDBInteger(destinationAgentProperties.getInstallationId()));
		m_parameters.put("dst-product-code", destinationAgentProperties.getProductCode());
		m_parameters.put("dst-installation-code", destinationAgentProperties.getInstallationCode());
		m_parameters.put("dst-server-id", getDBInteger(destinationAgentProperties.getServerId()));
		m_parameters.put("dst-server-name", destinationAgentProperties.getServerName());
		
		m_parameters.put("work_mode", workMode);
		// The element is stored as its serialized XML text so it travels as a single string
		// parameter.
		String freeParametersText = new XMLOutputter().outputString(freeParameters);
		m_parameters.put("free-parameters", freeParametersText);
		
		m_parameters.put("msg-code", messageCode);
	}

	/**
	 * Maps an empty id to "-1": "" becomes "-1" and "42" stays "42"; a null id throws
	 * NullPointerException from equals.
	 */
	private String getDBInteger(String integerValue) {
		if (integerValue.equals("")){
			return "-1";
		}
		return integerValue;
	}
	
	/**
	 * Returns the internal table itself, not a copy.
	 */
	public Hashtable<String, String> getParameters(){
		return m_parameters;
	}
}
