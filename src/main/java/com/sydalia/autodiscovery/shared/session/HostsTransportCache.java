/*
 * Keeps a static per-host record, shared by every caller in the class, of the session class and
 * file injector class chosen for that host and of whether uudecode and unzip were found there, so
 * later sessions can reuse an earlier choice. Records sit in a Hashtable under a key built by
 * getKey from an optional server id and the host name, and each public method has an overload
 * without the id that uses the bare host name. Only setChosenSessionForHost and
 * setChosenInjectorForHost create a record; the uudecode and unzip setters change nothing until
 * one of them has run. getActualHostTransportModelString reads every record to build a text
 * report.
 */
package com.sydalia.autodiscovery.shared.session;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* HostsTransportCache is used to cache the information gathered about each 
* host connection protocol so a session will be created using the correct 
* protocol a throughput of a single AD run and not trying to use each time
* each protocol type from scratch
*
*/
public class HostsTransportCache {
    //map between host name and TransportDetails
    private static Hashtable<String,TransportDetails> m_actualHostTransportModel = new Hashtable<String,TransportDetails> ();    
    
    private static TransportDetails get(Integer serverId, String hostName){
    	return m_actualHostTransportModel.get(getKey(serverId, hostName));
    }

    private static  void put(Integer serverId, String hostName, TransportDetails transportDetails){
    	m_actualHostTransportModel.put(getKey(serverId, hostName), transportDetails);
    }

    /**
     * A null id returns the host name unchanged, while id 7 with host "alpha" gives "7_alpha", so
     * a record stored with an id is not found through the overloads that omit it.
     */
    public static String getKey(Integer serverId, String hostName){
    	if (serverId == null){
    		return hostName;
    	}
    	else{
    		return serverId+"_"+hostName; 
    	}
    }
    
    
    /**
     * Returns null rather than false when no record exists for the key, so a caller can tell a
     * host that has not been seen from a stored answer.
     */
    public static Boolean getUudecodeExists(Integer serverId, String hostName){
    	Boolean retVal = null;
    	TransportDetails hostDetails = get(serverId, hostName);
    	if(hostDetails != null){
    		retVal = hostDetails.getUudecodeExists();
    	}
    	return retVal;
    }

    public static Boolean getUudecodeExists(String hostName){
    	return HostsTransportCache.getUudecodeExists(null, hostName);
    }
    
        
    public static String getFileInjectorFromCache (Integer serverId, String hostName){
        String returnedFileInjector=null;
        
        // When no record exists, get returns null and the resulting NullPointerException is
        // caught, so the method returns null instead of throwing.
        try {
            returnedFileInjector=get(serverId, hostName).getFileInjector();
        } catch (NullPointerException npe){
            //no fileInjector in cache
        }
        return(returnedFileInjector);
    }

    public static String getFileInjectorFromCache (String hostName){
    	return HostsTransportCache.getFileInjectorFromCache(null, hostName);
    }
    
    /**
     *  
     * getSessionFromCache
     * 
     * @param hostName
     * @return String : session
     */
    public static String getSessionFromCache(Integer serverId, String hostName){
        String returnedSession=null;
        
        // Same as the injector lookup above: a missing record ends in a caught
        // NullPointerException and a null result.
        try {
            returnedSession=get(serverId, hostName).getSession();
        } catch (NullPointerException npe){
            //no Session in cache
        }
        return(returnedSession);
    }

    public static String getSessionFromCache(String hostName){
    	return HostsTransportCache.getSessionFromCache(null, hostName);
    }

    public static void setUudecodeExists(Integer serverId, String hostName, Boolean exists){
    	
        TransportDetails hostTransportDetails = get(serverId, hostName);
        
        
        // Without an existing record the flag is dropped; the put stores the same object the table
        // already holds.
        if (hostTransportDetails != null) {
            hostTransportDetails.setUudecodeExists(exists);
            put(serverId, hostName, hostTransportDetails);
        }
    }

    public static void setUudecodeExists(String hostName, Boolean exists){
    	HostsTransportCache.setUudecodeExists(null, hostName, exists);
    }
    
    /**
     * setChosenSessionForHost
     * 
     * @param hostName
     * 
     * @param sessionClassName
     */
    public static void setChosenSessionForHost(Integer serverId, String hostName,String sessionClassName){
        
        TransportDetails hostTransportDetails = get(serverId, hostName);
        
        // An existing record keeps its injector and flags and only has its session replaced;
        // otherwise a new record holds just the session class name.
        if (hostTransportDetails != null) {
            hostTransportDetails.setSession(sessionClassName);
        }else {
            hostTransportDetails = new TransportDetails(sessionClassName);
        }
        
        put(serverId, hostName, hostTransportDetails);

    }

    public static void setChosenSessionForHost(String hostName,String sessionClassName){
    	HostsTransportCache.setChosenSessionForHost(null, hostName, sessionClassName);
    }


    
    /**
     * setChosenInjectorForHost
     * 
     * @param hostName
     * 
     * @param injectorClassName
     */
    public static void setChosenInjectorForHost(Integer serverId, String hostName,String injectorClassName){
        
        TransportDetails hostTransportDetails = get(serverId, hostName);
        
        if (hostTransportDetails != null){
            hostTransportDetails.setFileInjector(injectorClassName);
        }else {
            // A record created here starts with a null session class name, so the report counts
            // that host under a session type printed as "null".
            hostTransportDetails = new TransportDetails((String) null);
            hostTransportDetails.setFileInjector(injectorClassName);
        }
        
        put(serverId, hostName, hostTransportDetails);

    }

