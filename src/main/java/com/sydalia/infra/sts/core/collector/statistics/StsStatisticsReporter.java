/*
 * Collects per-entity injector statistics in a static table and writes them to the statistics log
 * as one report. addToStatistics creates an entry the first time it sees an entity id and adds to
 * that entry afterwards. dumpStatistics formats every entry through StsStatistics.getLogData, logs
 * the joined text and empties the table.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.Hashtable;

public class StsStatisticsReporter {
	private static Hashtable<Integer, StsStatistics> m_statistics = new Hashtable<Integer, StsStatistics>();

	protected static long getWaitBetweenDumps() throws PssInternalException {
		return StsRegistrySettings.getInstance().getSettingLong("wait-between-statistics-dump");
	}

	protected static long getSlice() throws PssInternalException {
		return StsRegistrySettings.getInstance().getSettingLong("time-slice-size");
	}

	public static synchronized void addToStatistics(int entityId, StsEntryPropertiesType type, long size) {
		StsStatistics stsStatistics = m_statistics.get(entityId);

		if (stsStatistics != null) {
			stsStatistics.addToAll(size);
		} else {
			// The type given with an id's first record is kept, and types passed on later calls
			// for that id are ignored.
			stsStatistics = new StsStatistics(type);
			stsStatistics.addToAll(size);
			m_statistics.put(entityId, stsStatistics);
		}
	}

	// create report and reset counters
	public static synchronized void dumpStatistics() throws PssInternalException {

		dump();
	}

	// prepare string to send to log
	private static void dump() throws PssInternalException {
		String text = "";
		if (m_statistics.isEmpty()) {
			text = "No data found";
		} else {
			for (Integer id : m_statistics.keySet()) {
				StsStatistics newNrtStatistics = m_statistics.get(id);

				text += printInjectorStatistics(id, newNrtStatistics) + '\n' + '\n';
			}
			// The table is cleared only after a non-empty report, so counts restart at each dump.
			m_statistics.clear();
		}

		// The log parameters are the dump interval in minutes and the report text.
		StsLogger.getStatistics()
				.config("1001331", text,
						new String[] { String.valueOf(getWaitBetweenDumps() / 60 / 1000), text });
	}

	private static String printInjectorStatistics(int entityId, StsStatistics stsStatistics) throws PssInternalException {
		long numberOfSlices = getWaitBetweenDumps() / StsUnit.getSliceSize();
		return stsStatistics.getLogData(numberOfSlices, entityId);
	}
}
