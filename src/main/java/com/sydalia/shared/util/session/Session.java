/*
 * Holds one session's id, absolute expiry time and a map of named objects, and can save itself by
 * Java serialization to a file named after its id. Every constructor registers the new session
 * with SessionManager, which later finds it by id or, failing that, reloads it through
 * loadFromFile. destroy deletes the file and unregisters the session. Deserialized copies skip the
 * constructor, so they are never registered automatically.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.SafeSerializedHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;

public class Session implements Serializable
{
	private static final long serialVersionUID = 3154396989803867564L;
	private String m_id;
	private long m_expireTime;
	private SafeSerializedHashMap<String,Object> m_objects = new SafeSerializedHashMap<String,Object>();
	
	public Session(long ttlMillis)
	{
		this(ttlMillis,null);
	}
	public Session(long ttlMillis, String forcedSessionId)
	{
		if(forcedSessionId==null)
		{
			m_id = generateId();
		}
		else
		{
			m_id = forcedSessionId;
		}
		
		// set the expire time
		m_expireTime = System.currentTimeMillis() + ttlMillis;
		
		// register the session
		SessionManager.register(this);
	}
	
	public long getExpireTime()
	{
		return m_expireTime;
	}
	
	public boolean isExpired()
	{
		// The comparison is strictly earlier, so at exactly 6000 the session is still live and at
		// 6001 it is expired.
		if(getExpireTime() < System.currentTimeMillis())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the live map, so changes made through it go into the session and into its next saved
	 * file.
	 */
	public HashMap<String,Object> getObjects()
	{
		return m_objects;
	}
	
	public void setSessionObject(String name, Object object) throws PssInternalException
	{
		m_objects.put(name,object);
	}
	
	public void setSessionObjectByClass(Object o) throws PssInternalException
	{
		// Keys by the runtime class name, so getSessionObject with a superclass or interface will
		// not find the object.
		setSessionObject(o.getClass().getName(),o);
	}
	
	public Object getSessionObject(String name, boolean mandatory) throws PssInternalException
	{
		Object result = m_objects.get(name);
		// A key mapped to null also counts as missing.
		if(mandatory && result==null)
		{
			InfraException e = new InfraException(null,"object("+name+") not found in session("+m_id+"). this might be caused since i3 FocalPoint was restarted.");
			e.setErrorNumber(17401);
			throw e;
		}
		return result;
	}
	
	public Object getSessionObject(Class<?> objectClass, boolean mandatory) throws PssInternalException
	{
		return getSessionObject(objectClass.getName(),mandatory);
	}
	
	public Object removeSessionObject(String name) throws PssInternalException
	{
		return m_objects.remove(name);
	}
	
	public String generateId()
	{
		// generate a random id
		String id = new Long(System.currentTimeMillis()).toString();
		long rnd = new SecureRandom().nextLong();
		// The random part may be negative, giving ids such as 12345_-678.
		id = id + "_" + new Long(rnd).toString();
		return id;
	}
	
	public String getId()
	{
		return m_id;
	}
	
	public void destroy() throws PssInternalException
	{
		// delete the persisted file, if any
		(new File(getFileName(getId()))).delete();
		
		// remove from session manager
		SessionManager.destroy(this);
	}
	
	public static String getFileName(String id)
	{
		return "./products/i3fp/tmp/session_"+id+".txt";
	}
	
	public void saveToFile() throws PssInternalException
	{
		try
		{
			FileOutputStream file = new FileOutputStream(getFileName(m_id));
			try
			{
				ObjectOutputStream stream = new ObjectOutputStream(file);
				stream.writeObject(this);
				stream.close();
			}
			finally
			{
				file.close();
			}
		}
		catch(Exception e)
		{
			(new File(getFileName(m_id))).delete();
			throw new InfraException(e,"failed to serialize session");
		}
	}
	
	private static boolean isInSessionFolder(String id)
	{
		try
		{
			File file = new File(getFileName(id)).getCanonicalFile();
			File folder = new File(getFileName("")).getParentFile().getCanonicalFile();
			// Rejects ids that lead outside the session folder. Id "../x" resolves into a folder
			// named session_.. below it, so the parents differ and loadFromFile returns null.
			return folder.equals(file.getParentFile());
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public static Session loadFromFile(String id) throws PssInternalException
	{
		if(!isInSessionFolder(id) || !(new File(getFileName(id)).exists()))
		{
			return null;
		}
		
		try
		{
			FileInputStream file = new FileInputStream(getFileName(id));
			try
			{
				ObjectInputStream stream = new ObjectInputStream(file);
				// Any failure here, including a class mismatch, is logged and rethrown. Only a
				// missing or out-of-folder file yields null.
				Session session = (Session)stream.readObject();
				stream.close();
				
				return session;
			}
			finally
			{
				file.close();
			}
		}
		catch(Exception e)
		{
			SessionLogger.getLogger().fine("failed loading from file "+id,e);
			throw new InfraException(e,"failed to load serialized session");
		}
	}
	
	public void print(PrintStream out)
	{
		out.println("===> session data <===");
		out.println("ID:"+m_id);
		out.println("Expires:"+m_expireTime);
		for(String key : m_objects.keySet())
		{
			Object value = m_objects.get(key);
			out.println(key+":"+value);
		}
	}
}
