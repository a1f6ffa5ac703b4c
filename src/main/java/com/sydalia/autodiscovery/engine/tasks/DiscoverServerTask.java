/*
 * Discovers one host in stages: a server-properties detector, then each requested technology
 * detector in order with FocalPoint details when that technology is found, then network
 * connections. All responses are merged into one DetectorResponse, which is added to the Topology.
 * Each detector runs synchronously on the calling thread through a task from
 * ADThreadPoolExecutor.createDetectorTask, all with the same timeout. EventsManager gets start and
 * end events around each stage, and the final server-detection event is published in finally with
 * the technologies found so far. A cancel request on ADManager is checked before the properties
 * stage, between technologies and before the network stage.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADTConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.engine.ADManager;
import com.sydalia.autodiscovery.engine.ADThreadPoolExecutor;
import com.sydalia.autodiscovery.engine.DiscoverServerParams;
import com.sydalia.autodiscovery.gui.ADTSettings;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsData;
import com.sydalia.autodiscovery.probes.LsofProbeParams;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.logger.Level;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Task that gets a server name to be discovered and searches it for I3
 * technologies, then detects its network connections and adds the result
 * to the topology.
 */
public class DiscoverServerTask extends ADTask {

    /**
     * Message codes of the detectors this task runs itself, besides the ones requested in the
     * parameters; the FocalPoint code is public so it can be compared with requested codes
     * elsewhere.
     */
    private static final String AD_DETECT_SERVER_PROPERTIES_MSG_CODE = "ad-detect-server-properties";
    private static final String AD_DETECT_NETWORK_CONNECTIONS_MSG_CODE = "ad-detect-network-connections";
    private static final String AD_DETECT_INSTANCE_CONNECTIONS_MSG_CODE = "ad-detect-instance-connections";
    public static final String DETECT_I3FP_MSG_CODE = "ad-detect-i3fp";
    private DiscoverServerParams m_discoverParams;
    /**
     * Passed unchanged to every detector task this class creates.
     */
    private long m_taskTimeout;


    public DiscoverServerTask(DiscoverServerParams discoverParams, long timeout)
    {
        m_discoverParams = discoverParams;
        m_taskTimeout = timeout;
    }

