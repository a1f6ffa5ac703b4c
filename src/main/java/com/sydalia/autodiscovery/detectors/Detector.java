package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;

/**
 * This interface is implemented by different types of detectors.
 * It includes methods for technology detection on target host, closing detector and getting DetectorResponse.
 */
public interface Detector extends Cloneable {
    
    /**
     * This method is called to detect the technology on the specific target server
     * @param serverId - id of the target server in Topology
     * @param hostName - name/IP of the target server for connection 
     * @param input - input parameters for running detector
     * @return DetectorResponse - detector response
     * @throws ADException if host is not reachable, or different type error occurs
     */
    public DetectorResponse detect(Integer serverId, String hostName, String input) throws ADException;
    
    /**
     * This method is called to close Host Detector and free all the resources.
     * DetectorResponse can be still retrieved after this method.
     */
    public void close();

    /**
     * Gets the technology response
     * @return Returns the response
     */
    public DetectorResponse getDetectorResponse();

    /**
     * Redeclared public because Object.clone is protected; extending Cloneable alone does not make
     * it callable.
     */
    public Object clone();

    /**
     * Set OS property to detector entry
     * @param targetOSType  OS type of target host
     */
    public void setTargetOSType(String targetOSType);
}
