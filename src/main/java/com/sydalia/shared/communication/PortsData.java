/*
 * Tracks the TCP ports used by each product's listeners. A process-wide table maps product code to
 * its port list. Each port added is also written to a per-product "port_<product>.xml" file, which
 * getProductPort reads back when the table has no port for that product. A product missing from
 * the table gets its ports from the shared listener_ports.xml instead.
 */
package com.sydalia.shared.communication;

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

public class PortsData 
{
	public static final int ERROR_PORT_FILE_NOT_FOUND = 17593;
	private static final String ELEMENT_PORTS = "ports";
	private static final String ELEMENT_PORT = "port";
	
	/**
	 * Shared by all instances and keyed by product code. List reads and changes run inside
	 * synchronized(m_productsPorts); methods marked synchronized lock their own instance, not this
	 * table.
	 */
	private static volatile Hashtable<String, LinkedList<Integer> > m_productsPorts = new Hashtable<String, LinkedList<Integer> >();
	
	private String m_product = null;
	/**
	 * Either the live list from the table, the same object addProductPort appends to, or a fresh
	 * list read from configuration.
	 */
	private LinkedList<Integer> m_ports = null;
	
	/**
	 * m_product stays null, so getPorts throws. Such an instance suits only the table-wide methods
	 * and getProductPort.
	 */
	public PortsData()
	{		
	}
	
	public PortsData(String product) throws CommunicationException
	{
		m_product = product;
		m_ports = m_productsPorts.get(m_product);
		if (m_ports == null) // in none running product must load new ports file
		{
			m_ports = getConfiguredPorts(m_product);
		}
			
	}
	
	/**
	 * getFirst throws NoSuchElementException when the product is absent from the configuration or
	 * lists only zero ports.
	 */
	public static int getConfiguredPort(String productCode) throws CommunicationException
	{
		return getConfiguredPorts(productCode).getFirst();
	}
	
	private static LinkedList<Integer> getConfiguredPorts(String productCode) throws CommunicationException
	{
		String filePath = CommunicationConsts.PATH_CONFIG+File.separator+"listener_ports.xml";
		Document doc;
		try
		{
			doc = new XmlBuilder(filePath).getDocument();
		}
		catch(Exception e)
		{
			throw new CommunicationException("error reading ports file ("+filePath+")", e);
		}
		
		Element portsElement = doc.getRootElement().getChild(ELEMENT_PORTS);
		if(portsElement == null)
			throw new CommunicationException("can't find ports elements in ports file ("+filePath+")");
		LinkedList<Integer> ports = new LinkedList<Integer>();
		Element productElement = portsElement.getChild(productCode);
		
		// A product absent from the configuration yields an empty list, not an error.
		if(productElement == null)
			return ports; // null product element is ok
		
		List<?> portList = productElement.getChildren(ELEMENT_PORT);
		Iterator<?> portIterator = portList.iterator();
		
		// Size and iterator advance in step. Non-numeric text throws an unwrapped
		// NumberFormatException, and zero ports are skipped, so <port>0</port><port>8080</port>
		// gives [8080].
		for(int i = 0; i < portList.size(); i ++)
		{
			Element portElement = (Element)portIterator.next();
			int port = new Integer(portElement.getText());
			if (port != 0) 
				ports.add(port);
		}
		return ports;
	}
	
	/**
	 * Acts only on products registered in the table; deletes the port file before dropping the
	 * entry.
	 */
	synchronized void removeProduct()
	{
		if (!m_productsPorts.containsKey(m_product))
			return;
		deletePortFile(m_product);
		m_productsPorts.remove(m_product);
	}
	
	public void addProductPort(String product, int port) throws CommunicationException
	{
		LinkedList<Integer> ports = new LinkedList<Integer>();
		synchronized (m_productsPorts)
		{
			ports = m_productsPorts.get(product);
			// The entry is created even for port 0, so such a product is registered with an empty
			// list and no file is written.
			if(ports == null)
			{
				ports = new LinkedList<Integer>();
				m_productsPorts.put(product, ports);
			}
			if (port == 0) 
				return;
			ports.add(port);
		}
		// Written outside the lock. Each call overwrites the product's file with this port alone,
		// so with several ports the file holds the last one added.
		writePortFile(product, port);
	}
	
	/**
	 * Returns the process id; always 0.
	 */
	private static int getProcessId() {
		return 0;
	}
	
	private String myPid()
	{
		// convert the pid to a string.
		return new Integer(getProcessId()).toString();
	}
	
