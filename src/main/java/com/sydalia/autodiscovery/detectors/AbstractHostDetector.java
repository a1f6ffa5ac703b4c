package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.processors.AbstractDetectorResponseProcessor;
import com.sydalia.autodiscovery.detectors.processors.DetectorResponseProcessor;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.autodiscovery.probes.RegistryProbeParams;
import com.sydalia.autodiscovery.probes.RegistryProbeResult;
import com.sydalia.autodiscovery.probes.ServicesProbeParams;
import com.sydalia.autodiscovery.probes.ServicesProbeResult;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

/**
 * Base for detectors that probe one target host per detect call. A session passed in is shared and
 * never closed here. Without one, detect opens a private session, which close releases.
 */
public abstract class AbstractHostDetector implements Detector {

    // Caches of results fetched from the target server
    private Processes m_processesCache;
    private RegistryKeys m_registryKeysCache;
    private Services m_servicesCache;

    private JavaDetectorEntry m_detectorEntry;
    private DetectorResponse m_detectorResponse;
    private ADTransportSession m_ADTransportSession;

    protected String m_targetHostName;

    private boolean m_usesPrivateSession; // true if it uses a session it owns, false if it uses a session that was given to it in constructor
    
    protected ProbesManager m_probesManager;

    protected Integer m_targetServerId;

    public AbstractHostDetector(JavaDetectorEntry detectorEntry)
    {
        this(detectorEntry, null);
    }

    public AbstractHostDetector(JavaDetectorEntry detectorEntry, ADTransportSession transportSession)
    {
        m_detectorEntry = detectorEntry;
        // The response type is matched ignoring case. Any other type, including an unknown one,
        // gets an XML response.
        if (detectorEntry.getResponseType().equalsIgnoreCase(DetectorResponse.I3_LEGACY_RESPONSE_TYPE))
            m_detectorResponse = new I3LegacyDetectorResponse(detectorEntry.getTechnologyName());
        else
            m_detectorResponse = new I3XMLDetectorResponse(detectorEntry.getTechnologyName());
        // With no session given, it is created later in initProbeManager, once the host is known.
        if (transportSession != null) {
            m_ADTransportSession = transportSession;
            m_usesPrivateSession = false;
        }
    }

   
    /**
     * This method is called to detect the technology on the specific target server
     * @param serverId - id of the target server in Topology
     * @param hostName - name/IP of the target server for connection
     * @param input -  input parameters for running detector 
     * @return DetectorResponse - detector response
     * @throws ADException if host is not reachable, or different type error occurs
     */
    public DetectorResponse detect(Integer serverId, String hostName, String input) throws ADException
    {
        // The start time is taken before the session is opened, so connection time counts toward
        // detection time.
        m_detectorResponse.setDetectionStartTime();
        m_targetHostName = hostName;
        m_targetServerId = serverId;

        initProbeManager(m_targetServerId, m_targetHostName);

        // detect0 completes the passed detector response and returns it
        m_detectorResponse = detect0(input, getDetectorResponse());

        // toString runs even when FINER logging is off.
        String debugStr = m_detectorResponse.toString();
        ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
                "Detector response for msgCode: " + m_detectorEntry.getMessageCode() + " on host: " + m_targetHostName + " (before processing) is:\n"
                        + debugStr, null);

