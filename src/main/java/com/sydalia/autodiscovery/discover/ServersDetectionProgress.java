/*
 * Keeps a name-sorted table of per-server progress rows and updates it from DETECTION_PROGRESS
 * events, which the constructor subscribes it to. handleEvent picks the row named by the event's
 * SERVER_NAME, creating one if needed, and calls the row setter that matches the subtype. It then
 * stores any new row and publishes an updated-progress event. A SERVER_DETECTION_END that leaves
 * every stored row completed also publishes the servers-detection-end event. The summary counts,
 * the finished check and the clearing of completed rows all read the same map.
 */
package com.sydalia.autodiscovery.discover;

import com.sydalia.autodiscovery.engine.DiscoverServerParams;
import com.sydalia.autodiscovery.manage.ADTEvent;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.manage.Subscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServersDetectionProgress implements Subscriber
{
    /**
     * TreeMap keyed by server name, so iteration and getServers list servers in name order.
     */
    private SortedMap<String, ServerDetectionProgressRow> m_servers;
    /**
     * These four constants index the array returned by getProgressStatusSummary.
     */
    public static final int ALL = 0;
    public static final int COMPLETED = 1;
    public static final int PENDING = 2;
    public static final int WORKING = 3;
    
    public ServersDetectionProgress()
    {
        m_servers = new TreeMap<String, ServerDetectionProgressRow>();

        // Subscribe to events
        String[] eventsType = {"DETECTION_PROGRESS"};
        EventsManager.getInstance().subscribe(this, eventsType);         
    }
    
    public void handleEvent(ADTEvent event)
    {
        String eventType = event.getType();
        String eventSubType = event.getSubType();
        Object params = event.getParams();
        String currServerName = null;
        ServerDetectionProgressRow currServerRow = null;
        boolean isNewServer = false;

        
        if (eventType.equals("DETECTION_PROGRESS"))
        {
            // The new-tasks, end-of-all-tasks and cancel subtypes are not handled per server; new
            // tasks' params are cast to a DiscoverServerParams array rather than a Map. Only the
            // other subtypes look up or create a row, and for them params must be a Map holding
            // SERVER_NAME.
            if (!eventSubType.equals("SERVER_DETECTION_NEW_TASKS") && 
                !eventSubType.equals("SERVERS_DETECTION_TASKS_END") &&
                !eventSubType.equals("CANCEL_TASKS"))
            {
                currServerName = (String) ((Map)params).get("SERVER_NAME");
                currServerRow = m_servers.get(currServerName);
                // A row not yet known is created here but stored only after the dispatch below, so
                // even an unrecognised subtype adds the server as pending.
                if (currServerRow == null)
                {
                    currServerRow = new ServerDetectionProgressRow(currServerName);
                    isNewServer = true;
                }
            }
            if (eventSubType.equals("SERVER_DETECTION_START"))
            {
            	String[] requestedTechnologies = (String[]) ((Map)params).get("REQUESTED_TECHNOLOGIES");
                currServerRow.setInProgress(requestedTechnologies);
            }
            else if (eventSubType.equals("SERVER_PROPERTIES_DETECTION_START"))
            {
                currServerRow.setServerPropertiesStart();
            }
            else if (eventSubType.equals("SERVER_PROPERTIES_DETECTION_END"))
            {
                currServerRow.setServerPropertiesEnd();
            } 
            else if (eventSubType.equals("SERVER_DETECTION_END"))
            {
            	List<String> detectedTechnologies = (List<String>)(((Map)params).get("DETECTED_TECHNOLOGIES_LIST"));
                currServerRow.setDetectionDone(detectedTechnologies);
                // This check sees only stored rows, so a row created for this event is not yet
                // included, and rows still cancelling keep the result false.
                if(isDetectionProgressFinished())
                {
                	EventsManager.getInstance().publishServersDetectionEnd();
                }
            }            
            else if (eventSubType.equals("SERVER_DETECTOR_START"))
            {
            	String technology = (String) ((Map)params).get("DETECTOR_TECHNOLOGY");
                currServerRow.setDetectorStart(technology);
            }               
            else if (eventSubType.equals("SERVER_DETECTOR_END"))
            {
            	String technology = (String) ((Map)params).get("DETECTOR_TECHNOLOGY");
            	Boolean isDetected = (Boolean) ((Map)params).get("TECHNOLOGY_FOUND");
                currServerRow.setDetectorDone(technology, isDetected);
            } 
            else if (eventSubType.equals("SERVER_DETECTION_SETUP_END"))  
            {
            	String sessionType = (String) ((Map)params).get("SESSION_TYPE");
                String injectorType = (String) ((Map)params).get("INJECTOR_TYPE");
                currServerRow.setConnectionInitialized(sessionType, injectorType);
            }
            else if (eventSubType.equals("SERVER_NETWORK_DETECTION_START"))
            {
                currServerRow.setNetworkDetectionStart();
            }
            else if (eventSubType.equals("UPDATE_TOPOLOGY_STARTED"))
            {
                currServerRow.setUpdatingTopology();
            }            
            else if (eventSubType.equals("SERVER_DETECTION_SETUP_INITIATING_CONNECTION"))
            {
                currServerRow.setInitiatingConnection();
            }                
            else if (eventSubType.equals("CANCEL_TASKS"))
            {
                // Every row is marked, including ones not yet started, and setCanceled leaves
                // already completed rows unchanged.
                Map<String,ServerDetectionProgressRow> servers = Collections.unmodifiableMap(m_servers);
                ServerDetectionProgressRow currServer = null;
                Iterator<Map.Entry<String, ServerDetectionProgressRow>> iterator = servers.entrySet().iterator();
                while (iterator.hasNext())
                {
                	Map.Entry<String, ServerDetectionProgressRow> entry = iterator.next();
                    currServer = entry.getValue();
                    currServer.setCanceled();
                }                
            }  
            else if (eventSubType.equals("SERVER_DETECTION_NEW_TASKS"))
            {
                // Each host gets a fresh pending row, which replaces any existing row of the same
                // name along with its progress.
                DiscoverServerParams[] discoverServers = (DiscoverServerParams[])params;
                for (int i = 0; i < discoverServers.length; i++)
                            {
                    currServerName = discoverServers[i].getHostName();
                    currServerRow = new ServerDetectionProgressRow(currServerName);
                    m_servers.put(currServerName, currServerRow);
                }
            } 
            if (isNewServer)
            {
                m_servers.put(currServerName, currServerRow);
            }
            // Every DETECTION_PROGRESS event ends with this publish, including
            // SERVERS_DETECTION_TASKS_END, which matches no branch above.
            EventsManager.getInstance().publishUpdatedDetectionProgress();
        }
    } 
    
    public Map<String, ServerDetectionProgressRow> getServers()
    {
        // Returns the live map, so callers see later updates and any change they make affects this
        // tracker.
        return m_servers;
    }

    /**
     * Parse m_servers and calculate the number of all servers,
     * completed servers, servers with waiting status 
     * and servers with working status
     *   
     */
    public int[] getProgressStatusSummary()
    {
        int[] rc = new int[4];
        int completed = 0;
        int pending = 0;
        int working = 0;
        // unmodifiableMap gives a read-only view over m_servers, not a snapshot.
        Map<String,ServerDetectionProgressRow> servers = Collections.unmodifiableMap(m_servers);
        int all = servers.size();
        ServerDetectionProgressRow currServer = null;
        Iterator<Map.Entry<String, ServerDetectionProgressRow>> iterator = servers.entrySet().iterator();
        while (iterator.hasNext())
        {
        	Map.Entry<String, ServerDetectionProgressRow> entry = iterator.next();
            currServer = entry.getValue();
            int status = currServer.getStatus();
            // CANCELING_DETECTION matches no case, so such rows count only toward ALL; for
            // example, rows Done, Pending and Cancelling give {3, 1, 1, 0}.
            switch (status) {
                case ServerDetectionProgressRow.DETECTION_DONE :
                case ServerDetectionProgressRow.DETECTION_DONE_WITH_FAILURE :
                case ServerDetectionProgressRow.CANCELED_DETECTION :
                    completed += 1;
                    break;
                case ServerDetectionProgressRow.INITIATING_CONNECTION :
                case ServerDetectionProgressRow.CONNECTION_INITIALIZED :
                case ServerDetectionProgressRow.UPDATING_TOPOLOGY :
                case ServerDetectionProgressRow.DETECTION_OF_DETECTOR :
                case ServerDetectionProgressRow.SERVER_PROPERTIES_DETECTION_STARTED :
                case ServerDetectionProgressRow.SERVER_NETWORK_DETECTION_STARTED :
                case ServerDetectionProgressRow.DETECTION_IN_PROGRESS :
                    working += 1;
                    break;
                case ServerDetectionProgressRow.DETECTION_PENDING :
                    pending += 1;
                    break;                             
            }
        }
        rc[ALL] = all;
        rc[COMPLETED] = completed;
        rc[PENDING] = pending;
        rc[WORKING] = working;        
        return rc;
    }
    
    public boolean isDetectionProgressFinished()
    {
        boolean rc = false;
        int[] progressSummary = getProgressStatusSummary();
        // An empty map gives 0 == 0 and so counts as finished.
        if (progressSummary[ALL] == progressSummary[COMPLETED])
        {
            rc = true;
        }
        return rc;
    }
    
    private List<String> getCompletedServers() 
    {
        Map<String,ServerDetectionProgressRow> servers = Collections.unmodifiableMap(m_servers);
        List<String> completedServers = new ArrayList<String>();
        ServerDetectionProgressRow currServer = null;
        Iterator<Map.Entry<String, ServerDetectionProgressRow>> iterator = servers.entrySet().iterator();
        while (iterator.hasNext())
        {
        	Map.Entry<String, ServerDetectionProgressRow> entry = iterator.next();
            currServer = entry.getValue();
            if (currServer.isCompleted())
            {
                completedServers.add(currServer.getServerName());
            }
        }
        return completedServers;        
    }

    public void clearCompletedServers()
    {
        // Names are gathered first and removed afterwards, because removing from the TreeMap while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> serversToRemove = getCompletedServers();
        Iterator<String> iter = serversToRemove.iterator();
        while (iter.hasNext())
        {
            m_servers.remove(iter.next());
        }
    }
}
