/*
 * Holds a single process-wide registry mapping host name to ServerSettings. DetectorServ adds
 * entries through setServerSettings, and other callers look up credentials or take copies by host
 * name. Adding an entry keeps the existing object when the new one is equal to it, and replaces it
 * otherwise.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In use by AutoDiscovery - store the server credentials according to the server name
 *
 */
public class ServersSettings implements Serializable {
	
	private static final long serialVersionUID = 9066089488884678595L;
    private Map<String,ServerSettings> m_servers = new HashMap<String,ServerSettings>();
    private static ServersSettings m_serversSettingsSingleton;
    
    private ServersSettings(){}
    
    public  void updateServersSettings(List<ServerSettings> servers)
    {
    	// Clearing first makes the list the whole new content, so hosts missing from it are
    	// dropped.
    	m_servers.clear();
    	Iterator<ServerSettings> iter = servers.iterator();
    	while (iter.hasNext()) {
			ServerSettings serverSettings = iter.next();
			addServer(serverSettings);
		}
    }
    
    public  void addServer(ServerSettings server)
    {	
	    String serverName = server.getHostName();
		ServerSettings currServer = m_servers.get(serverName);
	    if (currServer != null)
	    {
			// equals ignores connection status, so an entry differing only in status leaves the
			// old object, with its old status, in place. A change in OS type, user or password
			// replaces it.
			if (!currServer.equals(server)){ // if already exist replace credentials-concept.
				m_servers.put(serverName , server);
			}
	    }else
	    	m_servers.put(serverName , server);
    }
    
    public boolean hasServer(String serverName) {
		
    	boolean rc = m_servers.containsKey(serverName);
		
		return rc;
	}

    public List<ServerSettings> getClonedServersCredentials()
    {
	    // A new list of the map's values taken at call time; later adds do not show in it.
	    List<ServerSettings> clonedList = new ArrayList<ServerSettings>();
	    Collection<ServerSettings> entries = m_servers.values();
	    Iterator<ServerSettings> iter = entries.iterator();

	    while (iter.hasNext()) {
	    	ServerSettings serverEntry = iter.next();
	    	clonedList.add(serverEntry);
	    }
		return clonedList;
    }
    
    public Map<String,ServerSettings> getClonedServersSettings()
    {
    	Map<String,ServerSettings> clonedMap = new HashMap<String,ServerSettings>();

		Iterator<ServerSettings> iter = m_servers.values().iterator();
		while (iter.hasNext()) {
			ServerSettings serverSettings = iter.next();
			try {
				// On CloneNotSupportedException the entry is logged and left out of the result,
				// but ServerSettings implements Cloneable and calls Object.clone.
				serverSettings=(ServerSettings)serverSettings.clone();
				clonedMap.put(serverSettings.getHostName(), serverSettings);					
			} catch (CloneNotSupportedException e) {
				ADLogger.ADTLogger.log(Level.SEVERE, "1006528", new Object[] {serverSettings.getHostName()},e);
			}
		}
		return clonedMap;
    }
    
    
    
    public void setServerSettings(ServerSettings serverSettings ){
    	// Follows the same keep-or-replace rule as addServer.
    	addServer(serverSettings);
    }
	
    public static synchronized ServersSettings getInstance()
    {
    	// Created lazily under the class lock, so concurrent first calls all get the same
    	// instance.
    	if (m_serversSettingsSingleton == null){
    		m_serversSettingsSingleton = new ServersSettings();
    	}
    	
    	return m_serversSettingsSingleton;
    }

	/**
	 * Returns null for an unknown host name.
	 */
	public ServerSettings getServerCredentials(String serverName)
	{
		return m_servers.get(serverName);
	}

	public boolean isServerDefined(String serverName) {
		// Agrees with hasServer, because addServer calls getHostName on its argument and so never
		// stores a null value.
		boolean serverDefined = (m_servers.get(serverName) != null);
		
		return serverDefined;
	}
	
	//java serialization
	private void writeObject(ObjectOutputStream out) 
	   throws IOException {
	      // The order written here must match the order in which readObject reads.
	      out.writeObject(m_serversSettingsSingleton);
	      out.writeObject(m_servers);
	}

	private void readObject(ObjectInputStream in)
	   throws IOException, ClassNotFoundException {
		// Deserializing assigns the static singleton, replacing the instance that getInstance
		// returns.
		m_serversSettingsSingleton = (ServersSettings)in.readObject();
	    m_servers = (Map)in.readObject();
	}    
}
