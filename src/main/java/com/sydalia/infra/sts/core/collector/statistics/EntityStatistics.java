/*
 * Keeps the last time each of four events (receive, pull, drop, commit) happened for one entity
 * id, and renders them as text with how long ago each was. Times come from I3Time.getTime, and 0
 * means the event never happened.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

public class EntityStatistics {
	private int m_id;
	private long m_receiveTime;
	private long m_pullTime;
	private long m_commitTime;
	private long m_dropTime;

	public EntityStatistics(int id) {
		this.m_id = id;
	}

	public String dump() {
		StringBuilder result = new StringBuilder();
		result.append("statistics for entity " + m_id + "\n");

		addData(result, m_receiveTime, "receive");

		addData(result, m_pullTime, "pull");

		addData(result, m_dropTime, "drop");

		addData(result, m_commitTime, "commit");

		return result.toString();
	}

	private void addData(StringBuilder result, long time, String msg) {

		// Fields start at 0, so 0 is read as never set.
		if (time == 0) {
			result.append("No " + msg + " occurred\n");
		} else {
			// Age is now minus the stored time, e.g. a stored 1000 and a current 61000 give a
			// duration of 60000.
			long diff = I3Time.getTime() - time;
			String diffStr = new EnhancedTime(diff).getDurationDescription(false);
			result.append("Last " + msg + " time: " + new EnhancedTime(time).getTimeForTextMessage() + " occurred before " + diffStr + "\n");
		}

		return;
	}

	public void received() {
		m_receiveTime = I3Time.getTime();
	}

	public void pulled() {
		m_pullTime = I3Time.getTime();
	}

	public void dropped() {
		m_dropTime = I3Time.getTime();
	}

	public void committed() {
		m_commitTime = I3Time.getTime();
	}

}
