/*
 * Defines the per-instance collector installation type for web dynamic instrumentation. All four
 * registry hooks, for the server and per instance, are empty, so this type writes no registry
 * entries itself. Any server is valid unless its OS type is S390. The installer list runs instance
 * docking, general web setup and cluster-instance update, then WebAgentControl. Files come from
 * the shared web agents package specifier.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeS390;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebAgents;
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.installers.InstallerWebUpdateClusterInstances;
import com.sydalia.web.setup.components.installers.WebAgentControl;

public class ComponentInstallationTypeWebDynamicInstrumentation extends ComponentInstallationTypeCollector {

	public ComponentInstallationTypeWebDynamicInstrumentation()
	{
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION);
	}
	
	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
	}
	
	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
	}
	
	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
	}
	
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		
		// Only the S390 OS type is excluded; every other OS type passes.
		if (dbServer.getOsType() instanceof OsTypeS390) {
			return false;
		}

		return true;
	}
	
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// The order of addition is the order of the list: docking, general setup, cluster update,
		// agent control.
		Installers installers = new Installers();
		
		////////////////////////////////
		//docking
		installers.addInstaller(new InstallerInstanceWeb(process));

		//general
		
		installers.addInstaller(new InstallerWebGeneral(process));
		// Updates the cluster instances after the general web installer has been added.
		installers.addInstaller(new InstallerWebUpdateClusterInstances(process));
		
		// Agent control is added last, after the three web installers; the filter type builds the
		// same list.
		installers.addInstaller(new WebAgentControl(process, installation, true));

		return installers;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// The web filter and web instrumentation types return the same package specifier type.
		return new PackagesSpecifierWebAgents();
	}
}