        String detectorResponseProcessorClass = m_detectorEntry.getDetectorResponseProcessorName();
        if (detectorResponseProcessorClass != null) {
            DetectorResponseProcessor detectorProcessor = null;
            try {
                // Only a NullPointerException from creating the processor is turned into error
                // 1005151; other failures pass through unchanged.
                detectorProcessor = AbstractDetectorResponseProcessor.createDetectorProcessorObject(detectorResponseProcessorClass);
            } catch (NullPointerException exception) {
                Object[] params = { detectorResponseProcessorClass, m_detectorEntry.getMessageCode(), m_targetHostName };
                ADLogger.focalLogger.log(Level.SEVERE, "1005151", params, exception);
                throw new ADException("1005151", params, 12, exception);
            }

            try {
                // The processor may return a different response object, which then becomes the
                // result. Any Throwable, including an Error, is wrapped as 1005154.
                m_detectorResponse = detectorProcessor.processDetectorResponse(m_detectorResponse);
            } catch (Throwable throwable) {
                Object[] params = { detectorResponseProcessorClass, m_detectorEntry.getMessageCode(), m_targetHostName };
                throw new ADException("1005154", params, 12, throwable);
            }
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Detector processor on host:" + m_targetHostName + " and msgCode:"
                    + m_detectorEntry.getMessageCode() + " was activated to process the response", null);
        }
        // The end time is taken after processing, so the measured duration includes the processor.
        m_detectorResponse.setDetectionEndTime();
        m_detectorResponse.setTotalProbeExecutionTime(m_probesManager.getTotalExecutionTime());
        m_detectorResponse.setTargetOSType(m_probesManager.getTargetOSType());
        return m_detectorResponse;
    }

    private void initProbeManager(Integer serverId, String targetHostName) throws ADException
    {
        // A second detect call reuses the session opened by the first, so it must name the same
        // host.
        if (m_ADTransportSession == null) {
            m_ADTransportSession = ADTransportSessionFactory.createADTransportSession(serverId,targetHostName);
            m_usesPrivateSession = true;
        } else {
            // A shared session must be for exactly this host name. The comparison is
            // case-sensitive, and a mismatch fails with 1005114 before any probe runs.
            if (!m_ADTransportSession.getHostName().equals(targetHostName))
                throw new ADException("1005114", null, 1, null);
        }

        // Each detect call gets a new ProbesManager over the same session.
        m_probesManager = new ProbesManager(m_ADTransportSession);
    }

    public JavaDetectorEntry getJavaDetectorEntry() {
        return m_detectorEntry;
    }

    /**
     * This method is called to close Host Detector and free all the resources.
     * DetectorResponse can be still retrieved after this method.
     */
    public void close() {

        // With a shared session the ProbesManager stays set, so the closed check in the probe
        // getters still passes. A private one is closed and nulled, so later probe calls throw. A
        // close failure is only logged.
        if (m_usesPrivateSession) {
            try {
                m_probesManager.close();
            } catch (ADException e) {
                ADLogger.focalLogger.log(Level.WARNING, "1005115",
                        new Object[] { m_detectorEntry.getMessageCode() }, e);
            }
            m_probesManager = null;
            m_ADTransportSession = null;
            m_usesPrivateSession = false;
        }
    }

    /**
     * Set caches of results fetched from the target server
     * @param processes processes cache
     * @param registryKeys registry keys cache
     * @param services services cache
     */
    void setProbesCaches(Processes processes, RegistryKeys registryKeys, Services services) {
       // Each cache is set at most once; later calls never replace a cache that is already set. A
       // null argument leaves that cache unset.
       if (m_processesCache == null) {
            m_processesCache = processes;
        }

        if (m_registryKeysCache == null) {
            m_registryKeysCache = registryKeys;
        }

        if (m_servicesCache == null) {
            m_servicesCache = services;
        }
    }

    /**
     * Get result for processes probe
     * @param processesProbeParams probe parameters
     * @return ProcessesProbeResult, or null if the cache is set
     * @throws ADException if the detector is closed or the probe fails
     */
    public ProcessesProbeResult getProcessesProbeResult(ProcessesProbeParams processesProbeParams) throws ADException  {
        // The closed check comes first, so this throws after close even when the cache is set.
        if (m_probesManager == null) {
            throw new ADException("Unable to get processes probe result. The ProbesManager isn't connected (detector is closed). "
                    + "Method should be called only within detect0 method", 1);
        }

        ProcessesProbeResult processesProbeResult = null;
        // While a processes cache is set, null is returned, so callers must handle a null result.
        if (m_processesCache == null) {
            // Use probe only if cache isn't set.
            processesProbeResult = m_probesManager.getProcessesProbeResult(processesProbeParams);            
        }
        return processesProbeResult;
    }

    /**
     * Get result for registry probe
     * @param registryProbeParams probe parameters
     * @return RegistryProbeResult, or null if the cache is set
     * @throws ADException if the detector is closed or the probe fails
     */
    public RegistryProbeResult getRegistryProbeResult(RegistryProbeParams registryProbeParams) throws ADException {
        if (m_probesManager == null) {
            throw new ADException("Unable to get registry probe result. The ProbesManager isn't connected (detector is closed). "
                    + "Method should be called only within detect0 method", 1);
        }

        RegistryProbeResult registryProbeResult = null;
        // Same rule as processes: a set registry cache means a null result.
        if (m_registryKeysCache == null) {
            // Use probe only if cache isn't set.
            registryProbeResult = m_probesManager.getRegistryProbeResult(registryProbeParams);
        }
        return registryProbeResult;
    }

    /**
     * Get result for services probe
     * @param servicesProbeParams probe parameters
     * @return ServicesProbeResult, or null if the cache is set
     * @throws ADException if the detector is closed or the probe fails
     */
    public ServicesProbeResult getServicesProbeResult(ServicesProbeParams servicesProbeParams) throws ADException {

        if (m_probesManager == null) {
            throw new ADException("Unable to get services probe result. The ProbesManager isn't connected (detector is closed). "
                    + "Method should be called only within detect0 method", 1);
        }

        ServicesProbeResult servicesProbeResult = null;
        // Same rule as processes: a set services cache means a null result.
        if (m_servicesCache == null) {
            // Use probe only if cache isn't set.
            servicesProbeResult = m_probesManager.getServicesProbeResult(servicesProbeParams);
        }
        return servicesProbeResult;
    }

    /**
     * Get the filter for processes probe on the target host for this technology
     * @return ProcessFilter object
     */
    protected abstract ProcessFilter getRemoteProcessFilter();

    /**
     * Get the filter for registry probe on the target host for this technology
     * @return RegistryFilter object
     */
    protected abstract RegistryFilter getRemoteRegistryFilter();

    /**
     * Get the filter for services probe on the target host for this technology
     * @return ServicesFilter object
     */
    protected abstract ServicesFilter getRemoteServicesFilter();

    /**
     * Each detector must implement this method in order to get a DetectorResponse for their technology
     * Notice that detector response is passed to implementation class and is completed there
     * @param input - input parameters string for technology detection
     * @param detectorResponse - instance of detector response that will be returned back
     * @return DetectorResponse - the detector response that was passed to method 
     * @throws ADException if host is not reachable, or different type error occurs
     */
    protected abstract DetectorResponse detect0(String input, DetectorResponse detectorResponse) throws ADException;

    public abstract Object clone();

    /**
     * Set OS property to detector entry
     * @param targetOSType  OS type of target host
     */
    public void setTargetOSType(String targetOSType) {
        // Written to the detector entry, not to the response. detect sets the response's OS type
        // from the probes manager.
        m_detectorEntry.setTargetOSType(targetOSType);
    }

    /**
     * Gets the technology response
     *
     * @return Returns the response
     */
    public DetectorResponse getDetectorResponse() {
        return m_detectorResponse;
    }

}
