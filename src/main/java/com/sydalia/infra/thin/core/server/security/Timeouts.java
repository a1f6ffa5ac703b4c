/*
 * Keeps the times of one IP's timeouts in arrival order and reports whether the count within a
 * time window has reached a limit.
 */
package com.sydalia.infra.thin.core.server.security;

import java.util.Iterator;
import java.util.LinkedList;

public class Timeouts {
	private LinkedList<Long> m_times;
	
	public Timeouts() {
		m_times = new LinkedList<Long>();
	}

	/**
	 * Appends the current time, then drops entries older than fromTime from the front; since times
	 * are appended in order, the first recent entry ends the scan. Returns true once the count is
	 * at least max, so with max 3 the third timeout in the window blocks.
	 */
	public boolean updateAndCheckBlock(long fromTime, int max) {
		m_times.addLast(System.currentTimeMillis());
		
		// remove old ones
		Iterator<Long> times = m_times.iterator();
		
		while (times.hasNext()) {
			long time = times.next();
			
			if (time >= fromTime) {
				break;
			}
			
			times.remove();
		}
		
		if (m_times.size() < max) {
			return false;
		}
		
		return true;		
	}

}
