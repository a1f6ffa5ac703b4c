/*
 * Keeps the per-server registry entries of a storage-mapping component installation under
 * "/registry/instances/storage/<server name>/", covering EMC gatekeeper and ASM settings. Adding
 * an instance creates that directory, copies the parameters in install mode and then syncs the
 * path to the process's proxy. Loading copies the same parameters in load mode, and removing an
 * instance deletes the whole directory. Dependent settings are copied only while their enabled
 * flag is true, and install mode deletes them otherwise. ASM settings are handled only for an
 * Oracle proxy environment.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerBaseInstanceApptiers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.storage.setup.components.files.PackagesSpecifierStorageMapping;
import com.sydalia.storage.setup.components.installers.InstallerInstanceStorageMapping;
import com.sydalia.storage.setup.components.installers.InstallerStorageMapping;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

public class ComponentInstallationTypeStorageMapping extends ComponentInstallationTypeCollector {

	/**
	 * These stay null until initRegistryParameters runs; copy calls it first on every run, so each
	 * run builds new objects for the process's collector server.
	 */
	private RegistryParameter m_emcDatabaseFile;
	private RegistryParameterBoolean m_emcGateEnabled;
	private RegistryParameter m_emcGateIp;
	private RegistryParameterInt m_emcGatePort;
	private RegistryParameterBoolean m_emcAsmEnabled;
	private RegistryParameter m_emcAsmInstance;
	private RegistryParameterInt m_emcAsmPort;
	private RegistryParameter m_emcAsmHome;
	private RegistryParameter m_emcAsmUser;
	private RegistryParameterEncrypted m_emcAsmEncryptedPassword;

	public ComponentInstallationTypeStorageMapping() {
		super(RegisteredProductStorage.PRODUCT_CODE, RegisteredProductStorage.INSTALLATION_MAPPING);
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		// Every server is accepted for this installation type.
		return true;
	}

	/**
	 * For a server named "db1" this gives "/registry/instances/storage/db1/"; the trailing slash
	 * lets each parameter name be appended directly.
	 */
	private String getRegistryPath(DbServer server) throws PssInternalException {
		String path = "/registry/instances/storage/";
		path += server.getName();
		path += "/";
		return path;
	}

	/**
	 * Nothing is written at server level; the entries are written per instance in
	 * registryAddPerInstance.
	 */
	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException {
	}

	/**
	 * The cast means any other SetupProcess type fails with a ClassCastException, and the path
	 * comes from the process's collector server, not from a server argument.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException {
		SetupProcessTierStorageMapping process = (SetupProcessTierStorageMapping) setupProcess;
		String path = getRegistryPath(process.getCollectorDbServer());
		m_emcDatabaseFile = new RegistryParameter("emc-database-file", path + "emc-database-file");
		m_emcGateEnabled = new RegistryParameterBoolean("emc-gatekeeper-enabled", path + "emc-gatekeeper-enabled");
		m_emcGateIp = new RegistryParameter("emc-gatekeeper-ip", path + "emc-gatekeeper-ip");
		m_emcGatePort = new RegistryParameterInt("emc-gatekeeper-port", path + "emc-gatekeeper-port");
		m_emcAsmEnabled = new RegistryParameterBoolean("emc-asm-enabled", path + "emc-asm-enabled");
		m_emcAsmInstance = new RegistryParameter("emc-asm-instance", path + "emc-asm-instance");
		m_emcAsmUser = new RegistryParameter("emc-asm-user", path + "emc-asm-user");
		m_emcAsmPort = new RegistryParameterInt("emc-asm-port", path + "emc-asm-port");
		m_emcAsmHome = new RegistryParameter("emc-asm-home", path + "emc-asm-home");
		m_emcAsmEncryptedPassword = new RegistryParameterEncrypted("emc-asm-encrypted-password", path + "emc-asm-password", false);
	}

	/**
	 * The enabled flag is copied before getValueBoolean is read, so the branch tests the value
	 * just copied; in load mode the disabled case leaves ip and port untouched.
	 */
	private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
		initRegistryParameters(process);
		m_emcDatabaseFile.copy(process, installMode);
		m_emcGateEnabled.copy(process, installMode);
		if (m_emcGateEnabled.getValueBoolean()) {
			m_emcGateIp.copy(process, installMode);
			m_emcGatePort.copy(process, installMode);
		} else if (installMode) {
			m_emcGateIp.deleteFromRegistry(process);
			m_emcGatePort.deleteFromRegistry(process);
		}
		copyAsmSettings(process, installMode, loadPasswords);
	}

	/**
	 * Only the password copy takes loadPasswords, which is null when called from
	 * registryAddPerInstance.
	 */
	private void copyAsmSettings(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
		DbProxy dbProxy = process.getProxy();
		if (!new ProxyConfiguration(dbProxy).isOracleEnvironment()) {
			// Outside Oracle in install mode nothing ASM-related is written or deleted.
			if (!installMode) { // loading -> registry should be set to 'no'
				m_emcAsmEnabled.setValue(false);
				m_emcAsmEnabled.setToParameter(process, loadPasswords);
			}
			return;
		}
		// Same pattern as the gatekeeper: copy the flag first, then copy or, in install mode,
		// delete the five dependent values.
		m_emcAsmEnabled.copy(process, installMode);
		if (m_emcAsmEnabled.getValueBoolean()) {
			m_emcAsmInstance.copy(process, installMode);
			m_emcAsmPort.copy(process, installMode);
			m_emcAsmHome.copy(process, installMode);
			m_emcAsmUser.copy(process, installMode);
			m_emcAsmEncryptedPassword.copy(process, installMode, loadPasswords);
		} else if (installMode) {
			m_emcAsmInstance.deleteFromRegistry(process);
			m_emcAsmPort.deleteFromRegistry(process);
			m_emcAsmHome.deleteFromRegistry(process);
			m_emcAsmUser.deleteFromRegistry(process);
			m_emcAsmEncryptedPassword.deleteFromRegistry(process);
		}
	}

	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		// The directory is built from the dbServer argument and created before copy writes into
		// it, while copy itself resolves its path from the collector server.
		String path = getRegistryPath(dbServer);
		RegistryWrapper.createDir(path, process);
		copy(process, true, null);
		// The sync runs only after every parameter has been written or deleted, so the proxy
		// receives the finished directory.
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
	}

	/**
	 * Load mode only copies; it neither creates the directory nor syncs to the proxy.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException {
		copy(process, false, loadPasswords);
	}

	/**
	 * Nothing is removed at server level; registryRemovePerInstance deletes the entries.
	 */
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException {
	}

	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException {
		String path = getRegistryPath(dbServer);
		// Deleting the server directory removes every gatekeeper and ASM parameter in one step.
		RegistryWrapper.delete(path, process);
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierStorageMapping();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation ci) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerStorageMapping(process, ci));
		installers.addInstaller(new InstallerInstanceStorageMapping(process));
		installers.addInstaller(new InstallerBaseInstanceApptiers(process));
		installers.addInstaller(new AgentControl(process, ci, false));
		return installers;
	}
}
