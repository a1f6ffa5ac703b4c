/*
 * Tracks one server's detection progress for display: a status code, a progress percentage, the
 * session and injector types, the technology being detected, and a state for each technology.
 * Setters move the status and the percent to fixed points (0, 1, 5, 10, 90, 95, 100), and
 * detectors share up to 80 points between them. Most updates go through handlePercent and
 * handleStatus, which skip the change once ADManager reports a cancel request. setDetectionDone
 * and setCanceled write the status directly, so a cancelled run still reaches a completed or
 * cancelling state.
 */
package com.sydalia.autodiscovery.discover;

import com.sydalia.autodiscovery.engine.ADManager;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerDetectionProgressRow
{
    public static final int DETECTION_PENDING = 0;
    public static final int DETECTION_IN_PROGRESS = 1;
    public static final int INITIATING_CONNECTION = 2;
    public static final int CONNECTION_INITIALIZED = 3;
    public static final int DETECTION_OF_DETECTOR = 4;
    public static final int UPDATING_TOPOLOGY = 5;
    public static final int DETECTION_DONE = 6;
    public static final int DETECTION_DONE_WITH_FAILURE = 7;
    public static final int SERVER_PROPERTIES_DETECTION_STARTED = 8;
    public static final int SERVER_NETWORK_DETECTION_STARTED = 9;
    public static final int CANCELING_DETECTION = 10;
    public static final int CANCELED_DETECTION = 11;

    /**
     * Indexed by status code, so the order must match the constants 0 to 11; for example, status 7
     * reads "Connection failure".
     */
    private static final String[] m_StatusValues = {"Pending", "Working", "Initiating connection", "Connection initialized", "Detecting", "Updating topology", "Done", "Connection failure", "Detecting Server Properties", "Detecting Network Connections", "Cancelling...", "Cancelled"};
    
    public static final int PENDING_PROGRESS_PERCENT = 0;
    public static final int STARTING_PROGRESS_PERCENT = 1;
    public static final int SERVER_PROPERTIES_DETECTION_START_PRECENT = 1;
    public static final int CONNECTION_INITIALIZED_PROGRESS_PERCENT = 5;
    final private static int SERVER_PROPERTIES_DETECTION_END_PRECENT = 10;
    final public static int SERVER_NETWORK_DETECTION_START_PERCENT = 90;
    public static final int UPDATE_TOPOLOGY_PROGRESS_PERCENT = 95;
    public static final int END_PROGRESS_PERCENT = 100;    
    public static final String DETECTOR_START = "DETECTOR_START";
    public static final String TECHNOLOGY_FOUND = "TECHNOLOGY_FOUND";
    public static final String TECHNOLOGY_NOT_FOUND = "TECHNOLOGY_NOT_FOUND";
    
    private String m_serverName;
    private String m_currTechnology;
    private int m_status;
    /**
     * Maps each technology to its state: null until started, then DETECTOR_START, TECHNOLOGY_FOUND
     * or TECHNOLOGY_NOT_FOUND.
     */
    private Map<String, String> m_detectTechnologies;
    private String m_sessionType;
    private String m_injectorType;

    private int m_progressPercent;
    /**
     * Counts setDetectorDone calls; if it is still zero at setDetectionDone, the run is reported
     * as a failure.
     */
    private int m_detectorExecutedCounter;
    /**
     * Status saved by setInitiatingConnection and restored by the first setConnectionInitialized.
     */
    private int m_previousStatus;
    
    
    public ServerDetectionProgressRow(String serverName)
    {
    	m_status = DETECTION_PENDING;
        m_serverName = serverName;
        m_detectTechnologies = new HashMap<String, String>();
        m_progressPercent = PENDING_PROGRESS_PERCENT;
        m_detectorExecutedCounter = 0;
        m_previousStatus = DETECTION_PENDING;
    }
    
    public String getServerName()
    {
        return m_serverName;
    }

    public int getStatus()
    {
        return m_status;
    }
    
    public void setInProgress(String[] requestedTechnologies)
    {
    	// Each requested technology starts with a null state, and requestedTechnologies must be
    	// non-null; percent and status both stay put under a cancel request.
    	for(int i=0; i<requestedTechnologies.length; i++)
    		m_detectTechnologies.put(requestedTechnologies[i], null);
        handlePercent(ServerDetectionProgressRow.STARTING_PROGRESS_PERCENT);
        handleStatus(DETECTION_IN_PROGRESS);
    }

    public void setDetectionDone(List<String> detectedTechnologies)
    {
        // put on keys already in the map only replaces values, so it does not disturb this
        // iteration; detected names that were never tracked are ignored.
        Iterator<Map.Entry<String, String>> iterator = m_detectTechnologies.entrySet().iterator();
        while (iterator.hasNext())
        {
        	Map.Entry<String, String> entry = iterator.next();
        	String technology = entry.getKey();
        	if(detectedTechnologies.contains(technology))
        		m_detectTechnologies.put(technology, TECHNOLOGY_FOUND);
        	else
        		m_detectTechnologies.put(technology, TECHNOLOGY_NOT_FOUND);
        }
     
        handlePercent(END_PROGRESS_PERCENT);
        m_currTechnology = null;
        // Status is assigned directly rather than via handleStatus, so the row reaches a completed
        // state even after a cancel, while the percent stays where the cancel left it.
        boolean cancelRequested = ADManager.getInstance().getCancelTasksRequested();
        if (cancelRequested){
           m_status = CANCELED_DETECTION;
        }else if (m_detectorExecutedCounter == 0){
            m_status = DETECTION_DONE_WITH_FAILURE;
        } else{
            m_status = DETECTION_DONE;
        }
    }

    public void setDetectorStart(String technology)
    {
        m_currTechnology = technology;
        handleStatus(DETECTION_OF_DETECTOR);
        // A technology that was not requested is added here, which raises the map size that
        // setDetectorDone divides by.
        m_detectTechnologies.put(technology, DETECTOR_START);
    }

    public void setUpdatingTopology()
    {
        handleStatus(UPDATING_TOPOLOGY);
        handlePercent(UPDATE_TOPOLOGY_PROGRESS_PERCENT);
    }

    /* If update is needed (there was no cancel action initiated by the user),
     * assign the new percent value. 
     */
    private void handlePercent(int newPercent)
    {
        if (!ADManager.getInstance().getCancelTasksRequested())
        {
            m_progressPercent = newPercent;
        }
    }
    
    /* If update is needed (there was no cancel action initiated by the user),
     * assign the new status value. 
     */
    private void handleStatus(int newStatus)
    {
        if (!ADManager.getInstance().getCancelTasksRequested())
        {
            m_status = newStatus;
        }
    }           
    
    public void setDetectorDone(String technology, Boolean isDetected)
    {
    	// isDetected is unboxed, so it must be non-null.
    	if(isDetected)
    		m_detectTechnologies.put(technology, TECHNOLOGY_FOUND);
    	else
    		m_detectTechnologies.put(technology, TECHNOLOGY_NOT_FOUND);
    	
        m_detectorExecutedCounter += 1;
        //skip when there is no technology to detect
        if(m_detectTechnologies.size() != 0)
        {
	        // Example: with 4 technologies the unit is 80/4 = 20, and after the first detector
	        // newProgress is 20, inside (5, 90), so the current percent grows by 20, say from 10
	        // to 30. The last detector, where the counter equals the size, adds nothing. With 20
	        // technologies the unit is 4, so the first detector's newProgress of 4 is skipped.
	        if(m_detectorExecutedCounter < m_detectTechnologies.size())
	        {
	        	//detectors share 80 percent of the progress, which stays below
	        	//the network detection start at 90
	            int progressUnit = (80/m_detectTechnologies.size());
	            int newProgress = m_detectorExecutedCounter * progressUnit;
	            if(newProgress < SERVER_NETWORK_DETECTION_START_PERCENT && newProgress> CONNECTION_INITIALIZED_PROGRESS_PERCENT)
	            	handlePercent(m_progressPercent+progressUnit);
	        }
        }
    }
    
    public void setConnectionInitialized(String sessionType, String injectorType)
    {
        // Only the first call, before any session or injector type is recorded, restores the
        // status saved by setInitiatingConnection and sets 5 percent; later calls just update the
        // types.
        if (m_sessionType == null && m_injectorType == null)
        {
            handleStatus(m_previousStatus);
            handlePercent(CONNECTION_INITIALIZED_PROGRESS_PERCENT);
        }
        
        // sessionType must be non-null and non-empty. ssh goes wholly through EnhancedString.upper
        // and cpp maps to the fixed label AD CPP, while any other type has only its first
        // character passed through EnhancedString.upper.
        if (sessionType.equalsIgnoreCase("ssh")){
        	m_sessionType = EnhancedString.upper(sessionType);
        } else if (sessionType.equalsIgnoreCase("cpp")){
        	m_sessionType = "AD CPP";
        } else {
        	m_sessionType = EnhancedString.upper(sessionType.substring(0, 1)) + sessionType.substring(1);             
        }
        // The injector type is kept only for non-cpp sessions, and a null injector leaves any
        // earlier value in place.
        if (injectorType != null && !sessionType.equalsIgnoreCase("cpp")){
        	m_injectorType = injectorType; 
        }
    }
    
    public void setInitiatingConnection()
    {
        // Once a session or injector type is recorded this does nothing, so a later connection
        // attempt cannot overwrite the saved previous status.
        if (m_sessionType == null && m_injectorType == null)
        {
            m_previousStatus = m_status;
            handleStatus(INITIATING_CONNECTION);
        }
    }    
    
    public String getCurrentTechnology()
    {
        return m_currTechnology;
    }
    
    public String getSessionType()
    {
        return m_sessionType;
    }    
    
    public String getInjectorType()
    {
        return m_injectorType;
    }    
        
    public int getProgressPercent()
    {
        return m_progressPercent;
    }        
    
    public String getStatusStr()
    {
        // For DETECTION_OF_DETECTOR the current technology is appended, giving "Detecting"
        // followed by the technology name.
        String rc = m_StatusValues[m_status];
        if (m_status == DETECTION_OF_DETECTOR)
        {
            rc = rc + " "  + m_currTechnology;
        }
        return rc;
    }
    
    public String getTechnologiesStr()
    {
        String rc = "";
        // Joins the found technologies with commas in HashMap order and trims the trailing comma,
        // returning an empty string when none were found.
        Iterator<Map.Entry<String, String>> iter = m_detectTechnologies.entrySet().iterator();
        while (iter.hasNext())
        {
        	Map.Entry<String, String> entry = iter.next();
            String isTechnologyDetected = entry.getValue();
            if(isTechnologyDetected != null && isTechnologyDetected.equals(ServerDetectionProgressRow.TECHNOLOGY_FOUND))
            	rc += entry.getKey() + ",";  
        }
        if(rc.length() > 0)
        	rc = rc.substring(0, rc.length()-1);
        return rc;
    }
    
    public String toString() 
    {
        return "ServerDetectionProgressRow: server:" + m_serverName + " status:" + m_status + " tech:" + m_currTechnology + " progress:" + m_progressPercent + " detectTechnologies:" + m_detectTechnologies;
    }

    public void setServerPropertiesStart()
    {
        handleStatus(SERVER_PROPERTIES_DETECTION_STARTED);
        handlePercent(SERVER_PROPERTIES_DETECTION_START_PRECENT);
    }

    public void setServerPropertiesEnd()
    {
        handlePercent(SERVER_PROPERTIES_DETECTION_END_PRECENT);
    } 

    public void setNetworkDetectionStart()
    {
        handlePercent(SERVER_NETWORK_DETECTION_START_PERCENT);
        handleStatus(SERVER_NETWORK_DETECTION_STARTED);
    }

    public void setCanceled()
    {
        // Completed rows keep their final status, and every other row switches to cancelling
        // whatever the cancel flag says.
        if (!isCompleted())
        {
            m_status = CANCELING_DETECTION;
        }
    }  

    public boolean isCompleted()
    {
        boolean rc = false;
        // Only these three statuses count as completed; CANCELING_DETECTION does not.
        if (m_status ==  DETECTION_DONE || m_status == CANCELED_DETECTION || m_status ==  DETECTION_DONE_WITH_FAILURE)
        {
            rc = true;
        }
        return rc;
    }     
        
}
