/*
 * Holds the i3fp server's time zone in static fields shared by all instances, loaded by the first
 * constructor call. Loading first asks i3fp for a serialized TimeZone and, on success, saves it to
 * a local cache file; if that fails, the cache file is read instead. When neither works, a warning
 * is logged and the local default zone is used. Offsets are given in hours from GMT, plus one hour
 * while daylight time is in effect.
 */
package com.sydalia.shared.CommonTime;

import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is responsible on presenting the TimeZone of i3fp 
 * it is saved as serialized object
 */
public class I3TimeZone
{
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	private static final String CACHE_FILE = "infra/clock/timezone.txt";
	private static final float HOUR = 1000f * 60f * 60f;
	private static boolean m_loaded = false; // if already loaded  
	private static TimeZone m_tz;
	private static float m_offset;
	
	/**
	 * Loading time zone from i3fp or cache
	 */
	public I3TimeZone()
	{
		// Later constructions reuse the static state and skip loading.
		if(m_loaded)
		{
			return;
		}

		try
		{
			loadTZ();
			findOffset();		
		}

		catch(PssInternalException e)
		{
			String errmsg = "cannot load timezone";
			CommonTimeLogger.logWarning(1001000, errmsg, e, new Object[] {errmsg});
			// Falls back to the JVM's default zone; findOffset is not reached on this path.
			m_tz = Calendar.getInstance().getTimeZone();
		}
		m_loaded = true;
	}
	
	private synchronized void loadTZ() throws PssInternalException
	{
		// try to get tz from i3fp
		if(loadFromI3FP())
		{
			return;
		}
		
		// try to get tz data from cache
		if (loadFromCache())
		{
			return;
		}

		throw new InfraException(null, "cannot get timezone from i3fp or from cache");
	}
	
	private boolean loadFromCache() throws PssInternalException
	{
		try
		{
			// Only IOException is turned into false; an InfraException from reading the object
			// still propagates.
			FileInputStream fin = new FileInputStream(I3TimeZone.CACHE_FILE);
			try
			{
				getTZFromStream(fin);
			}
			finally
			{
				fin.close();
			}
			return true;
		}
		catch(IOException e)
		{
			return false;
		}		
	}

	private void saveToCache() throws PssInternalException
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(I3TimeZone.CACHE_FILE);
			ObjectOutputStream oout = new ObjectOutputStream(fout);
			oout.writeObject(m_tz);
			oout.close();
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error saving timezone data to cache");
		}
	}
	
	private boolean loadFromI3FP() throws PssInternalException
	{
		try
		{
		   	Element main = new Element("get-tz");
			Document docOut = new Document(main);
			ClientData data = new ClientData(docOut);
			ClientRequestor req = new ClientRequestor("in-get-tz");
			data = req.sendAndReceive(data);
			InputStream in = data.getReturnedInputStream();
			getTZFromStream(in);
			
			saveToCache();
			return true;
		}
		catch(PssInternalException e)
		{
			// On a PssInternalException this returns false, and loadTZ then tries the cache.
			return false;
		}
	}
	
	private void getTZFromStream(InputStream in) throws PssInternalException
	{
		try
		{
			ObjectInputStream oin = new ObjectInputStream(in)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					Class<?> cls = super.resolveClass(desc);
					// Only TimeZone types and arrays of primitives may be deserialized; any other
					// class in the stream is refused with InvalidClassException, which becomes an
					// InfraException below.
					if (TimeZone.class.isAssignableFrom(cls)
							|| (cls.isArray() && cls.getComponentType().isPrimitive()))
					{
						return cls;
					}
					throw new InvalidClassException(desc.getName(), "unexpected class in timezone data");
				}
			};
			m_tz = (TimeZone)oin.readObject();
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error loading timezone from stream");
		}
	}

	
	private void findOffset()
	{
		m_offset = m_tz.getRawOffset();
		// Converts the raw offset from milliseconds to hours: for example, 19800000 ms gives 5.5,
		// or 6.5 while daylight time is active.
		m_offset /= 3600000f;
		if(m_tz.inDaylightTime(new Date()))
		{
			// Adds exactly one hour, judged against the current date at load time.
			m_offset++;
		}
	}
	
	/*
	 * time zone offset in hours relative to GMT
	 */
	public float getOffset()
	{
		return m_offset;
	}
	
	public float getOffset(Date date)
	{
		float ret = m_tz.getRawOffset();
		// Same computation as findOffset, but daylight time is judged at the given date rather
		// than at load.
		ret /= HOUR;
		if (m_tz.inDaylightTime(date))
		{
			ret += 1.0f;
		}
		return ret;
	}
	
	public TimeZone getTimeZone()
	{
		return m_tz;
	}
}
