package com.sydalia.infra.eventviewer;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Logger for the event viewer.
 *
 */
public class EventsLogger {

	/**
	 * The local logger
	 */
	private static Logger m_log = null;
	
	/**
	 * The singleton getInstance for the logger
	 * @return Logger
	 */
	public static Logger getLogger()
    {
		// Created on the first call and reused afterwards.
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.infra.eventviewer", null, "IN", "FP", null, null, false, null);
		}
		return m_log;
    }
}
