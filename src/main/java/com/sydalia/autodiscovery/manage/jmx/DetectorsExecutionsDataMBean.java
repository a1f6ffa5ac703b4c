package com.sydalia.autodiscovery.manage.jmx;

import java.util.Map;

/**
 * Management MBean interface End point - read end point
 * 
 * Contains cache of the count of successful executions per detection, 
 * list of last successful and failed executions and their results.
 * 
 * 
 */
public interface DetectorsExecutionsDataMBean {

	/**
	 * @return
	 * list of last legacy detector executions 
	 * and their results 
	 */
	Map<String, LegacyDetectorExecutionData> getLegacyDetectorsExecutions();

	/**
	 * @return
	 * list of ADJava detector executions 
	 * and their results
	 */
	Map<String, DetectorExecutionData> getADJavaDetectorsExecutions();

	/**
	 * @return
	 * list of last detection failures
	 */
	Map<String, String> getDetectorFailures();

	/**
	 * @return
	 * list of last detection partial failures
	 */
	Map<String, String> getDetectorPartialFailures();

	/**
	 * @return
	 * Success counter per detector execution.
	 */
	Map<String, Integer> getDetectionSuccesses();

}
