package com.sydalia.shared.CommonTime;

import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Element;

/**
 * Responsible for the server time of the node. The offset from the i3fp time is kept in a cache file.
 * The current time is the local time plus the offset read from that file.
 **/
public class I3Time
{
	private static final int MEMORY_TTL = 60000; // 1 minute
	public static final String CACHE_FILE =  "infra" + File.separator + "clock" + File.separator + "offset.xml"; //$NON-NLS-1$
	
	private static final String ELEMENT_OFFSET = "offset";
	private static volatile long m_lastLocalTime = 0;
	/**
	 * Held in server time (local time plus offset), so it is compared against localTime +
	 * m_diffFromI3FP.
	 */
	private static volatile long m_nextTime = 0; // time when to fetch new diff
	private static volatile long m_diffFromI3FP = 0; // diff from time on i3fp
	private static volatile boolean m_noLogger = false; // when true there will not be warnings

	
	/**
	 * @return The I3 Server Time Offset diff from local time in units of seconds.
	 */
	public static int getOffsetSeconds()
	{
		// Integer division truncates toward zero: -1500 ms gives -1 second.
		long dubOffset = getOffsetMilliseconds();
		dubOffset /= 1000;
		return (int)dubOffset;
	}
	
	/**
	 * @return The I3 Server Time Offset diff from local time in units of milliseconds.
	 */
	public static long getOffsetMilliseconds()
	{
		 long localTime = System.currentTimeMillis();
		
		boolean timeMovedBack = false;
		// A clock set backwards would leave m_nextTime far ahead, so the file is reread at once.
		if(m_lastLocalTime > localTime) 
		{
			timeMovedBack = true;
		}
		m_lastLocalTime = localTime;

		//time to fetch or local time moved back in time..
		if(timeMovedBack || localTime + m_diffFromI3FP >= m_nextTime) 
		{
			getDiffFromCacheFile();
		}
		
		return m_diffFromI3FP;
	}
	
	/**
	 * @return the actual time of the server
	 */
	public static long getTime()
	{
		long curTime = System.currentTimeMillis();
		return getTime(curTime);
	}
	
	/**
	 * Do not use the logger (probably will be used only by the logger)
	 * @return the actual time of the server
	 */
	public static long getTimeSafe()
	{
		// The flag is never reset here. After one call, cache-file warnings stay silent for the
		// whole process.
		m_noLogger = true;
		long curTime = System.currentTimeMillis();
		return getTime(curTime);
	}
	
	/**
	 * @param 	longTime - a long Date in milliseconds
	 * @return 	the milliseconds of the I3Time Server
	 */
	public static long getTime(long longTime)
	{
		return longTime + getOffsetMilliseconds();
	}

	private static void getDiffFromCacheFile()
	{
		try
		{
			String fileName = CommunicationRootFolder.getFullPath(CACHE_FILE); 
			Element elemMain =  new XmlBuilder(fileName).getRoot();
			String cacheDiff  = elemMain.getChildText(ELEMENT_OFFSET);
			m_diffFromI3FP = Long.parseLong(cacheDiff);
			// The next reread is aligned to the next whole minute of server time. For example,
			// iTime 125000 gives 120000 + 60000 = 180000.
			long iTime = m_diffFromI3FP + System.currentTimeMillis();
			m_nextTime = (iTime / MEMORY_TTL) * MEMORY_TTL;
			m_nextTime += MEMORY_TTL;
		}
		catch(Exception ex)
		{
			// if there is a problem, make the next time fetch sooner, so the calculation will be correct
			m_nextTime = System.currentTimeMillis() + m_diffFromI3FP + MEMORY_TTL;
			String errmsg = "cannot load diff from cache file";
				if(!m_noLogger)
					CommonTimeLogger.logWarning(1001000, errmsg, ex, new Object[] {errmsg});
		}
	}
	
	
	/**
	 * Update the offset to the cache file
	 * @param offset
	 */
	public void updateLocalOffsetFile(long offset) throws PssInternalException
	{
		// The element name must be ELEMENT_OFFSET, or getDiffFromCacheFile cannot parse the file.
		// Readers pick up the new value only at their next reread.
		String xml = "<clock><create-time>"+System.currentTimeMillis()+"</create-time><";
		xml += ELEMENT_OFFSET + ">" + offset + "</"+ELEMENT_OFFSET+"></clock>";
		
		EnhancedFile offsetFile = new EnhancedFile(CommunicationRootFolder.getFullPath(CACHE_FILE));
		offsetFile.createWithData(xml);
		

	}
	
	/**
	 * so time will be taken again, not from current cache
	 * @throws PssInternalException
	 */
	public static void clearCache() throws PssInternalException
	{
		// Zero makes the next getOffsetMilliseconds call reread the file.
		m_nextTime = 0;
	}
}
