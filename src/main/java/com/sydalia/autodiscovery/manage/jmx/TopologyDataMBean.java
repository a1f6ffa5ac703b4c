package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.engine.LegacyDetectorResult;
import com.sydalia.autodiscovery.topology.I3Host;

import java.util.Map;

/**
 * Management MBean interface End point - read end point
 * 
 * 
 *
 */
public interface TopologyDataMBean {

	/**
	 * @return
	 * Map of the current I3 servers list 
	 * mapped by hostName
	 */
	public Map<String, I3Host> getI3ServersList();
	
	
	/**
	 * @return Map of the cached legacy detector results
	 */
	public Map<LegacyDetectorParams, LegacyDetectorResult> 
										getLegacyDetectorResultCache();

}
