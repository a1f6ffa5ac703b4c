/*
 * Defines the SQL Server Siebel collector installation type. Only registryAdd writes anything. It
 * fills a per-instance directory under the fixed Siebel product path with defaults from sqsbl.xml,
 * records the server name as svrmgr-server, and syncs that directory to the proxy. The
 * per-instance and remove hooks do nothing. Only Windows servers are accepted, and two installers
 * are returned.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerSiebelCollector;

public class ComponentInstallationTypeSqlServerSiebel extends ComponentInstallationTypeCollector {
		public static final String PRODUCT_REGISTRY_PATH = "/registry/products/indepth-sql-server/siebel";

		public ComponentInstallationTypeSqlServerSiebel() {
			super(new ProductCodeSqlServer(), new InstallationCodeSqlServerSiebel());
		}
		
		@Override
		public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance)  throws PssInternalException {
		}
		
		@Override
		public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
		}

		@Override
		public PackagesSpecifier getFilesHandler() throws PssInternalException {
			return new PackagesSpecifierSqlServerSiebel();
		}
		
		@Override
		public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
			Installers installers = new Installers();

			// The instance installer is added before the Siebel collector installer.
			installers.addInstaller(new InstallerInstanceSqlServerSiebel(process));
			installers.addInstaller(new InstallerSqlServerSiebelCollector(process, installation));
			
			return installers;
		}
		

		@Override
		public boolean isServerValid(DbServer server) throws PssInternalException {
			// Any OS type not equal to OsTypeWindows rejects the server.
			if (!server.getOsType().equals(new OsTypeWindows())) {
				return false;
			}
			
			return true;
		}
		
		@Override
		public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
			// The instance name from the setup parameters selects the directory. For example,
			// "inst1" gives "/registry/products/indepth-sql-server/siebel/inst1".
			String instanceName = process.getParameters().getParameterValue("instance-name", true);
			
			RegistryWrapper.createDir(PRODUCT_REGISTRY_PATH + "/" + instanceName, process);
			
			(new RegistryDefaultFile("sql-server/sqsbl.xml")).setToRegistry(PRODUCT_REGISTRY_PATH + "/" + instanceName, process.getProxy());
	        // The server name is set after the defaults are written, so it is the value left under
	        // svrmgr-server.
	        RegistryWrapper.setValue(PRODUCT_REGISTRY_PATH + "/" + instanceName + "/svrmgr-server", server.getName() ,process);
			// Syncing happens last so the proxy receives both the defaults and svrmgr-server.
			QuickRegistryFileSync.syncFileToProxyByPath(PRODUCT_REGISTRY_PATH + "/" + instanceName, process.getProxy().getId(), false);
		}

		@Override
		public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
		}
}
