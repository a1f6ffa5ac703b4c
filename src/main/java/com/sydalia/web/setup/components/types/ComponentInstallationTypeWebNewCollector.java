/*
 * Defines the per-instance collector installation type for the new web collector. Its registry
 * hooks are empty and isServerValid rejects every server. getFilesHandler returns null. Its
 * installer list is the three shared web installers followed by the new-collector installer, which
 * is the only one here that receives the installation.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.installers.InstallerWebNewCollector;
import com.sydalia.web.setup.components.installers.InstallerWebUpdateClusterInstances;

public class ComponentInstallationTypeWebNewCollector extends ComponentInstallationTypeCollector {

	public ComponentInstallationTypeWebNewCollector()
	{
		// INSTALLATION_NEW_COLLECTOR is the code that separates this type from the other web
		// collector types.
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR);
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
	
	/**
	 * Unlike the other collector types, which reject only S390 servers, this method returns false
	 * without inspecting dbServer.
	 */
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		//no server is valid for this installation type
		return false;
	}
	
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// The list mirrors the instrumentation type's list and adds one more installer at the end.
		Installers installers = new Installers();
		
		////////////////////////////////
		//docking
		installers.addInstaller(new InstallerInstanceWeb(process));

		//general
		installers.addInstaller(new InstallerWebGeneral(process));
		installers.addInstaller(new InstallerWebUpdateClusterInstances(process));
		// The new-collector installer is added last and is given the installation as well as the
		// process.
		installers.addInstaller(new InstallerWebNewCollector(process, installation));

		return installers;
	}
	
	/**
	 * Callers of this method receive null rather than a package specifier.
	 */
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		//no packages
		return null;
	}
}
