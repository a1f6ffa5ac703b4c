/*
 * Supplies a clock offset in milliseconds that getTime adds to local time. The offset is cached
 * and reloaded at each minute boundary of corrected time, or at once if the local clock steps
 * back. In thin mode the offset comes from an in-memory history that updateThinOffestCache keeps.
 * Otherwise I3TimeXml reads it from a file.
 */
package com.sydalia.shared.util.time;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class I3Time {

	/**
	 * Cache lifetime of 60000 ms; reload times are aligned to multiples of it.
	 */
	private final static int MEMORY_TTL = 60 * 1000; 
	
	public final static String CACHE_FILE = "infra" + File.separator + "clock" + File.separator + "offset.xml";
	public final static String ELEMENT_OFFSET = "offset";

	/**
	 * Null means not yet decided; clearCache resets it, so thin mode is checked again.
	 */
	private volatile static Boolean m_thin = null;
	private volatile static long m_lastLocalTime = 0;
	private volatile static long m_nextTime = 0;
	private volatile static long m_diffFromI3FP = 0; 
	
	/**
	 * Once getTimeSafe sets this, it stays true, and load failures are no longer logged.
	 */
	private volatile static boolean m_noLogger = false;
	/**
	 * Holds the last three thin offsets; the active offset is the one closest to zero.
	 */
	private volatile static ArrayList<Long> m_thinOffsets = null;
	private volatile static long m_thinOffset = 0;
	
	public static int getOffsetSeconds ()
	{
		// Integer division truncates toward zero, so -1500 ms gives -1.
		long offset = getOffsetMilliseconds () / 1000;
		
		return (int)offset;
	}
	
	public static long getOffsetMilliseconds ()
	{
		long localTime = System.currentTimeMillis();
		boolean isMtm = false;
		// The local clock has gone backwards since the last call, so the cached offset is reloaded
		// whatever m_nextTime says.
		if (m_lastLocalTime > localTime)
			isMtm = true;
		m_lastLocalTime = localTime;
		
		// With diff 0 and nextTime 120000, local time 119999 uses the cache, while 120000 reloads.
		if (isMtm || localTime + m_diffFromI3FP >= m_nextTime)
			getDiffFromCacheFile ();

		return m_diffFromI3FP;
	}
	
	private static boolean isThin ()
	{
		if (m_thin == null)
		{
			if (System.getProperty ("PRECISE_SSL_FOLDER") == null)
				m_thin = false;
			else
				m_thin = true;
		}
		
		return m_thin;
	}
	
	public static long getTime ()
	{
		return getTime (System.currentTimeMillis());
	}
	
	public static long getTimeSafe ()
	{
	    m_noLogger = true;
        return getTime (System.currentTimeMillis());
	}
	
	public static long getTime (long localTime)
	{
		return localTime + getOffsetMilliseconds();
	}
	
	private static void getDiffFromCacheFile ()
	{
        try
        {
        	m_diffFromI3FP = getDiff ();
        	long current = m_diffFromI3FP + System.currentTimeMillis();
        	// Rounds down to the minute, then adds one, e.g. current 125300 becomes 120000 and
        	// then 180000.
        	m_nextTime = current / MEMORY_TTL * MEMORY_TTL;
        	m_nextTime += MEMORY_TTL;
        }
        catch (Exception e)
        {
        	// On failure the old offset stays in use, and the next load is tried one minute later.
        	m_nextTime = System.currentTimeMillis() + m_diffFromI3FP + MEMORY_TTL;
            String errmsg = "cannot load diff from cache file";

            if (m_noLogger == false)
                I3TimeXml.logWarning (1001000, errmsg, e, new Object[] {errmsg});
        }
	}
	
	private static long getDiff () throws PssInternalException
	{
		// Thin mode never reads the file; it returns the offset last chosen by findBestOffset.
		if (isThin())
			return m_thinOffset;
		
		return I3TimeXml.getOffsetFromFile();
	}
	

	/**
	 * Writes an XML document with the current time and the given offset to CACHE_FILE, resolved
	 * under the communication root folder.
	 */
	public void updateLocalOffsetFile (long value) throws PssInternalException
	{
		String content = "<clock><create-time>" + System.currentTimeMillis () + "</create-time><";
		content += ELEMENT_OFFSET + ">" + value + "</";
		content += ELEMENT_OFFSET + "></clock>";

		String fileName = CommunicationRootFolder.getFullPath (CACHE_FILE);
		new EnhancedFile (fileName).createWithData(content);
	}
	
	public static void clearCache () throws PssInternalException
	{
		// Forces a reload on the next read; the thin offset history is kept.
		m_nextTime = 0;
		m_thin = null;
	}
	
	public static void updateThinOffestCache (long newOffset) throws PssInternalException
	{
		// Works on a copy; findBestOffset then replaces m_thinOffsets with the updated list.
		ArrayList<Long> offsets = new ArrayList<Long>();
		offsets.addAll(getOffsets(newOffset));
		
		findBestOffset (offsets, newOffset);
		
		return;
	}

	private static void findBestOffset (ArrayList<Long> offsets, long newOffset)
	{
		// Drops the oldest entry and appends the new one, then keeps the smallest absolute value,
		// with ties going to later entries. Example: history [5,-3,8] with new 2 becomes [-3,8,2],
		// and the chosen offset is 2.
		long currentOffset = offsets.remove(0);
		offsets.add(newOffset);
		for (int x = 0; x < offsets.size();x++)
		{
			if (Math.abs(currentOffset) >= Math.abs(offsets.get(x)))
				currentOffset = offsets.get(x);
		}
		
		m_thinOffsets = offsets;
		m_thinOffset = currentOffset;
	}
	
	private static Collection<Long> getOffsets (long newOffset)
	{
		
		if (m_thinOffsets == null)
		{
			// The first offset is stored three times so the history has three entries from the
			// start.
			m_thinOffsets = new ArrayList<Long>();
			m_thinOffsets.add(newOffset);
			m_thinOffsets.add(newOffset);
			m_thinOffsets.add(newOffset);
		}
		
		return m_thinOffsets;
	}

}
