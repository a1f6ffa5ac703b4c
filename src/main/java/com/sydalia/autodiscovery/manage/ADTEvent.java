/*
 * Value object for one published event: a type that EventsManager uses as the subscription key, a
 * subtype that marks the step within that type, and a params payload. Fields are set only in the
 * constructor. The constants name the event types, the subtypes and the keys of the params map
 * that most EventsManager publishers build.
 */
package com.sydalia.autodiscovery.manage;

public class ADTEvent
{
    // Event type names
    public static final String DETECTION_PROGRESS = "DETECTION_PROGRESS";
    
    // Event subtype names
    public static final String SERVER_DETECTION_NEW_TASKS = "SERVER_DETECTION_NEW_TASKS";
    public static final String SERVERS_DETECTION_TASKS_END = "SERVERS_DETECTION_TASKS_END";
    public static final String SERVER_DETECTION_START = "SERVER_DETECTION_START";
    public static final String SERVER_PROPERTIES_DETECTION_START = "SERVER_PROPERTIES_DETECTION_START";
    public static final String SERVER_PROPERTIES_DETECTION_END = "SERVER_PROPERTIES_DETECTION_END";
    public static final String SERVER_NETWORK_DETECTION_START = "SERVER_NETWORK_DETECTION_START";
    public static final String SERVER_NETWORK_DETECTION_END = "SERVER_NETWORK_DETECTION_END";
    public static final String SERVER_DETECTION_END = "SERVER_DETECTION_END";
    public static final String SERVER_DETECTOR_START = "SERVER_DETECTOR_START";
    public static final String SERVER_DETECTOR_END = "SERVER_DETECTOR_END";
    public static final String SERVER_DETECTION_SETUP_END 
        = "SERVER_DETECTION_SETUP_END";
    public static final String SERVER_DETECTION_SETUP_INITIATING_CONNECTION 
        = "SERVER_DETECTION_SETUP_INITIATING_CONNECTION";
    public static final String UPDATE_TOPOLOGY_STARTED = "UPDATE_TOPOLOGY_STARTED";
    public static final String UPDATE_TOPOLOGY_ENDED = "UPDATE_TOPOLOGY_ENDED";
     
    // Parameters keys
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String DETECTOR_TECHNOLOGY = "DETECTOR_TECHNOLOGY";
    public static final String DETECTED_TECHNOLOGIES_LIST = "DETECTED_TECHNOLOGIES_LIST";
    public static final String REQUESTED_TECHNOLOGIES = "REQUESTED_TECHNOLOGIES";
    public static final String TECHNOLOGY_FOUND = "TECHNOLOGY_FOUND";
    public static final String SESSION_TYPE = "SESSION_TYPE";
    public static final String INJECTOR_TYPE = "INJECTOR_TYPE";
    public static final String SERVER = "SERVER";
    public static final String DETECTOR_RESPONSE = "DETECTOR_RESPONSE";
    public static final String NEW_SERVERS = "NEW_SERVERS";
    public static final String I3_SETTINGS = "I3_SETTINGS";
    
    // Generic events
    public static final String UPDATED_DETECTION_PROGRESS 
        = "UPDATED_DETECTION_PROGRESS";
    /**
     * EventsManager uses CANCEL_TASKS as a subtype under DETECTION_PROGRESS but
     * UPDATED_DETECTION_PROGRESS as an event type, so a subscriber to DETECTION_PROGRESS receives
     * cancellation but not updated-progress events.
     */
    public static final String CANCEL_TASKS = "CANCEL_TASKS";
    

    
    private String m_type;
    private String m_subType;
    /**
     * Typed Object because the payload shape depends on the subtype: a Map<String, Object> keyed
     * by the parameter-key constants for most, a DiscoverServerParams[] for
     * SERVER_DETECTION_NEW_TASKS, and null for SERVERS_DETECTION_TASKS_END, CANCEL_TASKS and
     * UPDATED_DETECTION_PROGRESS, so handlers check the subtype before casting.
     */
    private Object m_params;
    
    
    public ADTEvent(String type, String subType, Object params)
    {
        m_type = type;
        m_subType = subType;
        m_params = params;
    }
    
    
    public String getType()
    {
        return m_type;
    }
    
    
    public Object getParams()
    {
        return m_params;
    }
    
    
    public String getSubType()
    {
        return m_subType;
    }
    
        
    @Override
    public String toString()
    {
        // String concatenation prints null fields as "null", and a map payload prints through its
        // own toString.
        return "Event type:" + m_type + " Subtype:" + m_subType + " params:" + m_params;  
    }
}
