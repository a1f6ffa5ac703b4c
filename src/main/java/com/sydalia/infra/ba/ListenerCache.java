/*
 * Keeps a local disk cache of listener settings, SSL target server ids and blocked server IPs in
 * XML files under ./infra/backup, a path relative to the working directory. One shared instance
 * loads all three files when it is created, and refresh drops it so that the next getInstance call
 * reads the files again. Setters update memory and rewrite the matching file. getParameter serves
 * cached settings only as a fallback after a live read has failed with a connection error.
 */
package com.sydalia.infra.ba;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.LinkedList;

import org.jdom.Element;

public class ListenerCache {
	
	private static final String CACHE_PATH = "./infra/backup/listener_cache.xml";
	private static final String TARGET_SSL_SERVERS_CACHE_PATH = "./infra/backup/target_ssl_servers_cache.xml";
	private static final String BLOCKED_SERVER_IPS_CACHE_PATH = "./infra/backup/blocked_servers_ips.xml";

	private static volatile ListenerCache m_instance;
	
	private Parameters m_parameters = new Parameters();
	private LinkedList<String> m_sslServersIds = new LinkedList<String>();
	private LinkedList<String> m_blockedIps = new LinkedList<String>();
	
	private ListenerCache() throws PssInternalException {
		
		// A missing or unreadable settings file leaves the empty Parameters in place.
		Element xml = loadXmlCache(CACHE_PATH);
		if (xml != null) {
			
			m_parameters = ParametersXml.produce(xml);
		}
		initFromFile(TARGET_SSL_SERVERS_CACHE_PATH, m_sslServersIds);
		initFromFile(BLOCKED_SERVER_IPS_CACHE_PATH, m_blockedIps);
	}
	
	/**
	 * Returns the root of the XML at path, or null when the file does not exist. A file that fails
	 * to parse is logged with its content, deleted so the bad data is not read again, and then
	 * treated as absent.
	 */
	private Element loadXmlCache(String path) throws PssInternalException {
		
		File file = new File(path);
		if (!file.exists()) {
			
			return null;
		}
		
		String data = new EnhancedFile(file).getAllData();
		try {
			
			Element result = XmlBuilder.loadString(data).getRoot();
			
			return result;
		}
		catch (Exception e) {
			
			new CommunicationLogger("IN").getLogger().warning("1000045", "cannot load cache", new Object[] { path, data }, e);
			file.delete();
			return null;
		}
	}

	private void initFromFile(String fileName, LinkedList<String> list) throws PssInternalException {
		
		Element root = loadXmlCache(fileName);
		if (root == null) {
			
			return;
		}
		// Appends each child element's text in document order, without checking the element names.
		for (Element child : XmlUtility.getChildren(root)) {
			
			list.add(child.getText());
		}
	}
	
	public synchronized static ListenerCache getInstance() throws PssInternalException {
		
		if(m_instance == null)
		{
			m_instance =  new ListenerCache();
		}
		return m_instance;
	}
	
	public static void refresh() {
		
		// Only clears the reference, so callers still holding the old instance keep using it.
		m_instance = null;
	}
	
	public synchronized void setSslServers(LinkedList<Integer> sslTargetServers) throws PssInternalException {
		
		Element root = new Element( "ssl-target-servers" );
		LinkedList<String> sslServersIds = new LinkedList<String>();
		for (Integer sslSevrer : sslTargetServers) {
			
			Element sslServer = new Element("ssl-server");
			sslServer.setText(String.valueOf(sslSevrer));
			root.addContent(sslServer);
			sslServersIds.add(String.valueOf(sslSevrer));
		}
		
		// The file is written before the in-memory list is replaced, so if printing throws, the
		// old ids stay in memory. For input [443, 8443] the file gets two ssl-server elements with
		// the texts 443 and 8443.
		new XmlPrinter(root).print(TARGET_SSL_SERVERS_CACHE_PATH);
		m_sslServersIds = sslServersIds;
	}
	
	public synchronized LinkedList<String> getSslServers() throws PssInternalException {
		
		return m_sslServersIds;
	}
	
	public synchronized String getParameter(String name, Throwable originalError) throws PssInternalException {
		
		// Any failure other than a connection error is rethrown wrapped, so the cache is used only
		// when the listener could not be reached.
		if (!CommunicationConnectException.isConnectError(originalError)) {
			
			throw new InfraException(originalError, "failed getting listener settings");
		}
		
		String value = m_parameters.getParameterValue(name, false);
		if (value != null) {
			
			return value;
		}
		
		throw new InfraException(originalError, "cannot get listener setting, and not cache found. check if i3fp is up, and can be reached");  
	}
	
	public synchronized int getParameterAsInteger(String name, Throwable originalError) throws PssInternalException {
		
		String result = getParameter(name, originalError);
		
		// Throws NumberFormatException if the cached text is not a decimal int.
		return Integer.parseInt(result);
	}
	
	public synchronized boolean getParameterAsBoolean(String name, Throwable originalError) throws PssInternalException {
		
		String result = getParameter(name, originalError);
		
		// Gives true only for the text true in any letter case, and false for any other value.
		return Boolean.parseBoolean(result);
	}
	
	public synchronized void setParameter(String name, String value) throws PssInternalException {
		
		m_parameters.setParameter(name, value);
		// Each setter rewrites the whole settings file, so values survive a refresh or a restart.
		save();
	}
	
	public synchronized void setParameter(String name, int value) throws PssInternalException {
		
		m_parameters.setParameter(name, value);
		save();
	}
	
	public synchronized void setParameter(String name, boolean value) throws PssInternalException {
		
		m_parameters.setParameter(name, value);
		save();
	}
	
	public synchronized void save() throws PssInternalException {
		
		Element xml = ParametersXml.toXml(m_parameters);
		new XmlPrinter(xml).print(CACHE_PATH);
	}
}
