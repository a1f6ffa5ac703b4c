/*
 * Wraps one server record looked up by name, off the main thread, and passes its attributes
 * through read-only getters. The two OS getters return the stored database name of the type and
 * flavor values, not the value objects.
 */
package com.sydalia.shared.util.db;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

public class Server
{
	//INSTANCE MEMBERS=========================================================

	private DbServer m_server;

	//CONSTRUCTION AND INITIALIZATION==========================================

	public Server(String name)
		throws PssInternalException
	{
		MainThread.verifyNotMainThread();
		// The second argument is the slot that Instance fills with its includeUnmonitored flag;
		// here it is fixed at false.
		m_server=DbServer.loadByNameGlobal(name,false,true);
	}

	//PUBLIC METHODS===========================================================

	public String getInstallationFolder()
		throws PssInternalException
	{
		return m_server.getInstallationFolder();
	}
	
	//----------------------------------------------------------

	public int getPort()
		throws PssInternalException
	{
		return m_server.getPort();
	}
	
	//----------------------------------------------------------

	public String getName()
		throws PssInternalException
	{
		return m_server.getName();
	}
	
	//----------------------------------------------------------

	public String getOsType()
		throws PssInternalException
	{
		// Callers get the database name as a String, so comparisons should use that text form.
		return m_server.getOsType().getDbName();
	}
	
	//----------------------------------------------------------

	public String getOsFlavor()
		throws PssInternalException
	{
		return m_server.getOsFlavor().getDbName();
	}

	//----------------------------------------------------------

	public int getBits()
		throws PssInternalException
	{
		return m_server.getBits();
	}
}
