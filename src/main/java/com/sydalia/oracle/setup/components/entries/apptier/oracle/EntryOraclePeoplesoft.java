/*
 * Detector entry for the Peoplesoft addon, whose choice is kept in install-psoft-extension. The
 * base detector's enabled check is narrowed further: the entry stays enabled only if the named
 * Oracle instance, when it can already be found on the collector server, allows a Peoplesoft
 * inter-point. EntryOraclePeoplesoftValidate repeats the same lookup and verifies the rule instead
 * of returning a flag.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Peoplesoft addon enable/disable entry.
 */
public class EntryOraclePeoplesoft extends CollectionEntryDetectAddon
{
	//=========================================================================
	//=============================== ENTRY METHODS ===========================
	//=========================================================================
	
	public EntryOraclePeoplesoft(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
	}

	@Override
    protected ComponentInstallationType getAddonType() 
	{
		return RegisteredProductOracle.TYPE_PEOPLESOFT;
	}
	
	@Override
    protected String getAddonParameter()
	{
		return "install-psoft-extension";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// Both conditions must hold, and the base result is checked first, so the database lookup
		// is skipped when it is already false.
		if(!super.isEnabled())
		{
			return false;
		}
		
		if(!isAllowedInterpoint())
		{
			return false;
		}
		
		return true;
	}

	//=========================================================================
	//=============================== INTERNAL METHODS ========================
	//=========================================================================	
	
	private boolean isAllowedInterpoint() throws PssInternalException
	{
		String instanceName = getParameters().getParameterValue("instance-name", true);
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
		// The instance is found by server, Oracle technology and name, and a null result is
		// handled below.
		DbInstance inst = DbInstance.loadByServerTechnologyAndName(dbServer,
		                                                           RegisteredProductOracle.TECHNOLOGY_ORACLE,
		                                                           instanceName, false, false);
		// No instance found yet, for example before one is chosen, so the addon is not blocked.
		if(inst == null)
		{
			// Instance not yet selected.
			return true;
		}
		
		// Otherwise the instance's own inter-point rule for the Peoplesoft technology decides.
		return InterPointInstance.isInterpointAllowed(inst, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
	}
}
