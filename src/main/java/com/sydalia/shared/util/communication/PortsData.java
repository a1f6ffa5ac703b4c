package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/*
 * The ports data object of listeners. Each PortsData object stores the data of
 * a single product, which means a product can have several ports and still be
 * represented by this object.
 * Several PortDatas can be created for each product (for example for each
 * thread).
 * This class uses static base for every product, when adding a product it saves
 * the port in a port file. We have a static reference to all products since one
 * product can have several alias. In this form, its alias are allways in synch.
 */
public class PortsData
{
	/**
	 * Error number set on the exception thrown when a product's port file cannot be opened.
	 */
	public static final int ERROR_PORT_FILE_NOT_FOUND = 17593;

	
	
	private static final String ELEMENT_PORTS 		= "ports";
	private static final String ELEMENT_PORT			= "port";
	
	/* 
	 * The key is the product name and the value is a linked 
	 * list of ports for this product
	 */
	private static volatile Hashtable<String, LinkedList<Integer>>
		m_productsPorts = new Hashtable<String, LinkedList<Integer>>();
	
	// The product code + version of the product corresponds to this data
	private String m_product 	= null;

	// the ports of the product (stored for optimizations)
	private LinkedList<Integer>	m_ports	= null;
	
	
	// Default ctor
	public PortsData()
	{
		// nothing yet
	}
	
	/*
	 * Ctor. Build port data for a single product code
	 * @parm product product code attached to this object
	 */
	public PortsData(String product) throws CommunicationException
	{
		m_product = product;

		// search for ports with the given product/version
		m_ports = (LinkedList<Integer>)m_productsPorts.get(m_product);
		// A list found in the static table is the same object held there, so ports added later
		// through addProductPort show up here too. Otherwise the ports come from the shared
		// listener_ports.xml and are not registered.
		if (m_ports == null)
		{
			// if not found search in configurated files
			m_ports = PortsData.getConfiguredPorts(m_product);				
		}
	}
	
	/**
	 * @param product product attached to version to get the ports of.
	 * Get the configured port of the product from the ports file. Does not
	 * require actual running of the product. Get the first configured port of
	 * the product
	 * @return the product's port configured in user level
	 */
	public static int getConfiguredPort(String product) throws CommunicationException
	{
		LinkedList<Integer> ports = PortsData.getConfiguredPorts(product);
		// Throws NoSuchElementException when the product has no element or only zero ports in the
		// file.
		return ports.getFirst();
	}
	
	
	/**
	 * @param product product + version attached
	 * Get the configured ports of the product from the ports file. Does not
	 * require actual listener.
	 * @return all the product ports configured in user level.
	 */
	private static LinkedList<Integer> getConfiguredPorts(String product)
		throws CommunicationException
	{
		String filePath = CommunicationConsts.PATH_CONFIG + File.separator
				+ "listener_ports.xml";
		
		Document doc = null;
		try
		{
			XmlBuilder xml = new XmlBuilder(filePath);
			doc = xml.getDocument();
		}
		catch(Exception e)
		{
			throw new CommunicationException("error reading ports file (" + filePath + ")", e);
		}
		
		// The file must hold a "ports" element under the root. That element has one child per
		// product, named exactly as the product string, each holding "port" children.
		Element portsElement = doc.getRootElement().getChild(ELEMENT_PORTS);
		if (portsElement == null)
		{
			throw new CommunicationException("can't find ports elements in ports file (" + 
					filePath + ")");
		}

		// collect all non zero ports configured for the given product
		LinkedList<Integer> ports = new LinkedList<Integer>();
	
		// the 'product version' tag representing the given product'
		Element productElement 	= portsElement.getChild(product);
		
		// no port of a product was found
		if (productElement == null)
		{
			// A product with no element gets an empty list rather than an error.
			return ports;
		}

		List<?> portList  	= productElement.getChildren(ELEMENT_PORT);

		Iterator<?> port	= portList.iterator();
		
		for (int i = 0; i < portList.size(); i++)
		{
			Element portElement 	= (Element)port.next();
			// The port text must be a decimal integer, otherwise a NumberFormatException leaves
			// this method. Zero ports are dropped.
			int productPort 	= new Integer(portElement.getText()).intValue();
			if (productPort != 0)
				ports.add(new Integer(productPort));
		}
		
		return ports;
	}
	

   /**
	* Remove the product's port file and its registered ports.
    */
	void removeProduct()
	{
		synchronized (PortsData.class)
		{
		// ignore if product is not found
		if (m_productsPorts.containsKey(m_product) == false)
        {
			// Only products registered in this process are removed, so a port file for a product
			// never added here is kept.
			return;
        }
		// remove the port file of the product
		deletePortFile(m_product);
		m_productsPorts.remove(m_product);
		}
	}

	/**
	 * Adds a port to a fiven product
	 * @param product the product 
	 * @param port the port to add 
	 */
	public static synchronized void addProductPort(String product, int port) throws CommunicationException
	{
		LinkedList<Integer> ports = new LinkedList<Integer>();
		
		ports = (LinkedList<Integer>)m_productsPorts.get(product);
		
		if (ports == null) // if it is the first port for this product
		{
			ports = new LinkedList<Integer>();
			m_productsPorts.put(product, ports);
		}		

		// skip writing ports file when uploading product
		if (port == 0)
			return;

		// Port 0 only registers the product with an empty list and writes no file. The port is
		// added in memory before the file is written, so it stays registered even if the write
		// fails.
		ports.add(new Integer(port));
		writePortFile(product, port);
	}


