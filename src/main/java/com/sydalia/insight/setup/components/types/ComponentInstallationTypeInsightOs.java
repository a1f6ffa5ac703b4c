/*
 * Sets up the Insight OS component. It applies OS technology defaults when added to a server,
 * rejects S390 servers, names the Insight agent package set, and returns an instance installer
 * followed by the OS installer. No registry data is written or removed per instance, and nothing
 * is removed at server level.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInsightOs;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceOs;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeInsightOs extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeInsightOs()
	{
		super(RegisteredProductInsight.PRODUCT_CODE,RegisteredProductInsight.INSTALLATION_OS);
	}
	
	@Override
	public void registryAdd(SetupProcess i_process, DbServer i_dbServer) throws PssInternalException
	{
		// Only the OS technology defaults are applied; the process argument is not used.
		new InsightRegistryDefaults(i_dbServer).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_OS);
	}

	@Override
	public void registryRemove(SetupProcess i_process, DbServer i_dbServer) throws PssInternalException
	{
	}

	/**
	 * Adding an instance writes no per-instance registry entries for this component.
	 */
	@Override
	public void registryAddPerInstance(SetupProcess i_process,DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException
	{
	}
	
	@Override
	public void registryRemovePerInstance(SetupProcess i_process, DbServer i_dbServer, DbInstance i_dbInstance)
			throws PssInternalException
	{
	}

	@Override
	public boolean isServerValid(DbServer i_dbServer) throws PssInternalException
	{
		// S390 servers cannot host this component; every other OS type is accepted.
		if (i_dbServer.getOsType().equals(new OsTypeS390()))
			return false;
		
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess,	ComponentInstallation i_componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();

		// instance id setup
		installers.addInstaller(new InstallerInstanceOs(i_setupProcess));
		
		// installer
		installers.addInstaller(new InstallerInsightOs(i_setupProcess,i_componentInstallation));

		return installers;
	}

}
