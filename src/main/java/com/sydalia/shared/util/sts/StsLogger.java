/*
 * Hands out one logger per STS component. Each logger is created through LogService on first
 * request under its own category name, then kept in a static field and reused. The getters share
 * no state and may be called in any order.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/***********************
 * Lazily loaded loggers of the STS components
 */
public class StsLogger
{
	private static Logger m_logLoader = null;
	private static Logger m_logCollector = null;
	private static Logger m_logQueue = null;
	private static Logger m_logStatistics = null;
	private static Logger m_logAlerts = null;

	public static Logger getLoader() 
	{
		// Null marks a logger that is not yet loaded; later calls return the cached instance.
		if (m_logLoader == null)
		{
			// Only the category name differs between the five getters; all other arguments are the
			// same.
			m_logLoader = LogService.loadLogger("com.sydalia.infra.sts.loader", null, "IN", "INBA", null, null, false, null);
		}
		
		return m_logLoader;
	}

	public static Logger getCollector() 
	{
		if (m_logCollector == null)
		{
			m_logCollector = LogService.loadLogger("com.sydalia.infra.sts.collector", null, "IN", "INBA", null, null, false, null);
		}
		
		return m_logCollector;
	}

	public static Logger getQueue() 
	{
		if (m_logQueue == null)
		{
			m_logQueue = LogService.loadLogger("com.sydalia.infra.sts.queue", null, "IN", "INBA", null, null, false, null);
		}
		
		return m_logQueue;
	}
	
	public static Logger getStatistics()
	{
		if (m_logStatistics == null)
		{
			m_logStatistics = LogService.loadLogger("com.sydalia.infra.sts.statistics", null, "IN", "INBA", null, null, false, null);
		}
		
		return m_logStatistics;
	}

	public static Logger getAlerts()
	{
		if (m_logAlerts == null)
		{
			m_logAlerts = LogService.loadLogger("com.sydalia.infra.sts.alerts", null, "IN", "INBA", null, null, false, null);
		}
		
		return m_logAlerts;
	}
}
