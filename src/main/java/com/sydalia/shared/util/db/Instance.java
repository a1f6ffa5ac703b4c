/*
 * Wraps one instance record and exposes its id and name. The record is found either by id or by
 * server name, technology and instance name. Both constructors check that they are not on the main
 * thread before any database access. The named lookup first resolves the server, then turns the
 * technology string into a code through the registered products, and finally loads the instance on
 * that server.
 */
package com.sydalia.shared.util.db;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;

public class Instance
{
	//INSTANCE MEMBERS=========================================================

	private DbInstance m_instance;

	//CONSTRUCTION AND INITIALIZATION==========================================

	public Instance(int instanceId)
		throws PssInternalException
	{
		// The check comes first so that no load starts before it.
		MainThread.verifyNotMainThread();
		m_instance=DbInstance.loadById(instanceId,true);
	}

	//----------------------------------------------------------

	public Instance(String technology, String serverName, String instanceName, boolean includeUnmonitored)
		throws PssInternalException
	{
		MainThread.verifyNotMainThread();
		// A null server name falls back to the local name from the site configuration, so callers
		// can omit it for this machine.
		if (serverName==null) serverName=new SiteConfigParms().getLocalName();
		DbServer dbServer=DbServer.loadByNameGlobal(serverName,includeUnmonitored,true);
		TechnologyCode technologyCode=RegisteredProducts.getInstance().produceTechnology(technology);
		m_instance=DbInstance.loadByServerTechnologyAndName(dbServer,technologyCode,instanceName,includeUnmonitored,true);
	}

	//PUBLIC METHODS===========================================================

	public int getId()
		throws PssInternalException
	{
		return m_instance.getId();
	}
	
	//----------------------------------------------------------

	public String getName()
		throws PssInternalException
	{
		return m_instance.getName();
	}
}
