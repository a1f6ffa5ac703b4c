/*
 * Stores the DB2 SAP interpoint settings (system name, user, application server, system number,
 * client id and an encrypted password) under the instance registry's "interpoints/SAP" node.
 * registryLoad and registryAdd both first build the six parameters from the current process's
 * instance path and then copy them, load with installMode false and add with installMode true.
 * registryAdd then syncs the instance registry path to the process's proxy, while registryRemove
 * deletes the whole SAP node. Installation work goes to a single InstallerDbSapInterPoint, no
 * package files are given, and no server is ever reported valid.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDbSapInterPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeDb2SapInterPoint extends ComponentInstallationTypeInterpoint {

	/**
	 * Each field pairs a setup parameter name with a registry key; all six are null until
	 * initRegistryParameters runs and are rebuilt on every load or add.
	 */
	private RegistryParameter             m_sapSystem;
	private RegistryParameter             m_sapUser;
	private RegistryParameter             m_sapApplicationServer;
	private RegistryParameter             m_sapSystemNumber;
	private RegistryParameter             m_sapClientId;
	private RegistryParameterEncrypted    m_sapPassword;



	public ComponentInstallationTypeDb2SapInterPoint()
	{
		super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SAP_INTER_POINT);
	}



	/**
	 * Must run before copy, because the parameter fields stay null until it does. The cast means
	 * only a SetupProcessAppTierWithCollector may be passed; any other process type throws
	 * ClassCastException.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) setupProcess;

		// Keys are the instance path plus a slash plus a relative key, e.g. instance path "/i"
		// gives "/i/interpoints/SAP/pss_sap_instance_name".
		m_sapSystem = new RegistryParameter("db2-sap-system-name", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_instance_name");
		m_sapUser = new RegistryParameter("db2-sap-user", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_user");
		m_sapApplicationServer = new RegistryParameter("db2-sap-default-application-server", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_server");
		m_sapSystemNumber = new RegistryParameter("db2-sap-system-number", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_service");
		m_sapClientId = new RegistryParameter("db2-sap-client-id", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_client");
		// Only the password uses the encrypted parameter type, which is why it alone takes
		// loadPasswords in copy.
		m_sapPassword = new RegistryParameterEncrypted("db2-sap-encrypted-password", getInstanceRegistryPath(process) + "interpoints/SAP/pss_sap_password", false);
	}



	/**
	 * installMode is passed unchanged to every parameter; loadPasswords reaches only the password,
	 * and registryAdd passes null for it.
	 */
	private void copy(boolean installMode, SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		m_sapSystem.copy(process, installMode);
		m_sapApplicationServer.copy(process, installMode);
		m_sapSystemNumber.copy(process, installMode);
		m_sapUser.copy(process, installMode);
		m_sapPassword.copy(process, installMode, loadPasswords);
		m_sapClientId.copy(process, installMode);
	}



	/**
	 * The trailing slash lets callers append relative keys directly, as in "…/interpoints/SAP".
	 */
	private String getInstanceRegistryPath(SetupProcess process) throws PssInternalException
	{
		return RegisteredProductDb2.getInstanceRegistryPath(process) + "/";
	}



	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// No packages specifier, so this type supplies no files of its own.
		return null;
	}



	/**
	 * Not an override; it rebuilds the parameters from this process before copying, so a previous
	 * process's paths are never reused.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		initRegistryParameters(process);
		copy(false, process, loadPasswords);
	}



	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		installers.addInstaller(new InstallerDbSapInterPoint(process, installation));
		return installers;
	}



	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		// Returns false for every server, whatever is passed.
		return false;
	}



	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		initRegistryParameters(process);
		copy(true, process, null);
		// The sync follows the copy so the proxy receives the values just written; it covers the
		// whole instance path, not only the SAP node.
		QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(process), process.getProxy().getId(), false);
	}



	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Deletes the SAP node as a whole; unlike registryAdd, no proxy sync follows.
		RegistryWrapper.delete(getInstanceRegistryPath(process) + "interpoints/SAP", process);

	}



}
