/*
 * Registers a DB2 instance with the setup framework, covering both its registry files and its
 * database records. Adding or editing writes default XML files into the instance and product
 * registry directories and copies the setup parameters into the registry. It then rebuilds a JDBC
 * connection pool named after the instance and its server, and pushes the touched registry paths
 * to the process proxy. Removal deletes the registry directories, deletes the cluster directory
 * only when the cluster has a single instance, and drops the pool. On the database side, install
 * mode attaches a found or newly created cluster to the instance, and add, edit and remove each
 * call the SAP inter-point handler.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceDb2 extends InstallerInstance {

	/**
	 * Each field pairs a setup parameter name with a registry path under the instance directory.
	 * These initializers run after the superclass constructor returns, so the paths are built from
	 * the setup process state at that moment.
	 */
	private RegistryParameter m_db2_instance = new RegistryParameter("db2-instance", getInstanceRegistryPathWithSlash() + "db2-instance");
	private RegistryParameter m_database = new RegistryParameter("db2-database", getInstanceRegistryPathWithSlash() + "database");
	private RegistryParameter m_partition = new RegistryParameter("db2-partition", getInstanceRegistryPathWithSlash() + "partition");
	private RegistryParameter m_clusterType = new RegistryParameter("db2-cluster-type", getInstanceRegistryPathWithSlash() + "cluster-type");
	private RegistryParameter m_db2Port = new RegistryParameter("db2-port", getInstanceRegistryPathWithSlash() + "db2-port");
	private RegistryParameter m_db2Version = new RegistryParameter("db2-version", getInstanceRegistryPathWithSlash() + "db2-version");
	private RegistryParameter m_db2Home = new RegistryParameter("db2-home", getInstanceRegistryPathWithSlash() + "db2-home");
	/**
	 * This three-argument form also gives a second path inside the shared cluster directory, which
	 * is why copy creates that directory before copying any parameter.
	 */
	private RegistryParameter m_user = new RegistryParameter("db2-user", getInstanceRegistryPathWithSlash() + "connection/user", getClusterRegistryPath() + "db2-user");
	private RegistryParameterEncrypted m_password = new RegistryParameterEncrypted("db2-encrypted-password", getInstanceRegistryPathWithSlash() + "connection/password", true);
	private RegistryParameter m_tablespace = new RegistryParameter("db2-tablespace", getInstanceRegistryPathWithSlash() + "schema/tablespace", getClusterRegistryPath() + "db2-tablespace");
	private RegistryParameter m_tablespaceContainer = new RegistryParameter("db2-tablespace-container", getInstanceRegistryPathWithSlash() + "schema/tablespace-container", getClusterRegistryPath() + "db2-tablespace-container");
	/**
	 * These two parameters live under the product directory rather than the instance directory.
	 */
	private RegistryParameter m_installSapInterPoint = new RegistryParameter("install-sap-inter-point", getProductRegistryPath() + "/pss_sap_interpoint");
	private RegistryParameter m_installStorage = new RegistryParameter("install-storage", getProductRegistryPath() + "/pss_install_storage");
	private RegistryParameter m_db2Bits = new RegistryParameter("db2-bits", getInstanceRegistryPathWithSlash() + "db2-bits");


	/////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	/////////////////////////////////////////////////////////////////////////

	public InstallerInstanceDb2(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	// REGISTRY
	//
	////////////////////////////////////////////////////////////////////////
	@Override
	protected void registryAdd() throws PssInternalException {
		// copyDefaults must run first because it creates the instance and product directories that
		// copy and the sync step rely on. syncRegistry runs last so the proxy receives all the
		// writes made above.
		copyDefaults();
		copy(true, null);
		createPool();
		
		syncRegistry();
	
	}
	
	private void syncRegistry() throws PssInternalException{
		// The same four paths are pushed to the one proxy id. The pool registry path is included
		// because createPool rewrites it.
		QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(), this.getSetupProcess().getProxy().getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath(getProductRegistryPath(), this.getSetupProcess().getProxy().getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath(getClusterRegistryPath(), this.getSetupProcess().getProxy().getId(), false);
		QuickRegistryFileSync.syncFileToProxyByPath("registry/connection-pools/jdbc/pools", this.getSetupProcess().getProxy().getId(), false);
	}

	@Override
	protected void registryRemove() throws PssInternalException {
		RegistryWrapper.delete(getInstanceRegistryPath(), this.getSetupProcess());
		RegistryWrapper.delete(getProductRegistryPath(), this.getSetupProcess());
		
		// The cast throws ClassCastException if the process is not a SetupProcessAppTierDb2. The
		// cluster is read so its instances can be counted.
		DbCluster cluster = ((SetupProcessAppTierDb2) this.getSetupProcess()).getDbInstance().getCluster();
		DbInstances instances = DbInstances.loadByCluster(cluster, true);

		// The cluster directory is deleted only when exactly one instance is loaded for the
		// cluster. With two or more, the directory stays for the others, and with zero it also
		// stays.
		if (instances.size() == 1) {
			RegistryWrapper.delete(getClusterRegistryPath(), this.getSetupProcess());
		}
		
		removePool();

	}
	private void removePool() throws PssInternalException{
		SetupProcessAppTier setupProcess = (SetupProcessAppTier) this.getSetupProcess();
		String instanceServer = setupProcess.getInstanceServerName();
		String instanceName = setupProcess.getInstanceName();
		
		// This must build the same name as createPool, or the pool would be left behind. For
		// example, instance "PROD" on server "srv1" gives "PROD-srv1".
		String poolNameForConfigurationServer = instanceName + "-" + instanceServer;
		
		RegistryConnectionPool pool = new RegistryConnectionPool(poolNameForConfigurationServer,setupProcess.getProxy());
		pool.remove();
	}

	@Override
	protected void registryEdit() throws PssInternalException {
		// Edit runs the full add path, so defaults are rewritten, parameters are copied with
		// isInstall true, and the pool is rebuilt.
		registryAdd();
	}

	private void copyDefaults() throws PssInternalException {

		String instanceRegistryPath = getInstanceRegistryPath();
		RegistryWrapper.createDir(instanceRegistryPath, this.getSetupProcess());
		RegistryDefaultFile instanceRegistryDefault = new RegistryDefaultFile("db2/ud-col-instance.xml");
		instanceRegistryDefault.setToRegistry(instanceRegistryPath,this.getSetupProcess().getProxy());

		
		String productRegistryPath = getProductRegistryPath();
		RegistryWrapper.createDir(productRegistryPath, this.getSetupProcess());
		RegistryDefaultFile productRegistryDefault = new RegistryDefaultFile("db2/ud-col-product.xml");
		productRegistryDefault.setToRegistry(productRegistryPath,this.getSetupProcess().getProxy());
				
	}
	
	private void createPool() throws PssInternalException{
		// recreate the connection pool for this instance
		SetupProcessAppTier setupProcess = (SetupProcessAppTier) this.getSetupProcess();
		String instanceServer = setupProcess.getInstanceServerName();
		String instanceName = setupProcess.getInstanceName();
		
		String poolNameForConfigurationServer = instanceName + "-" + instanceServer;
		// The pool's host is the full name of the DB server found on this proxy under the instance
		// server name.
		String physicalHost = DbServer.loadByProxyAndName(setupProcess.getProxy(),instanceServer, false, true).getFullName();

		String userName = setupProcess.getParameters().getParameterValue("db2-user", true);
		String version = setupProcess.getParameters().getParameterValue("db2-version", true);
		String sid = setupProcess.getParameters().getParameterValue("db2-database", true);
		// The password is read in clear form and then encrypted with I3Encrypt before it is handed
		// to the pool definition.
		String password = new I3Encrypt().encrypt(setupProcess.getParameters().getPasswordParameterValueAsClear("db2-encrypted-password", true));
		int port = setupProcess.getParameters().getParameterValueAsInteger("db2-port", true);
		
		RegistryConnectionPool pool = new RegistryConnectionPool(poolNameForConfigurationServer,setupProcess.getProxy());
		// Any existing pool with this name is removed first, so repeated add or edit calls rebuild
		// the pool instead of keeping the old definition.
		pool.remove();


		try{
			ConnectionPoolsDefinition.getInstance().addPool(poolNameForConfigurationServer, DBTypes.DB2, version, userName, password, physicalHost, port, sid, 10, 10000, 0, false, false, instanceName , 
					null, pool.getPrefixForCreatePool());
		}catch(PssInternalException e) {
			// When the general ignore setting is off, the error propagates and aborts registryAdd
			// before syncRegistry runs. When it is on, the error is traced and the setup continues
			// with no pool.
			if (!SetupRegistrySettings.getInstance().getSettingGeneralIgnore())
				throw e;
			SetupLogger.trace(e, "ignoring connection pool error - due to global ignore errors. Connection pool is not created");
		}   

	}




	/**
	 * Loading copies the parameters with isInstall false and passes the password set through to
	 * the encrypted parameter only.
	 */
	public void registryLoad(LoadPasswords passwordsToSetVerifiyOnly)
			throws PssInternalException {
		copy(false, passwordsToSetVerifiyOnly);
	}

	private String getInstanceRegistryPathWithSlash() throws PssInternalException {
		// The instance path has a slash appended for the field paths. The cluster path already
		// ends with one.
		return getInstanceRegistryPath() + "/";
	}

	private String getInstanceRegistryPath() throws PssInternalException {
		return RegisteredProductDb2.getInstanceRegistryPath(this.getSetupProcess());
	}

	private String getProductRegistryPath() throws PssInternalException {
		return RegisteredProductDb2.getProductRegistryPath(this.getSetupProcess());
	}

	private String getClusterRegistryPath() throws PssInternalException {
		return getClusterRegistryPath(this.getSetupProcess());
	}
	
	public static String getClusterRegistryPath(SetupProcess setupProcess) throws PssInternalException {
		// The name and physical id are joined the same way as the cluster name in dbAddCluster.
		// For example, "main" and "7" give "registry/clusters/db2/main-7/".
		return "registry/clusters/db2/" +
				setupProcess.getParameters().getParameterValue("db2-cluster-name", true) + "-" + setupProcess.getParameters().getParameterValue("db2-cluster-phys-id", true) + "/";
	}

	private void copy(boolean isInstall, LoadPasswords passwordsToSetVerifiyOnly) throws PssInternalException {
		
		// The cluster directory is created before any copy because several parameters carry paths
		// inside it.
		RegistryWrapper.createDir(getClusterRegistryPath(), this.getSetupProcess());
		
		m_db2_instance.copy(this.getSetupProcess(), isInstall);
		m_database.copy(this.getSetupProcess(), isInstall);
		m_partition.copy(this.getSetupProcess(), isInstall);
		m_clusterType.copy(this.getSetupProcess(), isInstall);
		m_db2Port.copy(this.getSetupProcess(), isInstall);
		m_db2Version.copy(this.getSetupProcess(), isInstall);
		m_db2Home.copy(this.getSetupProcess(), isInstall);
		m_user.copy(this.getSetupProcess(), isInstall);
		// The password parameter is the only one that receives the LoadPasswords argument.
		m_password.copy(this.getSetupProcess(), isInstall, passwordsToSetVerifiyOnly);
		m_tablespace.copy(this.getSetupProcess(), isInstall);
		m_tablespaceContainer.copy(this.getSetupProcess(), isInstall);
		m_installSapInterPoint.copy(this.getSetupProcess(), isInstall);
		m_installStorage.copy(this.getSetupProcess(), isInstall);
		m_db2Bits.copy(this.getSetupProcess(), isInstall);
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	// DB
	//
	////////////////////////////////////////////////////////////////////////
	@Override
	protected EntityInstance getEntityInstance() throws PssInternalException {
		final EntityInstance entityInstance = super.getEntityInstance();
		
		// Only INSTALL mode looks up or creates a cluster. Other modes return the entity exactly
		// as the superclass built it.
		if (this.getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)){
			DbCluster cluster = dbAddCluster();
			entityInstance.setCluster(cluster);
		}
		
		return entityInstance;
	}
	
	@Override
	protected DbInstance dbAdd() throws PssInternalException {
		
		DbInstance res = super.dbAdd();
		
		// The inter-point handler runs after the base record is added and is given the parameter
		// names to read.
		SapInterPointInstance.handleFromInstaller(this.getSetupProcess(), 
				"install-sap-inter-point", "db2-sap-system-name");
	
		return res;
	}
	
	@Override
	protected void doEdit() throws PssInternalException {
		super.doEdit();
		SapInterPointInstance.handleFromInstaller(this.getSetupProcess(), 
				"install-sap-inter-point", "db2-sap-system-name");
		
	}
	
	@Override
	protected void dbRemove() throws PssInternalException {
		
		// The cluster removal and the inter-point handler run before the base removal.
		SetupProcessAppTierWithCluster clusterSetupProcess = new SetupProcessAppTierWithCluster(this.getSetupProcess());
		clusterSetupProcess.dbRemoveCluster();
		SapInterPointInstance.handleFromInstaller(this.getSetupProcess(), 
				"install-sap-inter-point", "db2-sap-system-name");
		super.dbRemove();
	}
	
	private DbCluster dbAddCluster() throws PssInternalException {
		// The cluster name is built from the same two parameters as the registry path, for example
		// "main-7".
		String clusterName = this.getParameters().getParameterValue("db2-cluster-name", true) + "-" + this.getParameters().getParameterValue("db2-cluster-phys-id", true);
		
		DbCluster res = DbCluster.loadByProxyTechnologyAndName(getSetupProcess().getProxy(), RegisteredProductDb2.TECHNOLOGY_DB2, clusterName, false);
		
		// A null result means no cluster with this name exists for the proxy and the DB2
		// technology, so one is created. An existing cluster is reused unchanged.
		if (res == null) {
			res = createCluster(clusterName);
		}
		
		return res;
	}
	/**
	 * The new cluster takes its type, physical id and physical name straight from the setup
	 * parameters, while its name is the combined "name-id" value. add() is called once every field
	 * is set.
	 */
	private DbCluster createCluster(String clusterName) throws PssInternalException {
		DbCluster res = new DbCluster();
		
		res.setTechnology(RegisteredProductDb2.TECHNOLOGY_DB2);
		res.setName(clusterName);
		res.setProxy(getSetupProcess().getProxy());
		
		res.setType(getParameters().getParameterValue("db2-cluster-type", true));
		res.setPhysicalId(getParameters().getParameterValue("db2-cluster-phys-id", true));
		res.setPhysicalName(getParameters().getParameterValue("db2-cluster-name", true));
		
		res.add();
		
		return res;
	}
	
}
