/*
 * Keeps sessions in one static Hashtable keyed by id. Session constructors add to it and
 * Session.destroy removes from it. getSession looks there before falling back to the session file
 * on disk.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Hashtable;

public class SessionManager 
{
	/**
	 * 1000*60*60*24 = 86,400,000 ms, small enough to compute in int arithmetic without overflow.
	 */
	public static final long SESSION_TTL_DEFAULT = 1000*60*60*24; 	// one day
	private static Hashtable<String,Session> m_sessions = new Hashtable<String,Session>();
	
	public static void register(Session session)
	{
		// A second session with the same id replaces the first.
		m_sessions.put(session.getId(), session);
		SessionLogger.getLogger().fine("session added "+session.getId());
	}
	
	public static Session getSession(String id) throws PssInternalException
	{
		return getSession(id,true);
	}
	
	public static Session getSession(String id, boolean mandatory) throws PssInternalException
	{
		Session s = m_sessions.get(id);
		if(s==null)
		{
			// try file
			SessionLogger.getLogger().finest("trying to load session from file "+id);
			// A session found on disk is returned without being put in the table, so each such
			// lookup reads the file again.
			s = Session.loadFromFile(id);
			if(s==null)
			{
				if(mandatory)
				{
					throw new InfraException(null,"session ("+id+") does not exist");
				}
				else
				{
					return null;
				}
			}
		}
		
		SessionLogger.getLogger().finest("session returned "+id);
		return s;
	}
	
	public static void destroy(Session session) throws InfraException
	{
		if(session==null)
			throw new InfraException(null,"wrong usage");
		
		m_sessions.remove(session.getId());
	}
	
	public static void list(PrintStream output) throws PssInternalException
	{
		output.println("seesions start");
		// Copies the values to an array first, so sessions registered or destroyed while printing
		// do not disturb the loop.
		for(Session s : m_sessions.values().toArray(new Session[0]))
		{
			try
			{
				s.print(output);
			}
			catch(Exception e)
			{
				PssInternalException.printMessageStackTrace(e);
			}
			output.println();
		}
		output.println("seesions end");
	}
}
