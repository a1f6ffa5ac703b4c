/*
 * Holds one detected instance read from an XML element: its name, its default form mode, the ports
 * of its listeners and the JVM text of its servlet. The XML constructor reads the name, starts
 * with a listener mode as the default, then passes each child of "Listeners" to handleListener.
 * handleListener sends forms_servlet entries to handleSubServlet and all other entries to
 * handleSubListener, and makes that entry's mode the default when its default attribute is YES.
 * The no-argument constructor gives an instance named "Other" with a listener mode and no ports.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormModeListener;
import com.sydalia.insight.setup.components.types.form.OaFormModeServlet;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

public class OaDetectedInstance
{
	private String m_name;
	private OaFormMode m_defaultMode;
	/**
	 * Ports from every non-servlet listener go into this one list in document order, and
	 * duplicates are kept; getPorts hands out this same list.
	 */
	private LinkedList<String> m_ports = new LinkedList<String>();
	/**
	 * Stays null unless a forms_servlet listener is parsed; if there are several, the last one's
	 * JVM text wins.
	 */
	private String m_j2eeInstanceName;
	
	/*****************************************************
	* Initialize default instance.
	*/
	public OaDetectedInstance() throws PssInternalException
	{
		m_name = "Other";
		m_defaultMode = new OaFormModeListener();
	}

	/*****************************************************
	* The constructor will init the instance fields by
	* the given XML.
	* 
	* @param xml The XML instance data.
	*/
	public OaDetectedInstance(Element xml) throws PssInternalException
	{
		// get instance name.
		m_name = xml.getAttributeValue("name");

		// construct default mode.
		m_defaultMode = new OaFormModeListener();

		// check the listeners.
		Element listeners = xml.getChild("Listeners");

		// With no Listeners child the instance keeps the listener default mode and an empty port
		// list.
		if (listeners == null) return;

		for (Object child : listeners.getChildren())
		{
			Element listener = (Element)child;
			
			this.handleListener(listener);
		}
	}
	
	/*****************************************************
	* The method will handle the listener.
	*/
	private void handleListener(Element listener) throws PssInternalException
	{
		String type = listener.getAttributeValue("name");
		String isDefault = listener.getAttributeValue("default");
		
		OaFormMode mode;
		
		// Each listener needs a name attribute, because equals is called on it directly.
		if (type.equals("forms_servlet"))
		{
			this.handleSubServlet(listener);
			
			mode = new OaFormModeServlet();
		}
		else
		{
			this.handleSubListener(listener);
			
			mode = new OaFormModeListener();
		}
		
		// Calling equalsIgnoreCase on the literal allows a missing default attribute and also
		// accepts "yes" or "Yes"; if several listeners are marked default, the last one wins.
		if ("YES".equalsIgnoreCase(isDefault))
		{
			m_defaultMode = mode;
		}
	}
	
	/*****************************************************
	* The method will handle the JVM object.
	*/
	private void handleSubServlet(Element listener) throws PssInternalException
	{
		// JDOM's getChildText gives null when there is no JVM child, and this overwrites any
		// earlier value.
		m_j2eeInstanceName = listener.getChildText("JVM");
	}
	
	/*****************************************************
	* The method will handle the listener ports.
	*/
	private void handleSubListener(Element listener) throws PssInternalException
	{
		Element ports = listener.getChild("ports");

		// A listener without a ports child adds no ports.
		if (ports == null) return;
		
		for (Object port : ports.getChildren())
		{
			Element portXml = (Element)port;
			
			String portData = portXml.getAttributeValue("name");
			
			// Port elements without a name attribute are skipped rather than added as null.
			if (portData != null)
			{
				m_ports.add(portData);
			}
		}
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public OaFormMode getDefaultMode()
	{
		return m_defaultMode;
	}
	
	public LinkedList<String> getPorts()
	{
		return m_ports;
	}
	
	public String getJ2eeInstanceName()
	{
		return m_j2eeInstanceName;
	}
}
