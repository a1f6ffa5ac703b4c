/*
 * Defines the Insight installation of the vmware-center collector, which, unlike its peers here,
 * also copies six connection settings to the registry. Both registryAddPerInstance and
 * registryLoad go through copy. copy rebuilds the six parameter fields under the product path from
 * SetupProcessAppTierVmware and then copies each one, in install mode when adding and in load
 * mode, with passwords, when loading. registryAddPerInstance first creates the registry directory,
 * then copies, then syncs that path to the process's proxy. getInstallers returns four installers
 * ending with AgentControl, every server is valid, and registryAdd writes vmware-center technology
 * defaults.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceVmware;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerVmwareCollector;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierVmware;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeVmwareCollector extends ComponentInstallationTypeCollector
{
	/**
	 * These fields stay null until initRegistryParameters runs. copy rebuilds them on every call,
	 * so they always carry the keys for the latest process.
	 */
	private RegistryParameterInt m_port;
	private RegistryParameter m_user;
	private RegistryParameterEncrypted m_password;
	private RegistryParameterComplex m_excludeServers;
	private RegistryParameterBoolean m_useSsl;
	private RegistryParameterBoolean m_useClientCertificate;

	public ComponentInstallationTypeVmwareCollector()
	{
		super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VMWARE_CENTER);
	}

	@Override
	public void registryAddPerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDb) throws PssInternalException
	{
		// initRegistryParameters computes the same product path again from aProcess, so the
		// directory created here and the parameter keys match.
		String lTempRegistryPath = SetupProcessAppTierVmware.getRegistryProduct(aProcess);
		// The directory is created before the values are copied into it and before the path is
		// synced to the proxy.
		RegistryWrapper.createDir(lTempRegistryPath, aProcess);
		// Install mode is true and there is no password holder, so values are copied in the adding
		// direction and the encrypted password gets null.
		copy(aProcess, true, null);
		// The proxy id is read from the process, so this relies on aProcess having a proxy. The
		// false flag is passed through to the sync unchanged.
		QuickRegistryFileSync.syncFileToProxyByPath(lTempRegistryPath, aProcess.getProxy().getId(), false);
	}

	/**
	 * This is the load direction: install mode is false, and only the encrypted password parameter
	 * receives aLoadPasswords.
	 */
	public void registryLoad(SetupProcess aProcess, LoadPasswords aLoadPasswords) throws PssInternalException
	{
		copy(aProcess, false, aLoadPasswords);
	}

	@Override
	public void registryRemovePerInstance(SetupProcess aProcess, DbServer aDbServer, DbInstance aDb) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess aProcess, ComponentInstallation aInstallation) throws PssInternalException
	{
		Installers lList = new Installers();
		// The order is the collector installer, the vmware instance installer, the remote-server
		// instance installer, then AgentControl, which is always added.
		lList.addInstaller(new InstallerVmwareCollector(aProcess, aInstallation));

		lList.addInstaller(new InstallerInstanceVmware(aProcess));

		lList.addInstaller(new InstallerInstanceRemoteServer(aProcess));

		lList.addInstaller(new AgentControl(aProcess, aInstallation, true));

		return lList;
	}

	@Override
	public boolean isServerValid(DbServer aDbServer) throws PssInternalException
	{
		// There is no OS restriction here, unlike the SDK and Tuxedo types, which reject S390.
		return true;
	}

    @Override
    public void registryAdd(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
    {
    	new InsightRegistryDefaults(aDbServer).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER);
    }

	@Override
	public void registryRemove(SetupProcess aProcess, DbServer aDbServer) throws PssInternalException
	{
	}

	private void copy(SetupProcess aProcess, boolean aInstallMode, LoadPasswords aLoadPasswords) throws PssInternalException
	{
		// The fields must be built before use. Without this first call they would be null on the
		// first copy.
		initRegistryParameters(aProcess);
		// aInstallMode sets the copy direction for every parameter, and only m_password also
		// receives aLoadPasswords.
		m_port.copy(aProcess, aInstallMode);
		m_user.copy(aProcess, aInstallMode);
		m_password.copy(aProcess, aInstallMode, aLoadPasswords);
		m_excludeServers.copy(aProcess, aInstallMode);
		m_useSsl.copy(aProcess, aInstallMode);
		m_useClientCertificate.copy(aProcess, aInstallMode);
	}

	private void initRegistryParameters(SetupProcess aProcess) throws PssInternalException
	{
		String lTempRegistryPath = SetupProcessAppTierVmware.getRegistryProduct(aProcess);
		// Each parameter pairs a setting name with a registry key made by plain concatenation,
		// with no separator added. For a product path P, the port key is P followed by "port".
		m_port = new RegistryParameterInt("vmware-center-port", lTempRegistryPath + "port");
		m_user = new RegistryParameter("vmware-center-user", lTempRegistryPath + "user");
		m_password = new RegistryParameterEncrypted("vmware-center-encrypted-password", lTempRegistryPath + "password", true);
		m_excludeServers = new RegistryParameterComplex("vmware-center-exclude-servers", lTempRegistryPath + "excludeServers");
		m_useSsl = new RegistryParameterBoolean("vmware-center-use-ssl-configuration", lTempRegistryPath + "use-ssl");
		m_useClientCertificate = new RegistryParameterBoolean("vmware-center-ssl-use-certificate", lTempRegistryPath + "use-client-certificate");
	}
}
