/*
 * Tracks how often an error has appeared since the time it was first seen, and tells whether a
 * timeout measured from that first time has passed.
 */
package com.sydalia.infra.logger.core;

import com.sydalia.shared.util.time.EnhancedTime;

public class ErrorAppearances {
	
	/**
	 * Starts at 1 because creating the object records the first appearance.
	 */
	public long m_appearances=1;
	public long m_firstTime;
	
	public ErrorAppearances(long firstTime) {
		this.m_firstTime=firstTime;
	}
	
	
	public void addAppearance() {
		m_appearances++;
	}
	
	public long getAppearance() {
		return m_appearances;
	}


	/**
	 * For example, with a first time of 1000 and a timeOut of 500, a currentTime of 1499 gives
	 * false and 1500 gives true.
	 */
	public boolean isTimeout(long currentTime, long timeOut) {
		if(currentTime>=(m_firstTime+timeOut)){
			return true;
		}
		return false;
	}


	@Override
	public String toString() {
		return (new StringBuilder())
		       .append(m_appearances)
		       .append("# first at ")
		       .append(new EnhancedTime().getTimeForTextMessage(true))
		       .toString();
	}

	
	
	
}
