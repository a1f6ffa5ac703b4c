package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores information regarding monitoring servers - which servers a monitoring servers monitors
 *
 */
public class I3MonitoredServersCache {

    /**
     * Map containing the Monitoring servers I3 instance and their monitored instances
     * {<I3Instance, <MonitoredInstances>>}
     * For example
     * {'I3ServerA', ['ip1', 'ip2', 'ip3']}
     * {'I3ServerB', ['ip1', 'ip2', 'ip3']} 
     * */
    private Map<String, Set<String>> m_monitoringServers = new HashMap<String, Set<String>>();
    
    /**
     * Store all servers that are monitored by I3
     * {<MonitoredInstance>,<MonitoringServers>}
     * For example
     * {'ip1', ['I3ServerA', 'I3ServerB']} 
     * {'ip2', ['I3ServerA', 'I3ServerB']} 
     */
    private Map<String, List<String>> m_allMonitoredServers = new HashMap<String, List<String>>();
    
    /**
     * Loads each I3 server's monitored set from the topology and builds the reverse map, which
     * lists every I3 server monitoring each server. An ADException is logged as a warning and
     * leaves the existing I3-server map in place.
     */
    public void init(){
        try {
        	m_monitoringServers = Topology.getInstance().getI3AndMonitoredServers();
        	
            Iterator<Map.Entry<String, Set<String>>> iter = m_monitoringServers.entrySet().iterator();
            while(iter.hasNext()){

                Map.Entry<String, Set<String>> entry = iter.next(); 
                Set<String> i3MonitoredServers = entry.getValue();
                String i3MonitoringServer = entry.getKey();
                

                for(String monitoredServer : i3MonitoredServers){
                	
                	// Names are interned before being used as keys; HashMap lookups still compare
                	// keys with equals.
                	String canonicalServerName = monitoredServer.intern();
                	List<String> i3MonitoringServers =m_allMonitoredServers.get(canonicalServerName);
                	if(i3MonitoringServers == null){
                		i3MonitoringServers = new ArrayList<String>();
                		m_allMonitoredServers.put(canonicalServerName, i3MonitoringServers);
                	}
                	i3MonitoringServers.add(i3MonitoringServer);
                }
            }
            
        } catch (ADException e) {
            ADLogger.focalLogger.log(Level.WARNING,"1005220", e);
        }
        
    }

    /**
     * Updates the I3 instance and its monitored servers in the sotred maps
     * @param i3InstanceServer
     * @param monitoredServers
     */
    synchronized public void setI3MonitoredServers(String i3InstanceServer, Set<String> monitoredServers){

    	// Old mappings are removed first, so servers this I3 instance no longer monitors drop out
    	// of the reverse map. Reverse entries left empty are deleted, which keeps isMonitoredByI3
    	// accurate.
    	Set<String> existingServers = m_monitoringServers.get(i3InstanceServer);
   
		if(existingServers != null){
			// If it is an existing servers set, delete all existing servers
			for(String server : existingServers){
            	String canonicalServerName = server.intern();
				List<String> monitoringServers =m_allMonitoredServers.get(canonicalServerName);
				
				if(monitoringServers != null){
					monitoringServers.remove(i3InstanceServer);
					
					if(monitoringServers.size() <= 0){
					    //if I3Instance is the entry that should be removed
					    m_allMonitoredServers.remove(canonicalServerName);
					}
				}
			}
		}
		// Adding all the new servers to the monitored server map
		for(String server : monitoredServers){
        	String canonicalServerName = server.intern();
        	List<String> monitoringServers =m_allMonitoredServers.get(canonicalServerName);
			if(monitoringServers == null){
				monitoringServers = new ArrayList<String>();
				m_allMonitoredServers.put(canonicalServerName, monitoringServers);
			}
			monitoringServers.add(i3InstanceServer);
		}
		
		// Updating the matching I3 instance with the servers that it monitors 
		m_monitoringServers.put(i3InstanceServer, monitoredServers);
		
	}

    /**
     * Checks if the servers is monitored by one of the I3 instance servers
     * @param serverName
     * @return
     */
    synchronized public boolean isMonitoredByI3(String serverName){
    	boolean rc = false;
    	
    	// A server counts as monitored whenever any reverse entry exists for it.
    	List<String> monitoringServers = m_allMonitoredServers.get(serverName.intern());
    	if(monitoringServers != null){
    		rc = true;    		
    	}
    	
    	return rc;
    }

    /**
     * Deletes all cached information
     */
    synchronized public void deleteCache(){
        m_monitoringServers = new HashMap<String, Set<String>>();
        m_allMonitoredServers = new HashMap<String, List<String>>();
    }
    
    /**
     * Get list of all the monitoring servers for each IP and set the IP with then servers name 
     * @param serverName
     * @param ips
     */
    synchronized public void setServerIPs(String serverName, String[] ips){
        // Re-keys monitoring data from IP to server name. In each I3 server's set the IP is
        // replaced by the name, and the reverse entry moves from the IP key to the name key. An IP
        // equal to the name is skipped, because the put followed by the remove would delete its
        // entry.
        for(int i = 0 ; i < ips.length ; i ++){
            // Skip the server name
            if(serverName.equals(ips[i])){
                continue;
            }
            List<String> monitoringServers = m_allMonitoredServers.get(ips[i]);
            if(monitoringServers != null){
                // There may be more than one matching I3 collector
                for(String monitoringServer :monitoringServers){
                    Set<String> monitoredServersSet = m_monitoringServers.get(monitoringServer);
                    // A mismatch between the two maps is only logged.
                    boolean isRemoved = monitoredServersSet.remove(ips[i]);
                    if(isRemoved){
                        // Add the servers name to the monitored servers of the I3 collector
                        monitoredServersSet.add(serverName);
                    }else{
                        Object[] params = {serverName, ips[i]};
                        ADLogger.focalLogger.log(Level.WARNING,"1005222", params); 
                    }
                }
                
                boolean removed = monitoringServers.remove(ips[i]);
                if(removed){
                    // Add the servers name to the monitored servers of the I3 collector
                    monitoringServers.add(serverName);
                }
                // Sets the server as the key for monitoredby, merging with any monitoring servers
                // already registered for the name
                List<String> nameMonitoringServers = m_allMonitoredServers.get(serverName);
                if(nameMonitoringServers == null){
                    m_allMonitoredServers.put(serverName, monitoringServers);
                }else{
                    for(String monitoringServer : monitoringServers){
                        if(!nameMonitoringServers.contains(monitoringServer)){
                            nameMonitoringServers.add(monitoringServer);
                        }
                    }
                }
                
                // The servers is now registered with the name and not with the IP.
                m_allMonitoredServers.remove(ips[i]);
            }
        }   
    }
}
