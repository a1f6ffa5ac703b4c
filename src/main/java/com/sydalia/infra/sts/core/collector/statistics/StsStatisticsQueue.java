/*
 * Accumulates insert counts and byte sizes for the general, smartlink and correlation queues, plus
 * per-entity event times, all in static fields. Every public method is synchronized on the class,
 * which also guards the HashMap of entities reached through getEntity. dump writes one log line
 * per queue type and then zeroes the counters, while the entity map is kept and read by
 * checkInstance.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.HashMap;

public class StsStatisticsQueue {

	// General queue statistics
	private static volatile long m_generalInsertsCount;
	private static volatile long m_generalSizeCount;

	// Smartlink queue statistics
	private static volatile long m_smartlinkInsertsCount;
	private static volatile long m_smartlinkSizeCount;

	// Correlation queue statistics
	private static volatile long m_correlationInsertsCount;
	private static volatile long m_correlationSizeCount;

	// instance list
	private static volatile HashMap<Integer, EntityStatistics> m_entities = new HashMap<Integer, EntityStatistics>();

	/**
	 * Any other queue type adds to no counter but still marks the entity as having received data.
	 */
	public synchronized static void add(long itemSize, StsQueueType queueType, int entityId) {
		if (queueType.equals(StsQueueType.GENERAL)) {
			m_generalSizeCount += itemSize;
			m_generalInsertsCount++;
		} else if (queueType.equals(StsQueueType.SMARTLINK)) {
			m_smartlinkSizeCount += itemSize;
			m_smartlinkInsertsCount++;
		} else if (queueType.equals(StsQueueType.CORRELATION)) {
			m_correlationSizeCount += itemSize;
			m_correlationInsertsCount++;
		}
		EntityStatistics entity = getEntity(entityId);
		entity.received();
	}

	public synchronized static void sent(int entityId) {
		EntityStatistics entity = getEntity(entityId);
		entity.pulled();
	}

	public synchronized static void dropped(int entityId) {
		EntityStatistics entity = getEntity(entityId);
		entity.dropped();
	}

	public synchronized static void commited(int entityId) {
		EntityStatistics entity = getEntity(entityId);
		entity.committed();
	}

	private static EntityStatistics getEntity(int entityId) {
		// Creates the entity record on first use; every caller holds the class lock.
		EntityStatistics entity = m_entities.get(entityId);
		if (entity == null) {
			entity = new EntityStatistics(entityId);
			m_entities.put(entityId, entity);
		}

		return entity;
	}

	/**
	 * This function is dumping the queues statistics using logger
	 * 
	 * @throws PssInternalException
	 */
	public synchronized static void dump() throws PssInternalException {
		dump(m_generalSizeCount, m_generalInsertsCount, "General");
		dump(m_smartlinkSizeCount, m_smartlinkInsertsCount, "Smartlink");
		dump(m_correlationSizeCount, m_correlationInsertsCount, "Correlation");

		// clear statistics after it was printed by logger
		m_generalInsertsCount = 0;
		m_generalSizeCount = 0;
		m_smartlinkSizeCount = 0;
		m_smartlinkInsertsCount = 0;
		m_correlationSizeCount = 0;
		m_correlationInsertsCount = 0;
	}

	private static void dump(long sizeCount, long insertsCount, String msgType) throws PssInternalException {
		String text = "";

		// Worked example: a wait of 600000 with a slice size of 60000 gives 10 slices.
		long numberOfSlices = StsStatisticsCollector.getWaitBetweenDumps() / StsRegistrySettings.getInstance().getTimesliceSize();

		// Divides milliseconds by 60 and 1000 to get minutes, e.g. 600000 gives 10.
		long time = StsStatisticsCollector.getWaitBetweenDumps() / 60 / 1000;
		text = msgType + " queue statistics for " + time + " minutes. ";
		if (sizeCount == 0 || insertsCount == 0) {
			text += "No data found";
		} else {
			// A wait shorter than one slice gives 0 through integer division; it is forced to 1 to
			// avoid dividing by zero, and the text is flagged.
			if (numberOfSlices == 0) {
				numberOfSlices = 1;
				text += "(NUMBER OF SLICES LOWER THAN 1) ";
			}
			text += "Totals - inserts:" + insertsCount + " size:" + getSizeNice(sizeCount) + " Averages per slice - " + insertsCount / numberOfSlices + " size:"
					+ getSizeNice(sizeCount / numberOfSlices);
		}

		StsLogger.getStatistics().config("-1" , text , null);
	}

	private static String getSizeNice(long size) {
		// Whole kilobytes, then the leftover byte count after a dot, e.g. 1536 gives 1.512KB and
		// 2048 gives 2KB.
		long exact = size / 1024;
		long rest = size % 1024;
		String result = Long.toString(exact);

		if (rest != 0) {
			result += "." + rest;
		}

		result += "KB";

		return result;
	}

	public static synchronized String checkInstance(int instanceId) {
		EntityStatistics entity = m_entities.get(instanceId);
		if (entity == null) {
			return StsStatisticsCollector.EMPTY;
		}

		return entity.dump();
	}
}
