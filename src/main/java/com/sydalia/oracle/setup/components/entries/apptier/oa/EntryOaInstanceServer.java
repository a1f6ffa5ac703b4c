/*
 * Collection entry that asks for the machine hosting the OA instance server, built on the
 * server-list entry for the OA product type. Its answers depend on install-insight and
 * install-network, which are declared as scopes alongside the proxy id. When install-insight is
 * false, validation accepts any server and defaults are left alone. When it is true, a server must
 * pass the inherited check and then either be a UNIX host (network install) or already hold a J2EE
 * instance (no network install). handleDefaults reuses isValid to drop a preloaded server name
 * that no longer qualifies.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * EntryOaInstanceServer.
 */
public class EntryOaInstanceServer extends EntryGetServers
{
	/**
	 * Constructor.
	 * @param process		Setup Process.
	 * @throws PssInternalException 
	 */
	public EntryOaInstanceServer(
			SetupProcess process)
	throws PssInternalException
	{
		super(process, RegisteredProductInsight.TYPE_OA);
		addScope("detected-proxy-id");
		addScope("install-insight");
		addScope("install-network");
	}
	
	@Override
	protected String getRequiredField()
	throws PssInternalException
	{
		return "instance-server-machine-name";
	}
	
	@Override
	protected boolean getOnlyWithBa()
	throws PssInternalException
	{
		// Returns true exactly when install-insight is true.
		return isAddOnSelected();
	}
	
	/**
	 * Check if add-on is selected.
	 * @return	true if add-on selected, false otherwise.
	 * @throws PssInternalException
	 */
	private boolean isAddOnSelected()
	throws PssInternalException
	{
		return getParameters().getParameterValueAsBoolean("install-insight", true);
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList#isValid(com.sydalia.infra.db.DbServer)
	 */
	@Override
	protected boolean isValid(DbServer dbServer)
	throws PssInternalException
	{
		// With the add-on off every server is accepted, before the inherited check is even run.
		if (!isAddOnSelected())
		{
			return true;
		}
		if (!super.isValid(dbServer))
		{
			return false;
		}
		
		boolean installNetwork = getParameters().getParameterValueAsBoolean("install-network", true);
		
		// Example: install-network true and a UNIX server gives true, while install-network false
		// and a server with no J2EE instance falls through to false.
		if (installNetwork)
		{
			if (FactoryOsFlavor.UNIX.equals(dbServer.getOsFlavor()))
			{
				return true;
			}
		}
		else
		{
			if (containsJ2eeInstance(dbServer))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if the given server contains j2ee instance or not.
	 * @param dbServer dbServer.
	 * @return  true if the server contains j2ee instance, false otherwise.
	 * @throws PssInternalException
	 */
	private boolean containsJ2eeInstance(
			DbServer dbServer)
	throws PssInternalException
	{
		// Scans the server's instances, loaded with argument false, and stops at the first whose
		// technology code matches the J2EE code; a server with no instances yields false.
		for (DbInstance instance : dbServer.getInstances(false))
		{
			if (RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(instance.getTechnology().getCode()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @see com.sydalia.infra.setup.core.collection.entries.CollectionEntry#handleDefaults()
	 */
	@Override
	protected void handleDefaults()
	throws PssInternalException
	{
		boolean installInsight = getParameters().getParameterValueAsBoolean("install-insight", true);
		if (!installInsight)
		{
			return;
		}
		// A null default means no server name was preloaded, so there is nothing to check or
		// remove.
		String serverName = getDefaults().getParameterValue(getRequiredField());
		if (serverName==null)
		{
			return;
		}
		
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, false);
		if (dbServer!=null)
		{
			if (isValid(dbServer))
			{
				return;
			}
		}
		
		// Reached when the named server cannot be loaded or fails isValid; the value is cleared
		// from both defaults and parameters.
		removeDefaultsAndParameter(getRequiredField());
	}
}
