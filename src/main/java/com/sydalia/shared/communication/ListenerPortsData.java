/*
 * Loads listener_ports.xml from the communication config folder into a JDOM tree when constructed.
 * Port lookups go root → "ports" → the element named after the product → its "port" child. A port
 * update edits the tree in place and rewrites the whole file from it.
 */
package com.sydalia.shared.communication;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class ListenerPortsData
{
	private static final String ELEMENT_PORTS = "ports";
	private static final String ELEMENT_PORT = "port";
	
	/**
	 * Kept for the object's lifetime. Updates change it in place, so the tree returned by toXml
	 * reflects later updates.
	 */
	private Element m_root = null;

	
	public ListenerPortsData() throws PssInternalException
	{
		load();
	}
	
	private void load() throws PssInternalException
	{		
		String configFile = CommunicationRootFolder.getFullPath(
				CommunicationConsts.PATH_RELATIVE_CONFIG + File.separator + "listener_ports.xml");
		XmlBuilder builder = new XmlBuilder(configFile);
		m_root = builder.getRoot();		
	}
	
	public Element toXml()
	{
		return m_root;
	}
	
	public int getProductPort(String product) throws PssInternalException
	{
		Element ports = m_root.getChild(ELEMENT_PORTS);
		if ( ports == null )
			throw new PssInternalException("The listener_ports.xml"+ "configuration file may be corrupted.");

		Element productElement = ports.getChild(product);
		if ( productElement == null )
			throw new PssInternalException("product "+ product + " port is missing in the " + "listener_ports.xml"+ "configuration file.");
	
		String port = productElement.getChildText(ELEMENT_PORT);
		// getChildText gives null when there is no port child; that null, or non-numeric text,
		// makes parseInt throw the unchecked NumberFormatException.
		return Integer.parseInt(port);
	}
	
	public void updateProductPort(String product, int port) throws PssInternalException
	{
		Element ports = m_root.getChild(ELEMENT_PORTS);
		if ( ports == null )
			throw new PssInternalException("The listener_ports.xml"+ "configuration file may be corrupted.");

		Element productElement = ports.getChild(product);
		if ( productElement == null )
			throw new PssInternalException("product "+ product + " port is missing in the " + "listener_ports.xml"+ "configuration file.");
		// The product element must already have a port child. The tree is changed before the file
		// is written, so a failed write leaves memory and file differing.
		productElement.getChild(ELEMENT_PORT).setText(String.valueOf(port));
		
		// persist ports.xml
		XmlPrinter printer = new XmlPrinter(m_root);
		// The file is rebuilt wholly from m_root, replacing anything written to it since load.
		String configFile = CommunicationRootFolder.getFullPath(CommunicationConsts.PATH_RELATIVE_CONFIG + File.separator + "listener_ports.xml");
		printer.print(configFile);
	}
	
}
