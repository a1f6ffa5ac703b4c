/*
 * Defines the installation type registered as INSTALLATION_BA under the infrastructure product
 * code, and decides whether such a component is added, removed or kept. Database registration is
 * skipped when the focal type is already installed on the server, and database removal happens
 * only when InstallerServer reports that an uninstall is required. The registry hooks do nothing,
 * every server is accepted, and files come from PackagesSpecifierBa. The static fixMode pass runs
 * during a non-server uninstall and sets each BA component to UNINSTALL only when nothing else on
 * its server will remain; otherwise it sets EDIT.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.instance.InstanceAdminMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.components.installers.general.InstallerCloseServicesManager;
import com.sydalia.infra.setup.components.installers.server.InstallerServer;
import com.sydalia.infra.setup.components.installers.server.InstallerServerActionItems;
import com.sydalia.infra.setup.components.installers.server.InstallerServerAuthentication;
import com.sydalia.infra.setup.components.installers.server.InstallerServerOsScript;
import com.sydalia.infra.setup.components.installers.server.InstallerServerRelayAndJava;
import com.sydalia.infra.setup.components.installers.server.InstallerServerResetProxyBelonging;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

public class ComponentInstallationTypeBa extends ComponentInstallationType
{
	public ComponentInstallationTypeBa()
	{
		super(RegisteredProductInfrastructure.PRODUCT_CODE,
				RegisteredProductInfrastructure.INSTALLATION_BA);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
	}

	@Override
	protected boolean dbAdd(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
		// A server that already has the focal type installed gets no new record and false is
		// returned; otherwise the base class does the insert and supplies the result.
		if(RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(dbServer, false))
			return false;

		return super.dbAdd(setupProcess, dbServer);
	}

	@Override
	protected void dbRemove(SetupProcess process, DbServer dbServer)
			throws PssInternalException
	{
		// When InstallerServer says no uninstall is needed for this server, the method returns
		// without removing the database record.
		if(!InstallerServer.isUninstallRequired(process, dbServer))
			return;

		super.dbRemove(process, dbServer);
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// No server is rejected for this type.
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierBa();
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Seven installers are registered in this fixed sequence for each BA component
		// installation.
		Installers r = new Installers();
		r.addInstaller(new InstallerServer(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerOsScript(setupProcess, componentInstallation));
		r.addInstaller(new InstallerCloseServicesManager(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerActionItems(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerRelayAndJava(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerResetProxyBelonging(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerAuthentication(setupProcess, componentInstallation));
		return r;
	}

	/**
	 * Only uninstall-mode processes that are not SetupProcessServer are affected; each BA entry in
	 * the list has its mode replaced by getBaMode for its own server, and other component types
	 * are left as they are.
	 */
	public static void fixMode(ComponentsInstallations installations, SetupProcess setupProcess)
			throws PssInternalException
	{
		if(setupProcess instanceof SetupProcessServer)
			return;

		if(!(setupProcess.getMode() instanceof SetupModeUninstall))
			return;

		for(ComponentInstallation installation : installations.getList())
		{
			if(!(installation.getComponentInstallationType() instanceof ComponentInstallationTypeBa))
				continue;

			installation.setMode(getBaMode(setupProcess, installations, installation.getServer()));
		}
	}

	/**
	 * Returns EDIT unless the process is a SetupProcessFramework or the registry setting
	 * auto-remove-ba is true. Otherwise it lists the server's installations and drops those being
	 * uninstalled. For example, if a server holds installations 1 and 2 and both are marked for
	 * uninstall, the list is empty and UNINSTALL results; if only 1 is marked, 2 remains and EDIT
	 * results.
	 */
	private static SetupMode getBaMode(SetupProcess setupProcess,
			ComponentsInstallations installations, DbServer dbServer) throws PssInternalException
	{
		if(!(setupProcess instanceof SetupProcessFramework)
				&& !SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-ba"))
			return FactorySetupMode.EDIT;

		// A separate list is filled so that entries can be pruned without changing what the server
		// returned.
		LinkedList<DbInstallation> iis = new LinkedList<DbInstallation>();

		for(DbInstallation checkInstallation : dbServer.getInstallations(false))
			iis.add(checkInstallation);

		for(ComponentInstallation componentInstallation : installations.getList())
			removeDbInstallation(iis, componentInstallation);

		// An empty remainder is not enough on its own: when the instance admin mode is a name
		// change, the BA stays in EDIT.
		if(iis.size() <= 0 && !InstanceAdminMode.produce(setupProcess.getParameters()).isChangeName())
			return FactorySetupMode.UNINSTALL;

		return FactorySetupMode.EDIT;
	}

	/**
	 * remove the installation on the server from the list if user has marked it for uninstall.
	 */
	private static void removeDbInstallation(LinkedList<DbInstallation> iis,
			ComponentInstallation componentInstallation) throws PssInternalException
	{
		// An installation stays in the list when it has no database record, when the component is
		// not in uninstall mode, or when it is a per-instance component whose installation still
		// has more than one instance.
		DbInstallation actualInstallation = componentInstallation.getDbInstallation(true, false);

		if(actualInstallation == null)
			return;

		if(!(componentInstallation.getMode() instanceof SetupModeUninstall))
			return;

		if(componentInstallation instanceof ComponentInstallationPerInstance)
			if(actualInstallation.getInstallationInstances(true).size() > 1)
				return;

		Iterator<DbInstallation> iterator = iis.iterator();
		while(iterator.hasNext())
		{
			DbInstallation checkInstallation = iterator.next();
			// Every entry whose id matches is removed, so duplicates of the same installation are
			// all dropped.
			if(checkInstallation.getId() != actualInstallation.getId())
				continue;

			iterator.remove();
		}
	}
}
