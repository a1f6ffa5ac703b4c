/*
 * Defines the SQL Server collector installation type. It creates host and instance registry
 * entries, copies connection and OS credential parameters between the setup process and the
 * registry, accepts only Windows servers, and lists the installers to run. Adding an instance goes
 * through registryAddPerInstance. That method writes the host product entry from a default file,
 * then builds the instance's ports key and runs copy in add mode. registryLoad runs the same copy
 * in load mode. The parameter fields are rebuilt from the given process on every copy, so they
 * always reflect the last process passed. Every process handed in must be a
 * SetupProcessAppTierSqlServer, because copy and the per-instance path cast to it.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerCollector;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServer;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerCollector;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

public class ComponentInstallationTypeSqlServerCollector extends ComponentInstallationTypeCollector {
	//server-side  parameters
	private RegistryParameterBoolean m_remoteWithoutAuthentication;

	// DB parameters
	private RegistryParameter  m_authentication;
	private RegistryParameter  m_user;
	private RegistryParameterEncrypted  m_password;
	private RegistryParameter  m_version;

	// OS parameters
	private RegistryParameter  m_osUser;
	private RegistryParameter  m_osDomain;
	private RegistryParameterEncrypted  m_osEncryptedPassword;

	public ComponentInstallationTypeSqlServerCollector() {
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_COLLECTOR);
	}
	
	/**
	 * Binds each registry parameter to a key under the process's instance registry path. It is
	 * called at the start of copy so the fields never point at a previous process's paths.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException {
		SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer)setupProcess;
		String path = process.getInstanceRegistryPath() ;
		m_remoteWithoutAuthentication = new RegistryParameterBoolean("sqlserver-remote-without-authentication" , path + "/remote-without-authentication");
		m_authentication = new RegistryParameter("sqlserver-authentication", path + "/connection/authentication");
		m_user = new RegistryParameter("sqlserver-i3-user", path + "/connection/user");
		m_password = new RegistryParameterEncrypted("sqlserver-i3-encrypted-password", path + "/connection/password", true);
		m_version = new RegistryParameter("sqlserver-version", path + "/connection/version");

		m_osUser = new RegistryParameter("os-user", path + "/os/user");
		m_osDomain = new RegistryParameter("os-domain", path + "/os/domain");
		m_osEncryptedPassword = new RegistryParameterEncrypted("os-encrypted-password", path + "/os/password", true);
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
		// The host entry is keyed only by server name, so every instance on one server shares it.
		String key = "/registry/products/indepth-sql-server/hosts/" + server.getName();
		String file = key;

		// The directory is created first so the listener defaults from sqlis.xml can be written
		// beneath it as "<host key>/listener".
		RegistryWrapper.createDir(file, process);

		(new RegistryDefaultFile("sql-server/sqlis.xml")).setToRegistry(file + "/listener", process.getProxy());
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
	}

	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException {
		SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer)setupProcess;
		
		// Product entries are written before instance entries. addInstancesRegistry also runs copy
		// in add mode, which stores the connection and OS parameters.
		addProductsRegistry(process, server);
		addInstancesRegistry(process);
	}
	
	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
	}
	
	private void addInstancesRegistry(SetupProcessAppTierSqlServer process) throws PssInternalException {
		// Builds the ports key from the collector server name and the instance name. The name is
		// split only at its first backslash. For example, collector "col1" with instance
		// "db1\sql2" gives "/registry/instances/sql-server/col1/db1/sql2/network/ports", and a
		// plain "db1" gives ".../col1/db1/network/ports".
		String i3Key = "/registry/instances/sql-server/" + process.getCollectorServerName();

		RegistryWrapper.createDir(i3Key, process);
		
		String value = "";
		int iSlachPos = process.getInstanceName().indexOf('\\');
		if(iSlachPos != -1){
			String sServerName = process.getInstanceName().substring(0, iSlachPos);
			String sInstanceName = process.getInstanceName().substring(iSlachPos + 1);
			
			i3Key += "/" + sServerName;
			i3Key += "/" + sInstanceName;
		} else{
		i3Key += "/" + process.getInstanceName();
		}
		i3Key += "/" + "network";
		i3Key += "/" + "ports";
		
		// The ports key is written with an empty value.
		RegistryWrapper.setValue(i3Key, value, process);
		
		// Add mode with null passwords, so copy stores the parameters instead of reading them back
		// from the registry.
		copy(process, true, null);
		QuickRegistryFileSync.syncFileToProxyByPath(i3Key, process.getProxy().getId() ,   false);	
	}
	
	
	
	/**
	 * The collector defaults from sqcol.xml go under the process's product registry path plus
	 * "/collector", not under the host directory created just above. Only the host directory is
	 * synced afterwards.
	 */
	private void addProductsRegistry(SetupProcessAppTierSqlServer process, DbServer server) throws PssInternalException {
		String key = "/registry/products/indepth-sql-server/hosts/" + server.getName();
		String file = key;

		RegistryWrapper.createDir(file, process);

		(new RegistryDefaultFile("sql-server/sqcol.xml")).setToRegistry(process.getProductRegistryPath() + "/collector", process.getProxy());

		QuickRegistryFileSync.syncFileToProxyByPath(file, process.getProxy().getId(), false);
	}
		
	/**
	 * Load mode fills the setup parameters from the registry, and the passwords object is handed
	 * on to the encrypted parameters.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords passwords) throws PssInternalException {
		copy(process, false, passwords);
	}

	/**
	 * Authentication is copied first because its value decides what happens to user and password.
	 * When it matches the SQL authentication code, ignoring case, both are copied. Otherwise, in
	 * add mode only, the password is stored as the encryption of an empty string, and in load mode
	 * both are left alone. OS user, domain and password are copied only when the process requires
	 * OS authentication.
	 */
	private void copy(SetupProcess process, boolean bAdd, LoadPasswords passwords) throws PssInternalException {
		initRegistryParameters(process);

		SetupProcessAppTierSqlServer setupProcess = (SetupProcessAppTierSqlServer)process;
		
		m_authentication.copy(process, bAdd);
		if (m_authentication.getValue().equalsIgnoreCase((new SqlServerAuthenticationSql()).getCode())){
			m_user.copy(process, bAdd);
			m_password.copy(process, bAdd, passwords);
		}
		else if (bAdd){
			m_password.setValue(new I3Encrypt().encrypt(""));
			m_password.setToRegistry(process.getProxy());
		}
		
		m_version.copy(process, bAdd);
		
		handleRemoteWithoutAuthentication(process, bAdd);
		
		if (setupProcess.isOsAuthenticationRequired()) {
			m_osUser.copy(process, bAdd);
			m_osDomain.copy(process, bAdd);
			m_osEncryptedPassword.copy(process, bAdd, passwords);
		}
	}

	/**
	 * In add mode the flag is copied like any other parameter. In load mode it is read from the
	 * registry with a fallback and then pushed into the setup parameters.
	 */
	private void handleRemoteWithoutAuthentication(SetupProcess process, boolean bAdd) throws PssInternalException {
		// In install time, this is done as any other parameter,
		// but in runtime (WebSetup) we need to pull the value
		// from registry, and if not exist, set it as 'false'.
		
		String sDefault = "false";
		String remoteWithoutAuth;
		
		if (bAdd) {
			m_remoteWithoutAuthentication.copy(process, bAdd);
		} else {
			remoteWithoutAuth = m_remoteWithoutAuthentication.getFromRegistryWithDefault(process.getProxy(), sDefault);
			m_remoteWithoutAuthentication.setValue(remoteWithoutAuth);
			m_remoteWithoutAuthentication.setToParameter(process, null);
		}
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		// Any OS type not equal to OsTypeWindows rejects the server.
		if (!server.getOsType().equals(new OsTypeWindows()))
			return false;

		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierSqlServerCollector();
	}

	/**
	 * Installers are added in this order: collector, SQL Server instance, remote server, then
	 * agent control with its flag set to true.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		Installers installers = new Installers();

		installers.addInstaller(new InstallerSqlServerCollector(process, installation));
		installers.addInstaller(new InstallerInstanceSqlServer(process));
		installers.addInstaller(new InstallerInstanceRemoteServer(process));
		
		// =================================
		// INSTALL AGENT - FOR COLLECTOR TIER ONLY
		// =================================
		installers.addInstaller(new AgentControl(process, installation, true));
		
		return installers;
	}
}
