/*
 * Records a J2EE application-server instance during setup, on top of the generic instance
 * installer. Install and edit both run the parent step first and then rebuild the instance's
 * shared-configuration link. Any existing link from this instance to a major instance of the same
 * technology is removed, and a new link is recorded only when the shared-configuration parameter
 * is on. On install, the entity also gets a cluster created through the cluster-aware app-tier
 * process, and removal deletes that cluster before the parent removes the instance.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceJ2ee extends InstallerInstance
{

	public InstallerInstanceJ2ee(SetupProcess a_setupProcess) throws PssInternalException
	{
		super(a_setupProcess);
	}

	/**
	 * This hook is overridden as a no-op, so nothing is written to the registry through it; the
	 * edit and remove hooks below are the same.
	 */
	@Override
	protected void registryAdd() throws PssInternalException
	{
		// do nothing
	}

	@Override
	protected void registryEdit() throws PssInternalException
	{
		//do nothing
	}
	
	@Override
	protected void registryRemove() throws PssInternalException
	{
		//do nothing
	}
	
	@Override
	protected void doInstall() throws PssInternalException
	{
		super.doInstall();
		
		handleSharedConfiguration();
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		super.doEdit();
		
		handleSharedConfiguration();
	}
	
	private void handleSharedConfiguration() throws PssInternalException
	{
		// The cast requires the setup process to be an app-tier process; any other kind throws
		// ClassCastException here.
		SetupProcessAppTier appTierProcess = (SetupProcessAppTier)getSetupProcess();
		DbInstance instance = appTierProcess.getDbInstance();
		
		// The old link is cleared before the flag is read, so turning the option off during an
		// edit leaves the instance with no shared-configuration link.
		removeDependency(instance);
		
		boolean isUseSharedConfiguration = getParameters().getParameterValueAsBooleanWithDefault("j2ee-use-shared-configuration", false);
		if(isUseSharedConfiguration == false)
		{
			return;
		}
		
		// The parameter holds a proxy-side id, so it is translated to the main id through the
		// proxy before the major instance is loaded.
		int idProxy = getParameters().getParameterValueAsInteger("j2ee-shared-configuration-instance-id", true);
		int mainMajorId = DbProxyTranslatedId.loadByProxyAndProxyId(appTierProcess.getProxy(), idProxy, DbInstance.class.getSimpleName(), true).getIdMain();
		DbInstance majorinstance = DbInstance.loadById(mainMajorId, true);
		
		// The configured instance becomes the major side and this instance the minor side, which
		// is the orientation removeDependency searches by.
		DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(majorinstance, instance, false);
		dbInstanceDependency.addOrUpdate();
	}

	private void removeDependency(DbInstance a_instance) throws PssInternalException
	{
		// Finds the links where this instance is the minor side and the major instance has the
		// same technology, then deletes the first one; an empty result leaves everything
		// unchanged.
		DbInstanceDependencies dbInstanceDependencies = DbInstanceDependencies.loadByMinorInstance(a_instance).filterByMajorTechnology(a_instance.getTechnology());
		if(dbInstanceDependencies.size() > 0)
		{
			dbInstanceDependencies.getFirst().delete();
		}
	}
	
	@Override
	protected EntityInstance getEntityInstance() throws PssInternalException
	{
		EntityInstance entityInstance = super.getEntityInstance();
		
		// A cluster is created only in install mode; in any other mode the parent's entity is
		// returned unchanged.
		if(getSetupProcess().getMode().equals(FactorySetupMode.INSTALL))
		{
			SetupProcessAppTierWithCluster appTierProcess = new SetupProcessAppTierWithCluster(getSetupProcess());
			DbCluster dbCluster = appTierProcess.dbAddCluster();
			entityInstance.setCluster(dbCluster);
		}
		
		return entityInstance;
	}
	
	@Override
	protected String getInstanceVendor() throws PssInternalException
	{
		return getSetupProcess().getParameters().getParameterValue("j2ee-type", true);
	}
	
	@Override
	protected void dbRemove() throws PssInternalException
	{	
		SetupProcessAppTierWithCluster appTierProcess = new SetupProcessAppTierWithCluster(getSetupProcess());
		
		// The cluster is removed before the parent's removal runs.
		appTierProcess.dbRemoveCluster();
		
		super.dbRemove();
	}
}
