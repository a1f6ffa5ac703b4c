/*
 * Writes, rewrites, removes and reloads one SAP instance's settings in the registry, and adds SAP
 * data to the instance's database record. Every field's registry path is built from the process's
 * server and instance names, so the process must be a SetupProcessAppTierSap with both names set
 * before this installer is constructed. registryAdd creates the instance directory, runs the
 * shared copy, records two routing flags and syncs the directory to the proxy; registryEdit
 * repeats all of that. registryLoad runs the same copy for loading. dbAdd and getEntityInstance
 * extend the base class's instance record.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendBySap;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

/**
 * Stores one SAP instance's settings under /registry/instances/sap/<server>/<instance>. Each field
 * pairs a setup parameter name with its registry path.
 */
public class InstallerInstanceSap extends InstallerInstance
{
	/**
	 * Field initializers run after super(setupProcess) returns, so getInstanceRegistryPath already
	 * sees the process. The server and instance names are read once here, and a later change to
	 * them does not move these paths.
	 */
	private RegistryParameter m_systemName = new RegistryParameter("instance-name", getInstanceRegistryPath() + "/general/system-name");
	private RegistryParameter m_clientID = new RegistryParameter("client-id", getInstanceRegistryPath() + "/general/client-id");
	/**
	 * The parameter name and the registry key differ here: "detected-application-server-host-name"
	 * is stored under "imp-host-name".
	 */
	private RegistryParameter m_applicationServerHostName = new RegistryParameter("detected-application-server-host-name", getInstanceRegistryPath() + "/general/imp-host-name"); 
	private RegistryParameter m_defaultApplicationServer = new RegistryParameter("default-app-server", getInstanceRegistryPath() + "/general/default-app-server");
	private RegistryParameter m_applicationRoutingString = new RegistryParameter("app-rout-string", getInstanceRegistryPath() + "/general/routing-string");
	private RegistryParameter m_dbSystemNumber = new RegistryParameter("db-system-number", getInstanceRegistryPath() + "/general/db-system-number");
	private RegistryParameter m_systemNumber = new RegistryParameter("detected-system-number", getInstanceRegistryPath() + "/general/system-number");
	private RegistryParameter m_passthroughSystemNumber = new RegistryParameter("detected-passthru-sysno", getInstanceRegistryPath() + "/general/passthru-sysno");
	private RegistryParameter m_passthroughHost = new RegistryParameter("detected-passthru-host", getInstanceRegistryPath() + "/general/passthru-host");
	private RegistryParameter m_sid = new RegistryParameter("detected-sid", getInstanceRegistryPath() + "/general/sid");
	/**
	 * SAP_SYSTEM_PATH is a compile-time constant, so it already has its value here, even though it
	 * is declared below.
	 */
	private RegistryParameter m_sapSystem = new RegistryParameter("sap-system", getInstanceRegistryPath() + SAP_SYSTEM_PATH);
	private RegistryParameterBoolean m_useSapRouter = new RegistryParameterBoolean("detected-use-saprouter", getInstanceRegistryPath() + "/general/use-saprouter");
	private RegistryParameter m_sapUser = new RegistryParameter("sap-user", getInstanceRegistryPath() + "/general/username");
	private RegistryParameterEncrypted m_sapUserEncryptedPassword = new RegistryParameterEncrypted("sap-encrypted-password", getInstanceRegistryPath() + "/general/password", 
			true);
	
	private RegistryParameter m_dbServer = new RegistryParameter("db-server", getInstanceRegistryPath() + "/general/db-server");
	private RegistryParameter m_isSA = new RegistryParameter("detected-is-sa", getInstanceRegistryPath() + "/general/is-sa");
	private RegistryParameter m_detectedDbServer = new RegistryParameter("detected-db-server", getInstanceRegistryPath() + "/general/detected-db-server");
	private RegistryParameter m_dbType = new RegistryParameter("detected-db-type", getInstanceRegistryPath() + "/general/db-type");
	private RegistryParameter m_sapVersion = new RegistryParameter("detected-sap-ver", getInstanceRegistryPath() + "/general/sap-ver");
	
