/*
 * Process-wide publish/subscribe hub for auto-discovery progress events. Subscribers register per
 * event type, and each publish method packs its arguments into an ADTEvent. publish then snapshots
 * that type's subscribers and queues delivery on a single-thread executor. Handlers therefore run
 * off the caller's thread, one event at a time, in publish order. subscribe, unsubscribe and
 * publish synchronize on the instance to guard the shared subscriber map.
 * publishUpdatingTopologyEnded also updates Topology on the caller's thread before publishing.
 */
package com.sydalia.autodiscovery.manage;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.engine.DiscoverServerParams;
import com.sydalia.autodiscovery.gui.discoverServers.topology.tree.I3Settings;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventsManager
{
    /**
     * Maps event type to its subscribers. A HashSet means subscribing twice to one type still
     * gives one delivery per event. Sets are never removed from the map.
     */
    private Map<String, Set<Subscriber>> m_eventsSubscribers =
        new HashMap<String, Set<Subscriber>>();
    
    /**
     * One worker keeps delivery sequential. A larger pool could deliver events concurrently and
     * out of order.
     */
    private static final int EVENTS_THREAD_POOL_SIZE = 1;
    private ExecutorService m_threadPoolExecutor = Executors
        .newFixedThreadPool(EVENTS_THREAD_POOL_SIZE);

    
    /**
     * Eager singleton created when the class loads; getInstance always returns this object.
     */
    private static EventsManager m_eventsManager = new EventsManager();


    /**
     * Return current EventsManager instance
     * 
     * @return EventsManager
     */
    public static EventsManager getInstance()
    {
        return m_eventsManager;
    }


    /**
     * Subscribe a subscriber to the given events.
     * 
     * @param subscriber
     * @param eventTypes
     */
    public synchronized void subscribe(Subscriber subscriber, String[] eventTypes)
    {
        // Each type's set is created on first use. Repeated types in the array are harmless
        // because the set ignores duplicates.
        for (int i = 0; i < eventTypes.length; i++)
        {
            Set<Subscriber> subscribers = m_eventsSubscribers.get(eventTypes[i]);
            if(subscribers == null)
            {
                subscribers = new HashSet<Subscriber>();
                m_eventsSubscribers.put(eventTypes[i], subscribers);
            }
            subscribers.add(subscriber);
        }
    }
    
    /**
     * Unsubscribe the given subscriber from all the events.
     * 
     * @param subscriber
     */
    public synchronized void unsubscribe(Subscriber subscriber)
    {
        // Removing from a set that lacks the subscriber is a no-op. Emptied sets stay in the map,
        // so later publishes for that type submit a task that delivers to nobody.
        Iterator<Map.Entry<String, Set<Subscriber>>> iter = m_eventsSubscribers.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<String, Set<Subscriber>> entry = iter.next();
            Set<Subscriber> subscribers = entry.getValue();
            subscribers.remove(subscriber);
        }
    }
   
    
    /**
     * Publish the given event
     * 
     * @param event
     */
    private synchronized void publish(ADTEvent event)
    {
        String eventType = event.getType();
        // Routing uses only the type; the subtype is ignored. An event whose type has never been
        // subscribed is dropped, not kept for later subscribers.
        HashSet<Subscriber> subscribers = 
            (HashSet<Subscriber>) m_eventsSubscribers.get(eventType);
        if(subscribers != null)
        {
            // The snapshot is taken under the lock, so the delivery thread never iterates a set
            // that subscribe or unsubscribe is changing. A subscriber removed after this point
            // still receives events already queued.
            HashSet<Subscriber> subscribersClone = (HashSet<Subscriber>) subscribers.clone();
            
            PublishEventTask task = new PublishEventTask(event, subscribersClone);
            // The Future from submit is discarded, so an exception thrown by a handler is held in
            // it and not raised here.
            m_threadPoolExecutor.submit(task);
        }
    }
    
    /**
     * The payload is the array itself, not a parameter map.
     */
    public void publishServerDetectionNewTasks(DiscoverServerParams[] discoverServerParams)
    {
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTION_NEW_TASKS, 
            discoverServerParams);
        publish(event);
    }

    public void publishServerDetectionStart(
        String serverName, String[] technologiesRequested)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.REQUESTED_TECHNOLOGIES, technologiesRequested);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTION_START, params);
        publish(event);        
    }

    public void publishServerPropertiesDetectionStart(String serverName)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS,
            ADTEvent.SERVER_PROPERTIES_DETECTION_START,
            params);
        publish(event);
    }

    public void publishServerDetectionEnd(
        String serverName, List<String> technologiesFoundList)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.DETECTED_TECHNOLOGIES_LIST, technologiesFoundList);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTION_END, params);
        publish(event);
    }    
    
    public void publishServerDetectorStart(String serverName, 
        String detectorTechnology)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.DETECTOR_TECHNOLOGY, detectorTechnology);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTOR_START, params);
        publish(event);        
    }
    
    public void publishServerDetectorEnd(String serverName, 
        String detectorTechnology, boolean technologyFound)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.DETECTOR_TECHNOLOGY, detectorTechnology);
        // Boxed so it can be stored in the Object-valued map; handlers read it back as a Boolean.
        params.put(ADTEvent.TECHNOLOGY_FOUND, new Boolean(technologyFound));
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTOR_END, params);
        publish(event);        
    }
    
    public void publishDetectionSetupEnd(String serverName,
        String sessionType, String injectorType)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.SESSION_TYPE, sessionType);
        params.put(ADTEvent.INJECTOR_TYPE, injectorType);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_DETECTION_SETUP_END,
            params);
        publish(event);
    }

    public void publishInitiatingConnection(String serverName)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, 
            ADTEvent.SERVER_DETECTION_SETUP_INITIATING_CONNECTION,
            params);
        publish(event);

    }

    public void publishUpdatedDetectionProgress()
    {
        // Carries a null subtype and null params, and reaches only subscribers of the
        // UPDATED_DETECTION_PROGRESS type.
        ADTEvent event = new ADTEvent(ADTEvent.UPDATED_DETECTION_PROGRESS,
            null, null);
        publish(event);

    }

    public void publishServerPropertiesDetectionEnd(
        String serverName, Server server)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.SERVER, server);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_PROPERTIES_DETECTION_END, params);
        publish(event);
        
    }

    public void publishServerNetworkDetectionEnd(
        String serverName, List<Server> newServers)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.NEW_SERVERS, newServers);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_NETWORK_DETECTION_END, params);
        publish(event);
    }

    public void publishServerNetworkDetectionStart(String serverName)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
     
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVER_NETWORK_DETECTION_START, params);
        publish(event);
        
    }


    public void publishUpdatingTopologyStarted(
        String serverName, DetectorResponse detectorResponse)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.DETECTOR_RESPONSE, detectorResponse);
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.UPDATE_TOPOLOGY_STARTED, params);
        publish(event);
        
    }

    
    /**
     * Updates Topology synchronously, then publishes UPDATE_TOPOLOGY_ENDED with the server, its I3
     * settings and the found technologies.
     */
    public void publishUpdatingTopologyEnded(Server server, 
        List<String> technologiesFoundList, Set<String> i3MonitoredServerIPs)
    {
        // server must be non-null here; its main name keys both the topology updates and the
        // event.
        String serverName = server.getMainServerName();
        SupportMatrixDAO smd = AbstractADDAOFactory.getInstance().getSupportMatrixDAO();
        // Resolved now through the DAO factory, so the event carries the settings ready for
        // handlers.
        I3Settings i3Settings = smd.getServerI3Settings(server);
        
        Topology.getInstance().setServerIPs(serverName, server.getIps());
        
        Set<String> i3UpdatedServers = null;
        if(i3MonitoredServerIPs != null)
        {
            String[] ips = new String[i3MonitoredServerIPs.size()];
            ips = i3MonitoredServerIPs.toArray(ips);
            Map<String, String> serversWithIPNameMapping = 
                Topology.getInstance().getServersNamesByIPs(ips);
            
            // Known IPs are replaced by their server names, and unknown IPs are kept as raw IPs.
            // For example, monitored IPs {ipA, ipB} with a mapping {ipA→srvA} give {srvA, ipB}.
            i3UpdatedServers = new HashSet<String>(serversWithIPNameMapping.values());
            for (String serverIP : i3MonitoredServerIPs)
            {
                if(!serversWithIPNameMapping.containsKey(serverIP))
                {
                    i3UpdatedServers.add(serverIP);
                }
            }
            // Runs only when i3MonitoredServerIPs is non-null. With null, the topology's monitored
            // servers for this server are left unchanged.
            Topology.getInstance().setI3MonitoredServers(serverName, 
                i3UpdatedServers);
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(ADTEvent.SERVER_NAME, serverName);
        params.put(ADTEvent.I3_SETTINGS, i3Settings);
        params.put(ADTEvent.SERVER, server);
        params.put(ADTEvent.DETECTED_TECHNOLOGIES_LIST, technologiesFoundList);
        
        
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.UPDATE_TOPOLOGY_ENDED, params);
        publish(event);
    }

    
    public void publishServersDetectionEnd()
    {
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.SERVERS_DETECTION_TASKS_END, null);
        publish(event);        
    }

    
    public void publishDetectionCanceled()
    {
        // Cancellation reuses the DETECTION_PROGRESS type, so every progress subscriber receives
        // it.
        ADTEvent event = new ADTEvent(
            ADTEvent.DETECTION_PROGRESS, ADTEvent.CANCEL_TASKS, null);
        publish(event);        
    }
}
