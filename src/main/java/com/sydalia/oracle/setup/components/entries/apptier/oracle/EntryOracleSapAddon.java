/*
 * Detector entry for the SAP inter-point addon, whose choice is kept in install-sap-inter-point.
 * On top of the base enabled check, it stays enabled only if the Oracle instance named in
 * instance-name, once it can be found on the collector server, allows a SAP inter-point. The
 * instance is reached through an EntityInstance built from the proxy, the name, the technology and
 * the server.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSapAddon extends CollectionEntryDetectAddon
{
	public EntryOracleSapAddon(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
	}
	
	@Override
    protected ComponentInstallationType getAddonType() 
	{
		return RegisteredProductOracle.TYPE_SAP;
	}
	
	@Override
    protected String getAddonParameter()
	{
		// The SAP detail entries read this parameter to decide whether they are enabled.
		return "install-sap-inter-point";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		// The base check comes first, and the instance lookup runs only when it passes.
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
	
	// =======================================================================
	// ============================= INTERNAL METHODS ========================
	// =======================================================================
	
	private boolean isAllowedInterpoint() throws PssInternalException
	{
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		String instName = getParameters().getParameterValue("instance-name", true);
		
		// Unlike the Peoplesoft entry, the instance is resolved through EntityInstance rather than
		// by loading the server and the instance separately.
		EntityInstance entityInstance = new EntityInstance(this.getSetupProcess().getProxy(),
				                                           instName,
				                                           RegisteredProductOracle.TECHNOLOGY_ORACLE,
				                                           serverName);
		
		DbInstance dbInstance = entityInstance.getDbInstance(false, false);
		// An instance that is not found yet does not block the addon.
		if(dbInstance == null)
		{
			// Instance not yet selected.
			return true;
		}
		
		// Otherwise the instance's inter-point rule for the SAP technology decides.
		return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
