package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.Hashtable;

/**
 * This class is holding statistics for injectors
 * 
 * 
 */
public class StsStatisticsCollector {
    
    public static final String EMPTY = "EMPTY";

    /**
     * Holds statistics for injectors according to their ID. If this collector
     * becomes a performance problem, make each statistic separately
     */
    private static Hashtable<Integer, StsStatistics> m_statistics = new Hashtable<Integer, StsStatistics>();

    /**
     * The setting is read on every call. dump divides it by 60 and 1000 to get minutes, so it is
     * in milliseconds.
     */
    protected static long getWaitBetweenDumps() throws PssInternalException {
	return StsRegistrySettings.getInstance().getSettingLong(
		"wait-between-statistics-dump");
    }

    /**
     * The first add for an injector fixes its type. The type argument of later adds is ignored.
     */
    public synchronized static void add(int injectorId,
	    StsEntryPropertiesType type, long size) {

	StsStatistics result = m_statistics.get(injectorId);
	if (result != null) {
	    result.addToAll(size);
	} else {
	    // statistics for this injector is not in hashtable yet, make new
	    // statistics entry and add it to the collection
	    result = new StsStatistics(type);
	    result.addToAll(size);
	    m_statistics.put(injectorId, result);
	}
    }
    
    /**
     * Dumps also type
     * 
     * @throws PssInternalException
     */
    public synchronized static void dump() throws PssInternalException {
	// All entries are cleared after printing, so each dump covers only the data since the previous
	// dump.
	String text = "";

	if (!m_statistics.isEmpty()) {
	    for (Integer id : m_statistics.keySet()) {
		StsStatistics newNrtStatistics = m_statistics.get(id);
		text += printInjectorStatistics(id, newNrtStatistics) + "\n\n";
	    }
	    // clear the statistics of all the injectors
	    m_statistics.clear();

	} else {
	    text = "No data found";
	}

	// The text is passed both as the message and as the second parameter.
	StsLogger.getStatistics().config( 
		"1001331",
		text,
		new String[] { String.valueOf(getWaitBetweenDumps() / 60 / 1000),
			text });
    }

    private static String printInjectorStatistics(int id,
	    StsStatistics newNrtStatistics) throws PssInternalException {
	// The wait divided by the timeslice size, for example 300000 / 60000 = 5. A wait shorter than
	// one slice gives 0, which getLogData replaces with 1.
	long numberOfSlices = getWaitBetweenDumps()
		/ StsRegistrySettings.getInstance().getTimesliceSize();
	return newNrtStatistics.getLogData(numberOfSlices, id);
    }

    /**
     * Passing 0 slices makes the averages equal the totals. Unlike dump, this leaves the entry in
     * place.
     */
    public static synchronized String checkInstance(int instanceId) {
	StsStatistics stats = m_statistics.get(instanceId);
	if (stats == null) {
	    return EMPTY;
	}
	
	return stats.getLogData(0, instanceId);
    }
}
