package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;

import java.io.Serializable;
import java.util.Date;

/**
 * The text a legacy detector returned, with the time it was received; the topology caches it by
 * the detector's parameters.
 */
public class LegacyDetectorResult implements ADExecutorResult, Serializable
{
	private static final long serialVersionUID = -1946305867271553367L;

	private String m_resultStr;
	private Date m_detectionEndTime;

	public LegacyDetectorResult(String resultStr)
	{
		m_resultStr = resultStr;
		m_detectionEndTime = new Date();
	}

	public String getResultStr()
	{
		return m_resultStr;
	}

	/**
	 * A legacy result is text only: it holds no parsed servers or instances, so this is an empty
	 * response.
	 */
	public DetectorResponse getResultDetectorResponse()
	{
		return new I3XMLDetectorResponse();
	}

	public Date getDetectionEndTime()
	{
		return m_detectionEndTime;
	}

	public String toString()
	{
		return "Detection end time: " + m_detectionEndTime + " Result: " + m_resultStr;
	}
}
