/*
 * Handles an Oracle installation type that extends ComponentInstallationType directly and copies
 * storage-related registry parameters between the setup process and registry paths. When added to
 * a server, it applies storage defaults, copies the parameters in install mode and then syncs
 * three registry paths to the process's proxy. registryLoad runs the same copy in load mode and
 * passes a password loader. On database removal, it reports storage usage and calls the base
 * removal only when no Symmetric mapping installation is found on the instance's server.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeOracleSymmetricCollector extends ComponentInstallationType 
{
	/**
	 * The six parameter fields are rebuilt by initRegistryParameters on every copy, so they only
	 * hold the parameters built by the most recent call.
	 */
	private RegistryParameter m_apiPath;
	private RegistryParameterBoolean m_asmInstalled;
	private RegistryParameter m_asmInstance;
	private RegistryParameterInt m_asmPort;
	private RegistryParameter m_asmUser;
	private RegistryParameterEncrypted m_asmPassword;
	
	//------------------------------------------------------------------------
	// CONSTRUCTOR
	//------------------------------------------------------------------------
	public ComponentInstallationTypeOracleSymmetricCollector() 
	{
		super(RegisteredProductOracle.PRODUCT_CODE,	RegisteredProductOracle.INSTALLATION_SYMMETRIC_COLLECTOR);
	}
	
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException 
	{
		// The cast requires a SetupProcessAppTierOracle; any other process type throws
		// ClassCastException before defaults are applied or anything is synced.
		SetupProcessAppTierOracle process = (SetupProcessAppTierOracle)setupProcess;
		process.registryDefaultsForStorage(dbServer);
		// Install mode with a null password loader; that null reaches the encrypted ASM password
		// copy only when ASM is flagged as installed.
		copy(process, true, null);
		
		DbProxy dbProxy = setupProcess.getProxy();
		// Pushes, by path, the collector server's registry folder, then the product path, then the
		// instance path to the proxy taken from the process, each with the final flag false.
		QuickRegistryFileSync.syncFileToProxyByPath("/registry/servers/" + process.getCollectorServerName(), dbProxy.getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath(RegisteredProductOracle.getRegistryProduct(process), dbProxy.getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath(RegisteredProductOracle.getRegistryInstance(process), dbProxy.getId(), false);
	}
	
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		// This cast is needed for getCollectorServerName and throws ClassCastException if the
		// process is not a SetupProcessAppTierWithCollector.
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector)setupProcess;
		// The API path maps the collector server's storage key to the product path with
		// emc-api-path appended; for a collector server named srv1, the first path is
		// /registry/servers/srv1/storage/symmetrix/emc-api-path.
		m_apiPath = new RegistryParameter("symmetric-api-path", "/registry/servers/" + process.getCollectorServerName() + "/storage/symmetrix/emc-api-path",
				                          RegisteredProductOracle.getRegistryProduct(setupProcess)  + "emc-api-path");
		
		// The five ASM keys are joined to this prefix with no separator, so the instance path must
		// already end in one; for example, prefix plus pss_asm_oracle_sid gives the ASM instance
		// key.
		String registryPrefix = RegisteredProductOracle.getRegistryInstance(process);
		m_asmInstalled = new RegistryParameterBoolean("install-asm", registryPrefix + "pss_asm_in_use");
		m_asmInstance = new RegistryParameter("oracle-asm-instance", registryPrefix + "pss_asm_oracle_sid");
		m_asmPort = new RegistryParameterInt("oracle-asm-port", registryPrefix + "pss_asm_oracle_port");
		m_asmUser = new RegistryParameter("oracle-asm-user", registryPrefix + "pss_asm_oracle_user");
		m_asmPassword = new RegistryParameterEncrypted("oracle-asm-encrypted-password", registryPrefix + "pss_asm_oracle_password", false);
	}
	
	private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
	{		
		// The parameters are rebuilt each time because their paths depend on the process's
		// collector server name and registry prefix.
		initRegistryParameters(process);
		m_apiPath.copy(process, installMode);
		m_asmInstalled.copy(process, installMode);
		// The ASM flag is copied before it is read, so its copied value decides the rest; when it
		// is false, the instance, port, user and password are left uncopied in both install and
		// load mode.
		if (m_asmInstalled.getValueBoolean())
		{
			m_asmInstance.copy(process, installMode);
			m_asmPort.copy(process, installMode);
			m_asmUser.copy(process, installMode);
			// Only the password copy takes the loader, which is null when called from registryAdd.
			m_asmPassword.copy(process, installMode, loadPasswords);
		}
	}
	
	/**
	 * Empty, so the registry entries written and synced by registryAdd are left in place on
	 * removal.
	 */
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{		
		
	}
	
	@Override
	protected void dbRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{		
		// The instance comes from the app-tier process rather than from dbServer, and the cast
		// throws if the process is not a SetupProcessAppTier.
		SetupProcessAppTier appTier = (SetupProcessAppTier)process;
		DbInstance dbInstance = appTier.getDbInstance(); 
		StorageInstances storageInstances = new StorageInstances(dbInstance);
		// Usage is reported before the mapping check, so it runs even when the base removal is
		// skipped.
		storageInstances.reportUsage();
		// The lookup uses the instance's own server, not dbServer; the base removal runs only when
		// no installation of TYPE_SYMMETRIC_MAPPING is found there.
		DbInstallation dbInstallation = DbInstallation.loadByServerAndComponentInstallationType(dbInstance.getServer(), RegisteredProductOracle.TYPE_SYMMETRIC_MAPPING, true, false);
	    if (dbInstallation == null)
	    {
	    	super.dbRemove(process, dbServer);
	    }		
	}
	
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		return true;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		Installers installers = new Installers();
		// A single agent-control installer with its flag false; getFilesHandler returns null, so
		// no package specifier is supplied alongside it.
		installers.addInstaller(new AgentControl(process, componentInstallation, false));
		return installers;
	}

	/**
	 * Same copy as registryAdd, but in load mode and with the given password loader, and it
	 * applies no defaults and syncs nothing to the proxy.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException 
	{
		copy(process, false, loadPasswords);
	}
}
