package com.sydalia.shared.communication;

import org.jdom.Document;
import org.jdom.Element;

public class TargetRouterData
{
	/**
	 * These element names are shared by toXml and the Document constructor, so renaming one breaks
	 * reading XML written with the old name.
	 */
	public static final String PRODUCT 		= "product";
	public static final String SERVER_ALIAS 	= "server-alias";
	public static final String FULL_NAME 		= "host";
	public static final String MAIN_PORT 		= "communication-port";
	
	//vars//
	private String m_product;
	private String m_serverAlias;
	private String m_serverFullName;
	private int m_mainPort;
	
	/**
	  * ctor 
	  * @param product      product code
	  * @param alias      server alias
	  * @param fullName      server full name
	  * @param port      port number
	*/
	public TargetRouterData(String product, String alias, String fullName, int port)
	{
		m_product = product;
		m_mainPort = port;
		m_serverAlias = alias;
		m_serverFullName = fullName;
	}

	/**
	  * ctor 
	  * @param doc      xml document as built by toXml
	*/
	public TargetRouterData(Document doc)
	{
		Element main = doc.getRootElement();
	
		m_product = main.getChildText(PRODUCT);
		m_serverAlias = main.getChildText(SERVER_ALIAS);
		m_serverFullName = main.getChildText(FULL_NAME);
		
		// A missing or non-numeric port element throws NumberFormatException.
		m_mainPort = Integer.parseInt(main.getChildText(MAIN_PORT));
	}

	/**
	  * to xml 
	*/
	public Document toXml()
	{
		// The root name is not checked when reading, so only the child elements matter.
		Element main = new Element("main");
		
		main.addContent(new Element(PRODUCT).setText(m_product));
		main.addContent(new Element(SERVER_ALIAS).setText(m_serverAlias));
		main.addContent(new Element(FULL_NAME).setText(m_serverFullName));
		main.addContent(new Element(MAIN_PORT).setText(Integer.toString(m_mainPort)));
		
		return new Document(main);
	}

	/**
	  * get address 
	*/
	public String getAddress()
	{
		return m_serverFullName;
	}

	/**
	  * get alias 
	*/
	public String getServerAlias()
	{
		return m_serverAlias;
	}
	
	/**
	  * get port number 
	*/
	public int getMainPort()
	{
		return m_mainPort;
	}

	/**
	  * get product code 
	*/
	public String getProduct()
	{
		return m_product;
	}
}
