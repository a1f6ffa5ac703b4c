package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.detectors.DetectorResponse;

/**
 * The result of a task run by the AD thread pool executor.
 */
public interface ADExecutorResult
{
	/**
	 * @return the result as the text handed back to the client
	 */
	public String getResultStr();

	/**
	 * @return the result as a detector response
	 */
	public DetectorResponse getResultDetectorResponse();
}