    public void run() {
        DetectorResponse serverResponse = null;
        EventsManager eventsManager = EventsManager.getInstance();
        String serverName = m_discoverParams.getHostName();
        // A set, so a technology reported by several message codes is listed once in the end
        // event.
        Set<String> technologiesFoundSet = new HashSet<String>();
        try {
            String[] messageCodes = m_discoverParams.getMsgCodes();
            boolean connectionSuccess = true;

            // These translations feed only the start event; the loop translates each code again on
            // its own.
            String[] technologies = ADTConfig.getADTConfig().translateMsgCodesToTechnology(messageCodes);
            
            eventsManager.publishServerDetectionStart(serverName, technologies);

            // An ADException here means the host could not be reached; every later stage is
            // skipped, but the finally block still publishes the end event.
            try
            {
                serverResponse = discoverServerProperties(serverName);
            }
            catch(ADException e)
            {
                connectionSuccess = false;
            }
	    
            // serverResponse is null only when a cancel was requested before the properties stage.
            if ((connectionSuccess) && (serverResponse != null)) {
                serverResponse.setDetectionStartTime();
                boolean isTechnologyFound = false;
                String detectorTechnology = null;
                ADManager adManager = ADManager.getInstance();
                // A cancel stops the loop between technologies, yet the partial response built so
                // far is still added to the topology below.
                for (int i = 0; (i < messageCodes.length) && !adManager.getCancelTasksRequested(); i++) {
                    detectorTechnology = ADTConfig.getADTConfig().translateMsgCodesToTechnology(messageCodes[i]);
                    isTechnologyFound = false;
                    try {
                        eventsManager.publishServerDetectorStart(serverName, detectorTechnology);
                        // If the FocalPoint details step throws after this assignment, the flag
                        // stays true, so the technology is still counted at the check below even
                        // though its end event is not published.
                        isTechnologyFound = discoverTechnology(serverName, messageCodes[i], detectorTechnology, serverResponse);
                        if (messageCodes[i].equalsIgnoreCase(DETECT_I3FP_MSG_CODE) && isTechnologyFound) {
                            // Instances are looked up by this fixed product name, and only after
                            // the FocalPoint code reports a find.
                            List<Instance> instances = serverResponse.getServerProductInstances(serverName, "symantec i3 FocalPoint");
                            discoverI3FPDetails(instances, serverName, serverResponse);
                        }
                        eventsManager.publishServerDetectorEnd(serverName, detectorTechnology, isTechnologyFound);
                    } catch (Throwable throwable) {
                        Object[] params = new Object[]{serverName, messageCodes[i]};
                        ADLogger.focalLogger.log(Level.WARNING, "1005158", params, throwable);
                    }

                    if (isTechnologyFound) {
                        technologiesFoundSet.add(detectorTechnology);
                    }
                }
                // Network detection adds its findings into the same response before the end time
                // is set and the topology is updated.
                discoverServerNetworkConnections(serverName, serverResponse);
                serverResponse.setDetectionEndTime();
                ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                      "Discovered server: " + m_discoverParams.getHostName() + " Result: " + serverResponse, null);
                Topology topology = Topology.getInstance();
                EventsManager.getInstance().publishUpdatingTopologyStarted(serverName, serverResponse);
                topology.addDetectorResponse(serverName,serverResponse);


            }
        } catch (Throwable e) {
            Object[] params = new Object[]{serverName};
            ADLogger.focalLogger.log(Level.SEVERE, "1005167", params, e);
            // Any failure is stored with status 17; m_result below still receives whatever
            // response was built before the failure.
            m_exception = new ADException("1005167", params, 17,e);
        } finally {
            // Copied to a list for the event, which is published on success and failure alike.
            List<String> techList = new ArrayList<String>(technologiesFoundSet);
            eventsManager.publishServerDetectionEnd(serverName, techList);
        }
        m_result = serverResponse;
    }

    private void discoverI3FPDetails(List<Instance> instancesList, String serverName, DetectorResponse serverResponse) throws ADException
    {
        I3FPDetailedDetector i3fpDetailedDetector = new I3FPDetailedDetector();
        i3fpDetailedDetector.detect(serverName, instancesList,serverResponse);
    }

    /**
     * getResult rethrows a failure of the inner task, so it propagates to the per-technology
     * handler in run. This result is cast to ADExecutorResult, while the properties and network
     * stages cast theirs to DetectorResponse.
     */
    private boolean discoverTechnology(String serverName, String msgCode, String detectorTechnology, DetectorResponse serverResponse) throws Throwable
    {
        String inputStreamStr = getDefaultInputStream(serverName);
        Date detectorStartTime = new Date();
        boolean isTechnologyFound = false;
        LegacyDetectorParams legacyParams = new LegacyDetectorParams(serverName, msgCode, inputStreamStr, true);
        ADTask detectorTask = ADThreadPoolExecutor.createDetectorTask(legacyParams, m_taskTimeout);
        detectorTask.run();
        ADExecutorResult result = (ADExecutorResult)detectorTask.getResult();


        // A null result leaves the technology reported as not found and records no execution.
        if(result != null)
        {
            DetectorResponse detectorTaskResponse = result.getResultDetectorResponse();
            isTechnologyFound = detectorTaskResponse.isTechnologyFound(serverName, detectorTechnology);
            serverResponse.addDetectorResponse(detectorTaskResponse);
            Date endTime =  new Date();
            
            
            // The command is rebuilt from the same parameters so the execution record matches what
            // ran, with the start and end times taken in this method.
            I3DetectorCommand command = new I3DetectorCommand(legacyParams);
            DetectorsExecutionsData.updateLegacyDetectorExecution(serverName,command,detectorTaskResponse.getResultStr(), detectorStartTime, endTime );
        }
        return isTechnologyFound;
    }

    /**
     * Every detector input starts with this line, for example "server-name host1"; the network
     * inputs append further lines after a newline.
     */
    private static String getDefaultInputStream(String serverName) {
        return "server-name " + serverName;
    }

    /**
     * Does nothing when a cancel was requested or when network checking is off, which
     * createNetworkDetectorParams signals by returning null.
     */
    private void discoverServerNetworkConnections(String serverName,DetectorResponse serverResponse) {
        if(!ADManager.getInstance().getCancelTasksRequested())
        {
            EventsManager eventsManager = EventsManager.getInstance();
            LegacyDetectorParams legacyParams = null;
            legacyParams = createNetworkDetectorParams(serverName);

            if(legacyParams != null)
            {
                DetectorResponse result = null;
                eventsManager.publishServerNetworkDetectionStart(serverName);
                try
                {
                    ADTask detectorTask = ADThreadPoolExecutor.createDetectorTask(legacyParams, m_taskTimeout);
                    detectorTask.run();
                    result = (DetectorResponse )detectorTask.getResult();

                    serverResponse.addDetectorResponse(result);

                                      
                    
                }
                catch(Throwable t)
                {
                    // Failures here do not stop the task; a warning is logged only when the cause
                    // is a TimeoutException while sudo permissions are in use, and no log entry is
                    // written for other failures.
                    if ( (t.getCause() instanceof TimeoutException) && ADTSettings.getInstance().isUseSudoPermissions())
                        ADLogger.focalLogger.log(Level.WARNING, "1005209");
                }

                finally
                {
                    // The end event is always paired with the start event above, carrying the
                    // detected servers only when a result came back.
                    if(result != null)
                        eventsManager.publishServerNetworkDetectionEnd(serverName, result.getServers());
                    else
                        eventsManager.publishServerNetworkDetectionEnd(serverName, null);

                }
            }
        }
    }

    /**
     * Returns null when network checking is off. Otherwise it builds either an
     * instance-connections request carrying the lsof probe settings or a network-connections
     * request filtered by the configured start and end IP range.
     */
    private LegacyDetectorParams createNetworkDetectorParams(String serverName) {
        LegacyDetectorParams legacyParams = null;
        if (m_discoverParams.getCheckNetwork())
        {
            if (m_discoverParams.useInstanceConnections()) {
                String location = m_discoverParams.getlsofLocation();
                boolean useExistingLsof = m_discoverParams.isUseExistingLsof();
                String inputStr = getDefaultInputStream(serverName) + "\n" +
                                                    LsofProbeParams.getParametersAsString(useExistingLsof, location);
                legacyParams = new LegacyDetectorParams(serverName, AD_DETECT_INSTANCE_CONNECTIONS_MSG_CODE,
                                                                             inputStr, true);
            }
            else
            {
                String inputStr =  getDefaultInputStream(serverName) + "\n" + NetworkConnectionFilter.getParametersAsString(null, null,
                        m_discoverParams.getStartIPRange(), m_discoverParams.getEndIPRange());
                legacyParams = new LegacyDetectorParams(serverName, AD_DETECT_NETWORK_CONNECTIONS_MSG_CODE,
			inputStr, true);
            }
        }
        return legacyParams;
    }

    /**
     * Returns null only when a cancel was requested; otherwise an empty I3XMLDetectorResponse
     * replaces a missing result. Only an ADException with status 6 propagates, and run treats it
     * as a connection failure; every other failure is logged as a warning.
     */
    private DetectorResponse discoverServerProperties(String serverName)  throws ADException {
        DetectorResponse serverResponse = null;

        if (!ADManager.getInstance().getCancelTasksRequested())
        {
            String inputStreamStr = getDefaultInputStream(serverName);
            EventsManager.getInstance().publishServerPropertiesDetectionStart(serverName);
            LegacyDetectorParams legacyParams = new LegacyDetectorParams(serverName, AD_DETECT_SERVER_PROPERTIES_MSG_CODE, inputStreamStr, true);

            try
            {
                ADTask detectorTask = ADThreadPoolExecutor.createDetectorTask(legacyParams, m_taskTimeout);
                detectorTask.run();
                serverResponse = (DetectorResponse)detectorTask.getResult();
            }
            catch(Throwable throwable)
            {
                Object [] params = new Object[] {serverName};
                if(throwable instanceof ADException)
                {
                    ADException adEx = (ADException)throwable;
                    if(adEx.getExceptionStatus() == 6)
                        throw adEx;
                        
                    ADLogger.focalLogger.log(Level.WARNING, "1005166", params, throwable);
                }
                 else
                     ADLogger.focalLogger.log(Level.WARNING, "1005166", params, throwable);
            }
            if(serverResponse == null)
                serverResponse = new I3XMLDetectorResponse(null);

            List<Server> disoveredServers = serverResponse.getServers();
            // Only the first discovered server is reported in the end event.
            if(disoveredServers.size() > 0)
                EventsManager.getInstance().publishServerPropertiesDetectionEnd(serverName, disoveredServers.get(0));
            else
                EventsManager.getInstance().publishServerPropertiesDetectionEnd(serverName, null);
        }
        return serverResponse;
    }



    public String toString()
    {
        return "DiscoverServerTask: running with parameters: " + m_discoverParams;
    }
}
