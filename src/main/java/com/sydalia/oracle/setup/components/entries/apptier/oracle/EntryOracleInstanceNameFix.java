/*
 * Upper-cases the Oracle instance name, but only when the collector server machine is loaded as
 * running Windows. The server is looked up through the setup process proxy and the
 * collector-server-machine-name parameter, and the rewritten value is stored back into
 * instance-name.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryOracleInstanceNameFix extends CollectionEntryNoResponse
{
	
	
	
	public EntryOracleInstanceNameFix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);

		// Scoped to the proxy, server and instance parameters that execute reads or depends on.
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
	}

	@Override
	protected boolean runInMode(SetupMode setupMode) throws PssInternalException
	{
		return true;
	}

	/**
	 * Upper-cases the instance name when the collector server runs Windows.
	 */
	@Override
    protected void execute() throws PssInternalException
	{
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, true, true);
		// Compared with equals against a new OsFlavorWindows, so any other flavor leaves the name
		// as entered.
		if (!dbServer.getOsFlavor().equals(new OsFlavorWindows()))
		{
			// Windows only
			return;
		}
		
		String name = getParameters().getParameterValue("instance-name", true);
		// For example "orcl" becomes "ORCL", while "ORCL" returns here and no parameter is
		// written.
		if (name.equals(EnhancedString.upper(name)))
		{
			// Already upper
			return;
		}
		
		// Fix to upper case
		name = EnhancedString.upper(name);
		setParameterAndForceDefaults("instance-name",name);
	}
	
    @Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
    {
		return CollectionEntryPriority.VALUES_BYPASS;
    }
}
