/*
 * Writes the registry entries for a J2EE collector instance and its cluster during setup, and
 * removes them again. When an instance is added, it first writes the instance folder: a jvm id, an
 * initial instrumentation level, and six values copied between setup parameters and registry keys.
 * Only during a fresh install, and only when the cluster-another-instance flag is not set, does it
 * then fill the cluster folder with default XML files and a vendor string and save the cluster
 * template. The registry parameter fields are built from the process's instance path inside copy,
 * so m_type and m_version hold values only after copy has run. Removal deletes the instance
 * folder, and the cluster folder too once the last instance is gone.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeCollector;
import com.sydalia.j2ee.setup.components.installers.InstallerInstanceJ2ee;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeCollector;
import com.sydalia.j2ee.setup.components.processes.SetupProcessAppTierJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

public class ComponentInstallationTypeJ2eeCollector extends ComponentInstallationTypeCollector
{
	
	public static final String TYPE = "app_server_vendor";
	/**
	 * Becomes the folder segment under /registry/clusters/ in getClusterFolder.
	 */
	public static final String CLUSTERS_REGISTRY = "j2ee";
	
	/**
	 * These fields stay null until initRegistryParameters runs; each pairs a setup parameter name
	 * with a registry key under the instance path.
	 */
	private RegistryParameter m_type;
	private RegistryParameter m_version;
	private RegistryParameter m_javaHome;
	private RegistryParameter m_weblogicServer;
	private RegistryParameter m_websphereServer;
	private RegistryParameterBoolean m_weblogicStartedByNode;

	public ComponentInstallationTypeJ2eeCollector()
	{
		super(RegisteredProductJ2ee.PRODUCT_CODE, RegisteredProductJ2ee.INSTALLATION_COLLECTOR);
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		// Every server is accepted, so server validation never blocks this component.
		return true;
	}
	
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
		// The cast requires a SetupProcessAppTierJ2ee; any other process type throws
		// ClassCastException.
		SetupProcessAppTierJ2ee process = (SetupProcessAppTierJ2ee) setupProcess;
		String prefix = process.getInstanceRegistryPath();
		// Key names are appended straight onto the prefix; no separator is added here.
		m_type = new RegistryParameter("j2ee-type", prefix + TYPE);
		m_version = new RegistryParameter("j2ee-version", prefix + "app_server_version");
		m_javaHome = new RegistryParameter("j2ee-java-home", prefix + "java_home");
		m_weblogicServer = new RegistryParameter("j2ee-weblogic-server", prefix + "weblogic_server");
		m_websphereServer = new RegistryParameter("j2ee-websphere-server", prefix + "websphere_server");
		m_weblogicStartedByNode = new RegistryParameterBoolean("j2ee-weblogic-started-by-node-manager", prefix + "weblogic_started_by_node");
	}
	
	private void copy(SetupProcess process, boolean installMode) throws PssInternalException
	{
		// Rebuilt on every call, so the fields always point at the current process's instance
		// path.
		initRegistryParameters(process);
		
		//in install mode, missing server parameters default to an empty value
		if (installMode)
		{
			// Only in install mode are the two server parameters given an empty value when absent,
			// so they exist before copy runs; load mode leaves the parameters untouched.
			if (process.getParameters().getParameter("j2ee-weblogic-server", false) == null)
			{
				process.getParameters().setParameter("j2ee-weblogic-server", "");
			}
			if (process.getParameters().getParameter("j2ee-websphere-server", false) == null)
			{
				process.getParameters().setParameter("j2ee-websphere-server", "");
			}
		}
		// installMode goes through to each parameter's copy; registryLoad passes false and
		// addInstanceRegistry passes true.
		m_weblogicServer.copy(process, installMode);
		m_websphereServer.copy(process, installMode);
		m_weblogicStartedByNode.copy(process, installMode);
		m_javaHome.copy(process, installMode);
		m_type.copy(process, installMode);
		m_version.copy(process, installMode);	
	}

	public void registryLoad(SetupProcess process) throws PssInternalException
	{
		// Reloads the six registry-backed values with installMode false.
		copy(process, false);
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		//no server configuration
	}

	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException
	{
		// The instance registry is written first because its copy fills m_type and m_version,
		// which addClusterRegistry reads.
		SetupProcessAppTierJ2ee process = (SetupProcessAppTierJ2ee) setupProcess;
		
		// add config details
		addInstanceRegistry(process);
		
		//add cluster registry
		addClusterRegistry(process, instance);
	}
	
	public static String getClusterFolder(DbInstance dbInstance) throws PssInternalException
	{
		// For a cluster named c1 this gives /registry/clusters/j2ee/c1/, and the trailing slash
		// lets callers append file names directly.
		return "/registry/clusters/" + CLUSTERS_REGISTRY + "/" + dbInstance.getCluster().getName() + "/";
	}
	
	private void addClusterRegistry(SetupProcessAppTierJ2ee process, DbInstance instance) throws PssInternalException
	{
		if (!isClusterUpdateRequired(process, instance))
		{
			return;
		}
		
		String clusterFolder = getClusterFolder(instance);
		
		//default files
		handleDefaultFile(clusterFolder, "collector", process);
		handleDefaultFile(clusterFolder, "Custom", process);
		handleDefaultFile(clusterFolder, "InstrumenterConfigList", process);
		handleMeasurementsDefaultFile(clusterFolder, process);
		
		// For example, type WebLogic and version 10.3 yield EnhancedString.upper of "WebLogic
		// 10.3"; an exact type of Other replaces this with a fixed undefined string.
		String vendorAndVersion = EnhancedString.upper(m_type.getValue() + " " + m_version.getValue());
		if (m_type.getValue().equals("Other"))
		{
			vendorAndVersion = "undefined (version undefined)";
		}
		
		String path = clusterFolder + "collector/agent-config/vendor";
		RegistryWrapper.setValue(path, vendorAndVersion, process);
		// The vendor value is synced to this process's proxy right after it is written.
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
		
		// The cluster template is saved last, after all cluster files are in place.
		new ClusterTemplateRegistry(instance.getCluster()).save(process.getParameters());
	}

	private boolean isClusterUpdateRequired(SetupProcessAppTierJ2ee process, DbInstance instance) throws PssInternalException
	{
		SetupParameters parameters = process.getParameters();
		
		// Returns false unless setup-mode equals INSTALL, and also when cluster-another-instance
		// is true; an absent flag counts as false.
		if (!FactorySetupMode.INSTALL.equals(parameters.getParameterValue("setup-mode", true)))
		{
			return false;
		}
		if (parameters.getParameterValueAsBooleanWithDefault("cluster-another-instance", false))
		{
			return false; //duplicate instance, do not update cluster files
		}
		return true;
	}
	
	private void addInstanceRegistry(SetupProcessAppTierJ2ee process) throws PssInternalException
	{
		String path = process.getInstanceRegistryPath();
		
		// create instance's folder
		RegistryWrapper.createDir(path, process);
		
		//instance columns
		RegistryWrapper.setValue(path + "/jvm_id", process.getInstanceName(), process);
		// Every new instance starts with instrumentation level Low.
		RegistryWrapper.setValue(path + "/instrumentation_level", "Low", process);
		copy(process, true);	
		
		// The whole instance path is synced once, after all its values have been written.
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
	}

	private void handleMeasurementsDefaultFile(String clusterFolder, SetupProcess process) throws PssInternalException
	{
		String path = clusterFolder + "measurements";
		RegistryWrapper.createDir(path, process);
		
		// locate the vendor and version specific measurements.xml
		String serverType =  m_type.getValue();
		String serverVersion =  m_version.getValue();
		serverVersion = new EnhancedString(serverVersion).replaceAll("(Portal)", "");
		String pathUnderDefaults = "j2ee/metrics/" + serverType + "/" + serverVersion + "/measurements.xml";
		String defaultFilePath = RegistryDefaultFile.DEFAULTS_FOLDER + pathUnderDefaults;
		File defaultFile = new File(defaultFilePath);
	
		// use the specific file if it exists
		if (defaultFile.exists())
		{
			new RegistryDefaultFile(pathUnderDefaults).setToRegistry(path, process.getProxy());
		}
		else
		{
			// file does not exist, take standard measurements.xml
			SetupLogger.trace("specific defaults file (" + defaultFilePath + ") not found, using standard defaults");
			new RegistryDefaultFile("j2ee/measurements.xml").setToRegistry(path, process.getProxy());
		}
	}
	
	private void handleDefaultFile(String clusterFolder, String file, SetupProcess process) throws PssInternalException
	{
		// For example, file Custom creates the folder clusterFolder + Custom and loads it from
		// j2ee/Custom.xml.
		String path = clusterFolder + file;
		RegistryWrapper.createDir(path, process);

		new RegistryDefaultFile("j2ee/" + file + ".xml").setToRegistry(path, process.getProxy());
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{	
		// no needed
	}

	@Override
	public void registryRemovePerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException
	{	
		// The instance folder is deleted before the last-instance check, and the cluster folder is
		// removed only when that check holds.
		SetupProcessAppTierJ2ee process = (SetupProcessAppTierJ2ee) setupProcess;
		
		//remove instance registry
		RegistryWrapper.delete(process.getInstanceRegistryPath(), process);

		if (new SetupProcessAppTierWithCluster(process).isLastInstance())
		{
			RegistryWrapper.delete(getClusterFolder(instance), process);
		}
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierJ2eeCollector();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// Three installers are added in order: collector, instance, then agent control.
		Installers installers = new Installers();
		installers.addInstaller(new InstallerJ2eeCollector(process, installation));
		installers.addInstaller(new InstallerInstanceJ2ee(process));
		installers.addInstaller(new AgentControl(process, installation));
		return installers;
	}
}