	/**
	 * Writes <product><port>N</port><pid>0</pid></product>, with the root element named after the
	 * product. The stream is closed again in finally, and errors from that second close are
	 * ignored.
	 */
	void writePortFile(String product, int port) throws CommunicationException
	{
		String filename = getProductPortFile(product);
		FileOutputStream out;
		try
		{
			out = new FileOutputStream(filename);
		}
		catch(IOException e)
		{			
			throw new CommunicationException("error writing port file ("+filename+")",e);
		}
		String productPort = new Integer(port).toString();
		Element ports = new Element(product);
		Element portElement = new Element(ELEMENT_PORT).setText(productPort);
		ports.addContent(portElement);
		Element pid  = new Element("pid").setText(myPid());
		ports.addContent(pid);
		try
		{
			new XmlPrinter(new Document(ports)).print(out);
			out.close();
		}
		catch(Exception e)
		{
			throw new CommunicationException("error writing port file ("+filename+")",e);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch(IOException ignore)
			{
			}
		}
	}
	
	void deletePortFile(String product)
	{
		String filename = getProductPortFile(product);
		File file = new File(filename);
		file.delete();
	}
	
	private String getProductPortFile(String product)
	{		
		// For product "IN" this is PATH_CONFIG, the separator, then "port_IN.xml".
		return CommunicationConsts.PATH_CONFIG+File.separator+"port_"+product+".xml";
	}
	
	public LinkedList<Integer> getPorts() throws CommunicationException
	{
		if(m_product == null)
			throw new CommunicationException("product ports not initialized");	
		if(m_ports == null)
			throw new CommunicationException("ports is null, this can be caused of starting listener twice");
		// The copy is taken under the table lock, so callers can iterate it while ports are being
		// added.
		LinkedList<Integer> ports = new LinkedList<Integer>();
		synchronized (m_productsPorts)
		{
			ports.addAll(m_ports);
		}
		return ports;		
	}

	public boolean isLocalPort(int port)
	{
		synchronized (m_productsPorts)
		{
			// Scans every product in the table, not just this instance's product; unboxing
			// compares ports by value.
			Iterator<String> products = m_productsPorts.keySet().iterator();
			while(products.hasNext())
			{
				String product = products.next();
				LinkedList<Integer> ports = m_productsPorts.get(product);
				for(Integer productPort : ports)
				{
					if(port == productPort)
						return true;
				}
				
			}
		}
		return false;
	}
	
	@Deprecated
	public synchronized void refreshProduct(String product) 
	{
		try
		{
			// Drops only the cached entry and leaves the port file, so a later getProductPort
			// reads the file.
			m_productsPorts.remove(product);
		}
		catch(Exception e)
		{
			// ignored
		}
	}
	
	public synchronized int getProductPort(String product) throws CommunicationException
	{
		LinkedList<Integer> ports = m_productsPorts.get(product);
		if (ports != null)
		{
			// The cached first port wins. An absent or empty list falls back to the product's port
			// file.
			if(!ports.isEmpty())
			{				
				return ports.getFirst();
			}
		}
		return loadProductPort(product);
	}
	
	private synchronized int loadProductPort(String product) throws CommunicationException
	{
		String filename = getProductPortFile(product);
		FileInputStream in;
		try
		{
			in = new FileInputStream(filename);
		}
		catch(FileNotFoundException e)
		{
			// A missing file becomes a CommunicationConnectException tagged with
			// ERROR_PORT_FILE_NOT_FOUND, the product parameter and log data.
			CommunicationException ce = new CommunicationConnectException("cannot open product port file ("+filename+"). This might be caused since the product is down.",e);
			ce.setErrorNumber(ERROR_PORT_FILE_NOT_FOUND);
			ce.setParameter("product", product);
			ce.setLogData("1000011",new Object[]{product});
			throw ce;
		}
		Document doc;
		try
		{
			doc = new XmlBuilder(in).getDocument();
		}
		catch(Exception e)
		{
			try
			{
				// Closed before the parse error is rethrown.
				in.close();
			}
			catch(IOException ignore)
			{
			}
			throw new CommunicationException("cannot build xml from product port file ("+filename+")",e);	
		}
		try
		{
			in.close();
		}
		catch(IOException e)
		{
			throw new CommunicationException("cannot close product port file ("+filename+")",e);
		}
		// The root must have a "port" child with numeric text; the root's own name is not checked.
		Integer port = new Integer(doc.getRootElement().getChild(ELEMENT_PORT).getText());		
		return port;
	}	
	
}
