/*
 * Accumulates insert counts and byte totals per data queue type in static counters and writes them
 * to the statistics log on demand. addToStatistics adds to one pair of counters. dumpStatistics
 * logs one line each for the general, smartlink and correlation queues, then zeroes every counter,
 * so each dump covers only the inserts since the previous one. Both methods are synchronized on
 * the class, so an add never lands between a dump and its reset.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.infra.sts.core.collector.DataQueueType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

public class StsQueueStatisticsReporter {

	private static long m_insertsCount = 0;
	private static long m_sizeCount = 0;

	private static long m_smartlinkInsertsCount = 0;
	private static long m_smartlinkSizeCount = 0;

	private static long m_correlationInsertsCount = 0;
	private static long m_correlationSizeCount = 0;

	/**
	 * A queue type other than these three is not counted.
	 */
	public synchronized static void addToStatistics(long size, DataQueueType queueType) {
		if (queueType.equals(DataQueueType.GENERAL)) {
			m_sizeCount += size;
			m_insertsCount++;
		}else if (queueType.equals(DataQueueType.SMARTLINK)) {
			m_smartlinkSizeCount += size;
			m_smartlinkInsertsCount++;
		} else if (queueType.equals(DataQueueType.CORRELATION)) {
			m_correlationSizeCount += size;
			m_correlationInsertsCount++;
		}
	}

	public static synchronized void dumpStatistics() throws PssInternalException {
		dump(m_sizeCount, m_insertsCount, "General");
		dump(m_smartlinkSizeCount, m_smartlinkInsertsCount, "Smartlink");
		dump(m_correlationSizeCount, m_correlationInsertsCount, "Correlation");

		m_insertsCount = 0;
		m_sizeCount = 0;

		m_smartlinkSizeCount = 0;
		m_smartlinkInsertsCount = 0;

		m_correlationSizeCount = 0;
		m_correlationInsertsCount = 0;

	}

	private static void dump(long sizeCount, long insertsCount, String type) throws PssInternalException {
		// With a 600000 ms dump interval the text says 10 minutes, and the slice count is that
		// interval divided by the slice size.
		long numberOfSlices = StsStatisticsReporter.getWaitBetweenDumps() / StsUnit.getSliceSize();
		long time = (StsStatisticsReporter.getWaitBetweenDumps() / 60) / 1000;

		String text = type + " queue statistics for " + time + " minutes. ";
		if (sizeCount == 0 || insertsCount == 0) {
			text += "No data found";
		} else {
			// handle data less than one slice
			if (numberOfSlices == 0) {
				numberOfSlices = 1;
				text += "(NUMBER OF SLICES LOWER THAN 1) ";
			}

			text += "Totals - inserts:" + insertsCount + " size:" + getSizeNice(sizeCount) + " Averages per slice - " + insertsCount / numberOfSlices
					+ " size:" + getSizeNice(sizeCount / numberOfSlices);
		}

		StsLogger.getStatistics().config("-1", text, null);
	}

	/**
	 * The part after the dot is the leftover byte count: 1536 bytes gives 1.512KB, and 2048 gives
	 * 2KB.
	 */
	private static String getSizeNice(long size) {
		long kiloBytes = size / 1024;
		long bytes = size % 1024;

		String result = Long.toString(kiloBytes);
		if (bytes != 0) {
			result += "." + bytes;
		}
		result += "KB";
		return result;
	}

}
