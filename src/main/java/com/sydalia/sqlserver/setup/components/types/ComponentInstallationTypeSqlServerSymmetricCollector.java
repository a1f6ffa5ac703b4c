/*
 * Supplies the SQL Server symmetric collector component: it writes its default registry settings
 * at install time, reloads them later, and guards database removal. registryAdd and registryLoad
 * both go through copy, which rebuilds the single registry parameter from the collector server's
 * name before copying it. That parameter is the one piece of state shared between calls.
 * Installation runs an AgentControl installer and ships no package files. Database records are
 * removed only when no symmetric mapping installation remains on the instance's server.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.io.File;

public class ComponentInstallationTypeSqlServerSymmetricCollector extends ComponentInstallationType
{
	/**
	 * Rebuilt on every copy call, so it always reflects the setup process passed to the most
	 * recent registryAdd or registryLoad.
	 */
	private RegistryParameter	m_apiPath;

	public ComponentInstallationTypeSqlServerSymmetricCollector()
	{
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_COLLECTOR);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// For a server named "srv1" this gives "/registry/products/indepth-sql-server/hosts/srv1".
		// The directory is created on the server's own proxy.
		String folder = "/registry/products/indepth-sql-server/hosts/" + dbServer.getName();
		RegistryWrapper.createDir(folder, dbServer.getProxy());
		
		// The default file is loaded from the product's sql-server folder and written under the
		// SYMMETRX subfolder through the setup process's proxy.
		RegistryDefaultFile registryDefaultFile = new RegistryDefaultFile("sql-server" + File.separator + "sqsym.xml");
		registryDefaultFile.setToRegistry(folder + "/SYMMETRX", setupProcess.getProxy());
		// Passes true where registryLoad passes false for the same parameter, after the defaults
		// above are in place.
		copy(setupProcess, true);

		// Pushes the whole host folder to the setup process's proxy once all writes are done, so
		// the sync must stay last.
		QuickRegistryFileSync.syncFileToProxyByPath(folder, setupProcess.getProxy().getId(), false);
	}

	/**
	 * The cast throws ClassCastException unless the setup process is a
	 * SetupProcessAppTierWithCollector. The parameter path is built from the collector server
	 * name, not from a DbServer.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		SetupProcessAppTierWithCollector setupProcessAppTierWithCollector = (SetupProcessAppTierWithCollector) setupProcess;
		String folder = "/registry/products/indepth-sql-server/hosts/" + setupProcessAppTierWithCollector.getCollectorServerName();
		m_apiPath = new RegistryParameter("install-symmetric-db-file", folder + "/SYMMETRX/" + "emc-api-path"); 

	}

	
	/**
	 * Shared by registryAdd and registryLoad so that both read the parameter from the same freshly
	 * computed path.
	 */
	private void copy(SetupProcess setupProcess, boolean action) throws PssInternalException
	{
		initRegistryParameters(setupProcess);
		
		m_apiPath.copy(setupProcess, action);
	}

	/**
	 * Registry entries written by registryAdd are left in place on removal.
	 */
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
	}
	
	@Override
	protected void dbRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// The cast requires an app-tier setup process. Storage usage is reported before the
		// removal decision, so it is reported whether or not anything is removed.
		SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier) setupProcess;
		DbInstance dbInstance = setupProcessAppTier.getDbInstance();
		StorageInstances storageInstances = new StorageInstances(dbInstance);
		storageInstances.reportUsage();
		
		// The inherited removal runs only when the lookup finds no symmetric mapping installation
		// on the instance's server. The two boolean flags are passed as they stand.
		if (DbInstallation.loadByServerAndComponentInstallationType(dbInstance.getServer(), RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING, true, false) == null)
		{
			super.dbRemove(setupProcess, dbServer);
		}
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// Accepts every server, whatever its OS.
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// No package files are attached to this component type.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();
		// The single installer is an AgentControl built with false as its third argument.
		installers.addInstaller(new AgentControl(setupProcess, componentInstallation, false));
		return installers;
	}

	/**
	 * Re-reads the parameter through copy with false. Like registryAdd, it needs a
	 * SetupProcessAppTierWithCollector.
	 */
	public void registryLoad(SetupProcess setupProcess) throws PssInternalException
	{
		copy(setupProcess, false);
		
	}
}