	private RegistryParameter m_rfcDestination = new RegistryParameter("detected-rfc-destination", getInstanceRegistryPath() + "/general/rfc-destination");
	/**
	 * This parameter name matches the first column of EntrySapConnectionType's table, so the code
	 * picked there is what gets stored at connection-type.
	 */
	private RegistryParameter m_connectionType = new RegistryParameter("sap-connection-type", getInstanceRegistryPath() + "/general/connection-type");
	private RegistryParameter m_logonGroup = new RegistryParameter("sap-logon-group", getInstanceRegistryPath() + "/general/logon-group");
	/**
	 * The two complex parameters sit directly under the instance directory, not under /general.
	 */
	private RegistryParameterComplex m_applicationServers = new RegistryParameterComplex("app-servers", getInstanceRegistryPath() + "/app-servers");
	private RegistryParameterComplex m_clients = new RegistryParameterComplex("clients", getInstanceRegistryPath() + "/clients");
	
	/**
	 * Both m_sapSystem and getSapSystem use this key, so the installer and the static reader stay
	 * on one registry entry.
	 */
	private static final String SAP_SYSTEM_PATH = "/general/sap-system";
	
	public InstallerInstanceSap(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void registryAdd() throws PssInternalException
	{
		String instanceRegistryPath = getInstanceRegistryPath();
		// The instance directory is created before any value is written under it.
		RegistryWrapper.createDir(instanceRegistryPath, getSetupProcess());
		// The field copy runs before the two flags below. Both flags are recomputed from the
		// process on every add or edit, not taken from a parameter.
		copy(true, null);
		RegistryWrapper.setValue(instanceRegistryPath + "/general/app-rout-string-exist",
				SetupProcessAppTierSap.isRoutingString(getSetupProcess()), getSetupProcess());
		RegistryWrapper.setValue(instanceRegistryPath + "/general/app-server-exist",
				SetupProcessAppTierSap.isRoutingApplicationServer(getSetupProcess()), getSetupProcess());
		// Syncing the whole instance directory to the process's proxy comes last, so the sync
		// happens after every value under it has been set.
		QuickRegistryFileSync.syncFileToProxyByPath(instanceRegistryPath, getSetupProcess().getProxy().getId(), false);

	}

	@Override
	protected EntityInstance getEntityInstance() throws PssInternalException
	{
		// The SAP system parameter is read first, then set as the recommended instance name on the
		// entity the base class builds.
		String sapSystem = getParameters().getParameterValue("sap-system", true);
		EntityInstance entityInstance = super.getEntityInstance();
		entityInstance.setRecommendInstanceName(sapSystem);
		return entityInstance;
	}
	
	@Override
	protected DbInstance dbAdd() throws PssInternalException
	{
		// The base class creates the database instance first. RecommendBySap is given that
		// DbInstance, so the recommendations are added only after it exists.
		DbInstance dbInstance = super.dbAdd();
		RecommendBySap recommendBySap = new RecommendBySap(dbInstance, getSetupProcess());
		recommendBySap.add();
		return dbInstance;
	}

	@Override
	protected void registryRemove() throws PssInternalException
	{
		// Deleting the instance directory removes every setting stored under it, including
		// app-servers and clients.
		RegistryWrapper.delete(getInstanceRegistryPath(), getSetupProcess());
	}

	@Override
	protected void registryEdit() throws PssInternalException
	{
		// Edit has no separate logic: it repeats the full add, including directory creation, both
		// routing flags and the proxy sync.
		registryAdd();
	}
	
	/**
	 * registryAdd passes installMode true with no passwords, and registryLoad passes false with
	 * the caller's passwords. The order of the copies is the order of the steps that follow.
	 */
	private void copy(boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
	{
		SetupProcess setupProcess = getSetupProcess();

		m_systemName.copy(setupProcess, installMode);

		m_clientID.copy(setupProcess, installMode);

		m_applicationServerHostName.copy(setupProcess, installMode);

		m_applicationRoutingString.copy(setupProcess, installMode);

		// The default application server is copied only when routing goes through an application
		// server. Otherwise its value is left untouched.
		if (SetupProcessAppTierSap.isRoutingApplicationServer(getSetupProcess()))
		{
			m_defaultApplicationServer.copy(setupProcess, installMode);
		}

		m_dbSystemNumber.copy(setupProcess, installMode);
		
		m_systemNumber.copy(setupProcess, installMode);

		m_passthroughSystemNumber.copy(setupProcess, installMode);
		m_passthroughHost.copy(setupProcess, installMode);

		m_sid.copy(setupProcess, installMode);
		
		m_sapSystem.copy(setupProcess, installMode);

		m_useSapRouter.copy(setupProcess, installMode);

		m_sapUser.copy(setupProcess, installMode);

		// Only the password field receives loadPasswords; on the add path it is null.
		m_sapUserEncryptedPassword.copy(setupProcess, installMode, loadPasswords);

		m_detectedDbServer.copy(setupProcess, installMode);

		m_dbServer.copy(setupProcess, installMode);
		
		m_dbType.copy(setupProcess, installMode);

		m_isSA.copy(setupProcess, installMode);

		m_sapVersion.copy(setupProcess, installMode);
		
		m_rfcDestination.copy(setupProcess, installMode);
		
		m_applicationServers.copy(setupProcess, installMode);
		
		m_clients.copy(setupProcess, installMode);
		
		// In install mode, the connection type and logon group are always copied.
		if (installMode)
		{	
			m_connectionType.copy(setupProcess, installMode);	
			m_logonGroup.copy(setupProcess, installMode);
		}
		else
		{
			// On load, the stored type is read back into the parameter, and the CUSTOM_APPLICATION
			// code is used when none is found.
			m_connectionType.copyFromRegistryToParameterWithDefault(setupProcess, SapConnectionType.CUSTOM_APPLICATION.getCode());
			// The logon group is copied only for a type other than the default. For example, with
			// CUSTOM_APPLICATION it is skipped, and the logon-group parameter keeps whatever it
			// held.
			if (!m_connectionType.getValue()
					.equals(SapConnectionType.CUSTOM_APPLICATION.getCode()))
			{
				m_logonGroup.copy(setupProcess, installMode);
			}
		}
	}

	private String getInstanceRegistryPath() throws PssInternalException
	{
		// The cast assumes the process is a SetupProcessAppTierSap. Any other process type throws
		// ClassCastException.
		SetupProcessAppTierSap setupProcessAppTier = (SetupProcessAppTierSap) getSetupProcess();
		// Both names are read from the process on each call, while the fields keep the values
		// present at construction.
		String instanceServerName = setupProcessAppTier.getInstanceServerName();
		String instanceName = setupProcessAppTier.getInstanceName();
		return getInstanceRegistryPath(instanceServerName, instanceName);
	}

	private static String getInstanceRegistryPath(String instanceServerName, String instanceName) throws PssInternalException
	{
		// For example, server "srv1" and instance "PRD" give "/registry/instances/sap/srv1/PRD".
		return "/registry/instances/sap/" + instanceServerName + "/" + instanceName;
	}
	
	/**
	 * Reads the SAP system name of an already registered instance, using the same path rule as the
	 * installer. For example, server "srv1" and instance "PRD" give
	 * "/registry/instances/sap/srv1/PRD/general/sap-system".
	 */
	public static String getSapSystem(DbInstance sapInstance) throws PssInternalException
	{
		// The server and instance names come from the DbInstance, so this path is built without a
		// setup process.
		String instanceRegistryPath = getInstanceRegistryPath(sapInstance.getServer().getName(), sapInstance.getName());
		
		String registryPath = instanceRegistryPath + SAP_SYSTEM_PATH;
		
		// The value is read through the proxy of the given instance.
		return QuickRegistry.getValue(registryPath, sapInstance.getProxy());
	}
	
	public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException
	{
		// Load path: installMode is false, so the connection type and logon group take the
		// registry-read branch in copy.
		copy(false, loadPasswords);
	}
}