    public static void setChosenInjectorForHost(String hostName,String injectorClassName){
        HostsTransportCache.setChosenInjectorForHost(null, hostName, injectorClassName);
    }
    
    public static String getActualHostTransportModelString(){

        Map<String,Integer> sessionTypes = new HashMap<String,Integer> ();
        Map<String,Integer> injectorTypes = new HashMap<String,Integer> ();
        
        StringBuffer buffer = new StringBuffer();
        
        // Each host adds a detail section to buffer and increments two counters, one for its full
        // session class name and one for its injector paired with the short session name.
        for (Enumeration<String> hostEnum = m_actualHostTransportModel.keys(); hostEnum.hasMoreElements();){
            String hostName = hostEnum.nextElement();
            
            buffer.append("\n\nHost " + hostName);
            buffer.append("\n-----------------");

            TransportDetails hostDetails =  m_actualHostTransportModel.get(hostName);

            buffer.append("\n" + hostDetails);
            buffer.append("\n=========================================");

            
            
            String session = hostDetails.getSession();

            // HashMap accepts a null key, so hosts without a session are counted together under
            // null.
            Integer counter = sessionTypes.get(session);
            
            if (counter == null){ 
                counter = new Integer(0);
            } 
            
            int value = counter.intValue(); 
            value+=1;
            sessionTypes.put(session, new Integer(value));
                     
            
            
            
            
            String injector =  hostDetails.getFileInjector();
            
            //strip the package from the session class name to get the simple class name only
            if (session != null) {
                // For "a.b.SshSession" lastIndexOf gives 3, plus one is 4, leaving "SshSession";
                // with no dot it gives -1, plus one is 0, and the whole name is kept.
                int index = session.lastIndexOf(".") + 1;
                session = session.substring(index);
            }
            
            
            // String concatenation turns a null injector into "null", so a host with only a
            // session counts as "null (SshSession)".
            injector = injector + " (" + session + ")" ;
            
            counter = injectorTypes.get(injector);
            
            if (counter == null){ 
                counter = new Integer(0);
            } 
            
            value = counter.intValue(); 
            value+=1;
            injectorTypes.put(injector, new Integer(value));
            
            
        }
        
        StringBuffer summery = new StringBuffer();
        
        // Both summary sections are left out when the table is empty, leaving only the banner and
        // the host details heading.
        if (sessionTypes.size() > 0){
            summery.append("\n\n Session Types:");
            summery.append("\n-----------------------");
            
            Iterator<Map.Entry<String,Integer>> iter = sessionTypes.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String,Integer> entry = iter.next();
                summery.append("\n" + entry.getKey() + ":" + entry.getValue());
            }
        }
        
        
        if (injectorTypes.size() > 0){
            summery.append("\n\n Injector Types:");
            summery.append("\n-----------------------");
            
            Iterator<Map.Entry<String,Integer>> iter = injectorTypes.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String,Integer> entry = iter.next();
                summery.append("\n" + entry.getKey() + ":" + entry.getValue());
            }
        }
        
        
        
        // These sections are appended after the host details in the same buffer; each map key is
        // an OS type and each protocol prints through Protocol.toString as its class name and
        // secured flag.
        Map<String,List<Protocol>> sessionsList = SessionFactory.getInstanceByi3RegistryConfig().getSessionConfig().getAvailableSessions();
        //iterate over the map keys
        Iterator<Map.Entry<String,List<Protocol>>> sessionsIterator = sessionsList.entrySet().iterator();
        while (sessionsIterator.hasNext()){
            Map.Entry<String,List<Protocol>> entry = sessionsIterator.next();
            String OSType = entry.getKey();
            buffer.append("\n\nAvailable session configuration for " + OSType + ":");
            buffer.append("\n------------------------------------------------");
            
            List<Protocol> currSessions = entry.getValue();
            for(int i=0;i<currSessions.size();i++){
                buffer.append("\n" + currSessions.get(i));
            }
        }
        
        
        // The result puts the banner first, then the session and injector counts, then the host
        // details and available session configuration.
        return "\n\n     ****************\n"+
               "      ITL Protocol "+"\n"+
               "     ****************" + summery.toString() + "\n\n==========================================" + 
               "\n\nHosts Details:" + buffer.toString();
    }

    /**
     * Only ever sets the flag to true, and only on a record that already exists for the key.
     */
    public static void setUnzipExists(Integer serverId, String hostName){
        TransportDetails hostTransportDetails = get(serverId, hostName);        
        if (hostTransportDetails != null) {
            hostTransportDetails.setUnzipExists(true);
            put(serverId, hostName, hostTransportDetails);
        }
    }
    public static void setUnzipExists(String hostName){
    	HostsTransportCache.setUnzipExists(null, hostName);
    }
    
    
    /**
     * Unlike getUudecodeExists, a missing record gives primitive false, so "not checked" and "not
     * found" look the same.
     */
    public static boolean getUnzipExists(Integer serverId, String hostName){
        boolean rc = false;
        TransportDetails hostTransportDetails = get(serverId, hostName);        
        if (hostTransportDetails != null) {
            rc = hostTransportDetails.getUnzipExists();
        }
        return rc;
    }
    
}
