package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tracks how late the units of a queue arrive. A unit whose time slice ended longer ago than the
 * queue's threshold setting is recorded as delayed for its entity; the largest delay since the
 * last send goes out in the header of the next send. A queue without a threshold setting records
 * no delayed units.
 */
public class StsDelay
{
	private String m_thresholdSetting;
	private long m_delay;
	private Hashtable<Integer, ArrayList<Long>> m_delays = new Hashtable<Integer, ArrayList<Long>>();

	public StsDelay(String thresholdSetting)
	{
		m_thresholdSetting = thresholdSetting;
	}

	public synchronized void calculateUnitDelay(long sliceStartTime, int entityId) throws PssInternalException
	{
		StsRegistrySettings settings = StsRegistrySettings.getInstance();
		long delay = I3Time.getTime() - (sliceStartTime + settings.getTimesliceSize());
		if (delay > m_delay)
			m_delay = delay;
		if (m_thresholdSetting == null || delay <= settings.getSettingLong(m_thresholdSetting))
			return;
		ArrayList<Long> slices = m_delays.get(entityId);
		if (slices == null)
		{
			slices = new ArrayList<Long>();
			m_delays.put(entityId, slices);
		}
		slices.add(sliceStartTime);
	}

	/**
	 * The largest delay, in milliseconds, since the last reset.
	 */
	public synchronized long getDelay()
	{
		return m_delay;
	}

	/**
	 * The start times of the delayed slices, per entity.
	 */
	public synchronized Hashtable<Integer, ArrayList<Long>> getDelays()
	{
		Hashtable<Integer, ArrayList<Long>> copy = new Hashtable<Integer, ArrayList<Long>>();
		for (Integer entityId : m_delays.keySet())
			copy.put(entityId, new ArrayList<Long>(m_delays.get(entityId)));
		return copy;
	}

	/**
	 * Called after each send: the delay starts again from zero. The delayed slices stay for the
	 * analyzers, which look only at the recent ones.
	 */
	public synchronized void reset()
	{
		m_delay = 0;
	}
}