	/**
	 * Write the port file
	 */
	private static void writePortFile(String product, int port) throws CommunicationException
	{
		// Each call rewrites the product's port file with this one port, so when a product has
		// several ports the file holds only the last one added. The file looks like
		// <XY><port>2702</port><pid>0</pid></XY>.
		String filename = getProductPortFile(product);
		FileOutputStream out = null;

		try
		{
			out = new FileOutputStream(filename);
		}
		catch(IOException e)
		{
			throw new CommunicationException("error writing port file (" + filename + ")", e);
		}

		String productPort = new Integer(port).toString();
		Element ports = new Element(product);
		Element portE = new Element(ELEMENT_PORT).setText(productPort);
		ports.addContent(portE);	
		Element pid = new Element("pid").setText("0");
		ports.addContent(pid);
		
		try
		{
			XmlPrinter printer = new XmlPrinter(new Document(ports));
			printer.print(out);
			out.close();
		}
		catch(Exception e)
		{
			try { out.close(); } catch(IOException ce) { }
			throw new CommunicationException("error writing port file (" + filename + ")", e);
		}
	}
	
	
	/**
	 * Delete the port file of the given product code+version
	 * @param product product code + version
	 */
	void deletePortFile(String product)
	{
		String filename = getProductPortFile(product);
		File file = new File(filename);
		file.delete();
	}
	
	
	/**
	 * Get port file for the given product code + version
	 * @param product product code + version
	 * @return product port file name based on the given product name.
	 */
	private static String getProductPortFile(String product)
	{
		// For product "XY" this gives PATH_CONFIG/port_XY.xml.
		return CommunicationConsts.PATH_CONFIG + File.separator + 
			"port_" + 
			product + ".xml";
	}
	
	
	/**
	 * Get the ports of the PorData attached product (and version)
	 * @return linked list of the ports
	 */
	public LinkedList<Integer>	getPorts()
		throws CommunicationException
	{
		// Only objects built with the default constructor have no product.
		if (m_product == null)
		{
			throw new CommunicationException("product ports not initialized");
		}
		
		// not found - error
		if (m_ports == null)
		{
			throw new CommunicationException("ports is null, this can be caused of starting listener twice");			
		}

		// A copy is returned because m_ports may be the list held in the static table. Callers may
		// change the copy, and the server adds port 0 to an empty one.
		LinkedList<Integer> ports = new LinkedList<Integer>();
		synchronized (PortsData.class)
		{
			ports.addAll(m_ports);
		}
		
		return ports;
	}
	
	/**
	 * Check for a port if it is a local product port. In other words
	 * if this port of a registered product in this computer.
	 * Return true if one of all registered products (also those of type *)
	 * corresponds to this port.
	 * @param port port to check
	 */
	public boolean isLocalPort(int port)
	{
		// Checks only ports registered in this process, not the configured ports file.
		synchronized (PortsData.class)
		{
		Iterator<String> products = m_productsPorts.keySet().iterator();
		String product = null;
		
		while(products.hasNext())
		{
			product = products.next();
			
			LinkedList<Integer> ports = m_productsPorts.get(product);

			Iterator<Integer> productPorts = ports.iterator();
			
			Integer productPort = null;
			while(productPorts.hasNext())
			{
				productPort = productPorts.next();
				if (port == productPort.intValue())
				{
					return	true;
				}
			}
		}
		}
		
		return	false;
	}
	
	
	
	/*
	 * Get the product port of the given product code+version.
	 * Returns the first registered port of the product, or loads the port
	 * from the product's port file if none is registered.
	 */
	public synchronized int getProductPort(String product)
		throws CommunicationException
	{
		LinkedList<Integer> ports = (LinkedList<Integer>)m_productsPorts.get(product);				
		// A product registered with port 0 has an empty list, so its port is read from its port
		// file.
		if ((ports != null) && (ports.isEmpty() == false))
		{
			return ((Integer)ports.getFirst()).intValue();
		}
		else // product port is not in table
		{
			return loadProductPort(product);
		}
	}
	
	
	/*
	 * Load the product port from disk for the given product.
	 * @param product product code
	 */
	private synchronized int loadProductPort(String product) throws CommunicationException
	{
		String filename = getProductPortFile(product);
		
		FileInputStream in = null;
 		try
 		{
 			in = new FileInputStream(filename);
 		}
		// a missing port file means the product is down
        catch(FileNotFoundException e)
		{		
 			// A missing file becomes a connect exception carrying the error number and the
 			// product. Callers can tell it apart from a file that exists but cannot be read.
 			CommunicationException ce = new 
 				CommunicationConnectException("cannot open product port file (" + 
				filename + "). This might be caused since the product is down.", e);
 			ce.setErrorNumber(ERROR_PORT_FILE_NOT_FOUND);
 			ce.setParameter("product", product);

 			Object[] params 		= {product};
 			ce.setLogData("1000011", params);
 			
 			throw ce;
 		}
 		
 		// build the document
 		Document doc = null;
 		try
 		{
 			XmlBuilder xml 	= new XmlBuilder(in);
 			doc 		= xml.getDocument();	
 		}
 		catch(Exception e)
 		{
 			try { in.close(); } catch(IOException ce) { }
 			throw new CommunicationException("cannot build xml from product port file (" + 
 				filename + ")", e);
 		}

 		try
 		{
 			in.close();
 		}
 		catch(IOException e)
 		{
 			throw new CommunicationException("cannot close product port file (" + filename +
 					")", e);
 		}
 		
 		// get the port from the document
 		Integer port = new Integer(doc.getRootElement().getChild(ELEMENT_PORT).getText());
 		return port.intValue();
	}
}
