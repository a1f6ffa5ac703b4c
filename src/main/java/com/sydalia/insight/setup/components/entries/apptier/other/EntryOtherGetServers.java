/*
 * Server picker for an Other instance. It fills instance-server-machine-name from the inherited
 * server list using the network type. Every server passes isValid, and handleDefaults does
 * nothing, so no default server is set.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOtherGetServers extends EntryGetServers
{
	public EntryOtherGetServers(SetupProcess process) throws PssInternalException
	{
		super(process,RegisteredProductInsight.TYPE_NETWORK);
	}
	
	@Override
	protected boolean isValid(DbServer dbServer) throws PssInternalException
	{
		// Accepting every server leaves the filtering to getOnlyWithBa.
		return true;
	}
	
	@Override
	protected boolean getOnlyWithBa() throws PssInternalException
	{
		// Example: a missing method, or "local" in any letter case, returns true; any other method
		// returns false.
		String monitorMethod = this.getParameters().getParameterValue("other-monitor-method",false);
			
		if (monitorMethod == null)
		{
			return true;
		}
		if(monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()))
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-server-machine-name";
	}
}
