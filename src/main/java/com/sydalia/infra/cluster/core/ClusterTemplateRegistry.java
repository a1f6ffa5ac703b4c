package com.sydalia.infra.cluster.core;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * This class saves, handles and loads cluster template information (installation
 * folder and os type of the collector server) to and from the cluster registry tree.
 */
public class ClusterTemplateRegistry {

	private static final String SERVER_FOLDER = "server-folder";
	private static final String SERVER_OS = "server-os";
	private String     m_registryPath;
	private DbProxy m_proxy;
	
	/**
	 * Creates object that help saving and loading cluster template data to and from the registry.
	 */
	public ClusterTemplateRegistry(DbCluster dbCluster) throws PssInternalException {
		this(dbCluster.getTechnology().getTechnologyCode(), dbCluster.getName(), dbCluster.getProxy());
	}	
	
	/**
	 * Creates object that help saving and loading cluster template data to and from the registry.
	 */
	public ClusterTemplateRegistry(TechnologyCode technologyCode, String clusterName, DbProxy proxy) throws PssInternalException {
		this.m_proxy = proxy;
		// Only J2EE and Web clusters get a technology segment. For example, a J2EE cluster "c1"
		// gives "/registry/clusters/j2ee/c1/template_settings".
		m_registryPath = "/registry/clusters/";
		if(technologyCode.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE)){
			m_registryPath += "j2ee";
		} else if(technologyCode.equals(RegisteredProductWeb.TECHNOLOGY_WEB)) {
			m_registryPath += "www";
		}
		m_registryPath += "/" + clusterName + "/template_settings";
	}
	
	/**
	 * Saves needed cluster's template data to registry.
	 */
	public boolean save(SetupParameters setupParams) throws PssInternalException {
		// Saving happens only in install mode, only for a cluster, and only for the first
		// instance. Any other case returns false and writes nothing.
		if(!FactorySetupMode.INSTALL.equals(setupParams.getParameterValue("setup-mode", true))) {
			return false;
		}
		
		if(!setupParams.getParameterValueAsBoolean("is-cluster", true)) {
			return false;
		}
		
		// When "cluster-another-instance" is absent it counts as false. An added instance keeps
		// the template saved by the first one.
		if(setupParams.getParameterValueAsBooleanWithDefault("cluster-another-instance", false)) {
			return false;
		}
		
		String collectorServerName = setupParams.getParameterValue("collector-server-machine-name", true); 
		// The folder and OS type are taken from the collector server, which is looked up by name
		// on this proxy.
		DbServer server = DbServer.loadByProxyAndName(m_proxy, collectorServerName, false, true);
		// The directory is created before the two values are written beneath it.
		QuickRegistry.createDir(m_registryPath, m_proxy);
		QuickRegistry.setValue(m_registryPath + "/" + SERVER_FOLDER, server.getInstallationFolder(), m_proxy);
		QuickRegistry.setValue(m_registryPath + "/" + SERVER_OS, server.getOsType().toString(),m_proxy);
		// Sync runs only after both values are set, so the server's proxy receives both in one
		// pass.
		QuickRegistryFileSync.syncFileToProxyByPath(m_registryPath, server.getProxy().getId(), false);
		
		return true;
	}
	
	/**
	 * Gets the installation folder of collector server.
	 * @return The cluster template installation folder
	 */
	public String getInstallationFolder() throws PssInternalException {
		return getSetting(SERVER_FOLDER);
	}
	
	/**
	 * Gets the os type of collector server.
	 * @return The cluster template os type
	 */
	public OsType getOsType() throws PssInternalException {
		// The OS type is stored with toString and read back with getByDbName. The two forms must
		// match, or the lookup fails.
		String osType = getSetting(SERVER_OS);
		return new FactoryOsType().getByDbName(osType);
	}
	
	private String getSetting(String seetingName) throws PssInternalException {
		String registryPath = this.m_registryPath + "/" + seetingName;
		return QuickRegistry.getValue(registryPath,m_proxy);
	}

}
