/*
 * Holds a running record count and byte total for one injector entry, together with its type, and
 * formats them with per-slice averages for the statistics log. It has no locking of its own, and
 * StsStatisticsReporter touches it only from synchronized methods.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;

public class StsStatistics {

	private long m_recordsCount;
	private long m_sizeCount;

	private StsEntryPropertiesType m_type;

	public StsStatistics(StsEntryPropertiesType type) {
		m_type = type;
	}

	public void addToAll(long size) {
		m_recordsCount++;
		m_sizeCount += size;
	}

	public long getRecordsCount() {
		return m_recordsCount;
	}

	public long getSizeCount() {
		return m_sizeCount;
	}

	public StsEntryPropertiesType getType() {
		return m_type;
	}

	public String getLogData(long numberOfSlices, int entityId) {
		String message = "INJECTOR Type: " + m_type.name() + '\n';
		if (m_type != StsEntryPropertiesType.DICTIONARY) {
			message += "Id: " + entityId + '\n';
		}

		// handle data less than one slice
		if (numberOfSlices == 0) {
			numberOfSlices = 1;
			message += "NUMBER OF SLICES LOWER THAN 1" + '\n';
		}

		// Each average is printed as whole part, dot, remainder: 10 records over 3 slices gives
		// 3.1, and 5120 bytes over 2 slices gives 5 KB / 2 = 2.1 KB.
		message +=
				  "Total Records number: " + m_recordsCount + '\n'
				  + "Total data size: " + m_sizeCount / 1024 + "." + m_sizeCount % 1024 + " KB." + '\n'
				  + "Average records number per time slice: " + m_recordsCount / numberOfSlices + "." + m_recordsCount % numberOfSlices + '\n'
				  + "Average data size per time slice: " + m_sizeCount / 1024 / numberOfSlices + "." + (m_sizeCount / 1024) % numberOfSlices + " KB.";
		return message;
	}

}
