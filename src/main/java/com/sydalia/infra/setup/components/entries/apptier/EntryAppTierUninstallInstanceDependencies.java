/*
 * During uninstall with no instance admin mode, refuses to remove an instance while another
 * instance depends on it, unless each dependent's technology is marked auto-added. The first
 * dependent that is not auto-added ends the check with error 17644, naming both the uninstalled
 * and the dependent instance by technology, name and server.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierUninstallInstanceDependencies extends CollectionEntryNoResponse
{
	public EntryAppTierUninstallInstanceDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		SetupProcessAppTier process = (SetupProcessAppTier)setupProcess;
		addScope(process.getInstanceServerNameParameterName());
	}
	
	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException
	{
		if (mode != null && mode instanceof SetupModeUninstall)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		InstanceAdminMode adminMode = InstanceAdminMode.produce(getParameters());
		// Any admin mode other than NONE skips the check, so dependencies are only enforced for a
		// plain uninstall.
		if (!adminMode.equals(InstanceAdminMode.NONE))
		{
			return;
		}
		
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		// Repeats the runInMode test against the process's own mode, so execute does nothing if
		// reached outside uninstall.
		if (!(process.getMode() instanceof SetupModeUninstall))
		{
			return;
		}
		
		DbInstance dbInstance = process.getDbInstance();
		
		// block the uninstall if any dependent instance was not added automatically
		for (DbInstanceDependency dbInstanceDependency : dbInstance.getDependentMinorInstances())
		{
			DbInstance depend = dbInstanceDependency.getMinorInstance();
			// Example: if the instance has dependents B of an auto-added technology and C of
			// another, B is skipped and the error names C.
			if (depend.getTechnology().getTechnologyCode().isAutoAdded())
			{
				continue;
			}
			
			InfraException t = new InfraException(null, "uninstall blocked due to dependencies");
			t.setErrorNumber(17644); 
			t.setParameter("uninstalled-instance-technology", dbInstance.getTechnology().getCode());
			t.setParameter("uninstalled-instance-name", dbInstance.getName());
			t.setParameter("uninstalled-instance-server", dbInstance.getServer().getName());
			t.setParameter("depend-instance-technology", depend.getTechnology().getCode());
			t.setParameter("depend-instance-name", depend.getName());
			t.setParameter("depend-instance-server", depend.getServer().getName());
			throw t;
		}
	}
}
