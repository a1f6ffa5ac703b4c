/*
 * Manages the DB2 symmetric collector: one registry parameter, "symmetric-api-path", whose key
 * sits under the collector server's storage/symmetrix node, also built with a key under the
 * product registry path. registryAdd creates the product and server registry directories, writes
 * default storage settings from "db2/ud-col-storage.xml", copies the parameter in install mode and
 * syncs its key to the process's proxy. registryLoad copies it with installMode false. On database
 * removal, storage usage is reported first and the base removal runs only when no symmetric
 * mapping installation is left. Any process passed to the copy paths must be a
 * SetupProcessAppTierWithCollector.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeDb2SymmetricCollector extends ComponentInstallationType {

	/**
	 * Null until copy calls initRegistryParameters.
	 */
	private	RegistryParameter	m_apiPath;


	public ComponentInstallationTypeDb2SymmetricCollector()
	{
		super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SYMMETRIC_COLLECTOR);
	}



	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) setupProcess;
		// For collector server "srv1" the key is
		// "/registry/servers/srv1/storage/symmetrix/pss_symm_db_file".
		m_apiPath = new RegistryParameter("symmetric-api-path", getRegistryPath(process), RegisteredProductDb2.getProductRegistryPath(setupProcess) + "/" + "pss_symm_db_file");
	}



	private String getRegistryPath(SetupProcessAppTierWithCollector process) throws PssInternalException
	{
		// The path follows the process's collector server name, not the DbServer given to
		// registryAdd, which registryDefaultsForStorage uses instead.
		String		serverName = process.getCollectorServerName();
		return "/registry/servers/" + serverName + "/storage/symmetrix/pss_symm_db_file";
	}



	private void copy(SetupProcess process, boolean installMode) throws PssInternalException
	{
		// Re-initialising on each copy makes the key track the current process's collector server.
		initRegistryParameters(process);
		m_apiPath.copy(process, installMode);
	}



	/**
	 * Both directories are created on the server's proxy before the default file is written under
	 * "<server path>/storage".
	 */
	private void registryDefaultsForStorage(SetupProcess process, DbServer server) throws PssInternalException
	{
		String		path = RegisteredProductDb2.getProductRegistryPath(process);
		RegistryWrapper.createDir(path, server.getProxy());
		
		path = "/registry/servers/" + server.getName();
		RegistryWrapper.createDir(path, server.getProxy());
		RegistryDefaultFile file = new RegistryDefaultFile("db2/ud-col-storage.xml");
		file.setToRegistry(path + "/storage", server.getProxy());
	}



	/**
	 * Every storage link of the instance is dropped on every removal, even when the database removal below is
	 * skipped.
	 */
	@Override
	protected void dbRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Requires a SetupProcessAppTier; any other process type throws ClassCastException.
		SetupProcessAppTier		appTier = (SetupProcessAppTier) process;
		DbInstance				dbInstance = appTier.getDbInstance();

		StorageInstances instances = new StorageInstances(dbInstance);
		instances.reportUsage();
		
		// Only remove from the database when no symmetric mapping installation remains on the server
		DbInstallation installation = DbInstallation.loadByServerAndComponentInstallationType(dbInstance.getServer(), RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, true, false);
		if (installation == null)
			super.dbRemove(process, server);
	}



	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return null;
	}



	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// Returns null rather than an empty Installers, so this type has no installer step.
		return null;
	}



	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		// Every server is accepted.
		return true;
	}



	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// The storage defaults are written before the copy; when the collector server is this
		// server, the copied key lies under the same storage node.
		registryDefaultsForStorage(process, server);
		copy(process, true);

		SetupProcessAppTierWithCollector processAppTierWithCollector = (SetupProcessAppTierWithCollector) process;
		// Only the single parameter key is synced, not the whole server storage node.
		QuickRegistryFileSync.syncFileToProxyByPath(getRegistryPath(processAppTierWithCollector), process.getProxy().getId(), false);
	}



	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Do nothing
	}



	/**
	 * Not an override; copy rebuilds the parameter, then copies it with installMode false.
	 */
	public void registryLoad(SetupProcess process) throws PssInternalException
	{
		copy(process, false);
	}



}
