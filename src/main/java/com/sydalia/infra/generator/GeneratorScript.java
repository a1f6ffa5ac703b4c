/*
 * Fills the database with generated test entities described by XML parameter files, then syncs
 * every proxy. The constructor reads the "parameters" element and builds a Technology for each
 * child of "consts". doWork backs up the database, creates environments, and then creates, for
 * each requested instance, a server (if needed), an app tier, the instance, its add-on connections
 * and its installations. These steps share the ids of the last created server, instance and
 * installation in fields, so within handleInstance the server must exist before the instance, and
 * the instance before its connections and installations.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.db.EnhancedDbEnvironment;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityAppTier;
import com.sydalia.infra.setup.core.entities.EntityEnvironment;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.jdom.Element;

public class GeneratorScript {

	/**
	 * Holds every technology parsed from "consts"; determineInstalledTechnologies later replaces
	 * it with the filtered list used for random picks.
	 */
	ArrayList<Technology> m_allTechnologiesSettings = new ArrayList<Technology>();
	private ArrayList<EnhancedDbEnvironment> m_environments;
	private String m_instancePrefix;
	private int m_instancesAmount;
	private int m_environmentsAmount;
	private boolean m_addServerPerInstance;
	private String m_serverPrefix;
	private int m_port;
	private int m_clusterId;
	private String m_clusterDbId;
	private String m_clusterDbName;
	private boolean m_cloneCluster;
	private Technology m_technologySettings;
	/**
	 * Together with m_addServerPerInstance, this decides in handleServer whether a new server must
	 * be created.
	 */
	private boolean m_serverAdded = false;
	/**
	 * Set by addServer and read by addInstance and handleInstallation, so every instance and
	 * installation goes on the most recently added server.
	 */
	private int m_serverId;
	private String m_serverName;
	private int m_installationId;
	private int m_instanceId;

	protected static final String PARAMETERS = "parameters";
	protected static final int DEFAULT_PORT = 20702;

	/**
	 * Each argument is a parameter file, and the files are handled in order. The first exception
	 * is printed and stops the remaining files without a non-zero exit code.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("starting");

		if (args.length == 0) {
			System.err.println("specify parameters file name as argument");
			// Without arguments the process exits with status 1 before any work is done.
			System.exit(1);
		}

		try {
			for (String filePath : args) {
				new GeneratorScript(filePath).doWork();

				System.out.println("handling " + filePath + " done");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ctor
	 * 
	 * @param filePath
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public GeneratorScript(String filePath) throws Exception {
		Element root = new XmlBuilder(filePath).getRoot();
		Element main = root.getChild(PARAMETERS);
		String technologyCode = getConfiguration(main, "technology-code");
		m_instancePrefix = getConfiguration(main, "instances-prefix");
		m_instancesAmount = getConfigurationInt(main, "instances-amount");
		m_environmentsAmount = getConfigurationInt(main, "environments-amount");
		m_addServerPerInstance = getConfigurationBoolean(main, "add-server-per-instance");
		m_serverPrefix = getConfiguration(main, "server-prefix");
		m_port = getConfigurationInt(main, "server-port");
		// A missing, empty or zero "server-port" falls back to DEFAULT_PORT, so 0 can never be
		// used as a port.
		if (m_port == 0) {
			m_port = DEFAULT_PORT;
		}

		m_clusterId = getConfigurationInt(main, "cluster-id");
		// The database cluster name and id are read only when no cluster id is given; addInstance
		// creates a new cluster from them only if both are present.
		if (m_clusterId == 0) {
			m_clusterDbName = getConfiguration(main, "cluster-db-name");
			m_clusterDbId = getConfiguration(main, "cluster-db-id");
		}
		// Cloning is on unless "cluster-clone" is given and does not parse as true.
		m_cloneCluster = getConfigurationBooleanWithDefault(main, "cluster-clone", true);

		// technologies
		Iterator<Element> consts = root.getChild("consts").getChildren().iterator();

		while (consts.hasNext()) {
			Element constElement = consts.next();
			Technology technology = new Technology(constElement);
			m_allTechnologiesSettings.add(technology);

			// If several consts share the requested code, the last one wins because each match
			// overwrites the field.
			if (technology.getTechnologyCode().equals(technologyCode)) {
				m_technologySettings = technology;
			}
		}

		// A code of "*" leaves m_technologySettings null, which makes updateDb pick a random
		// technology for each instance.
		if (m_technologySettings == null && !"*".equals(technologyCode)) {
			throw new Exception("technology (" + technologyCode + ") not found");
		}

	}

	protected boolean getConfigurationBoolean(Element main, String name) throws Exception {
		return getConfigurationBooleanWithDefault(main, name, false);
	}

	private boolean getConfigurationBooleanWithDefault(Element main, String name, boolean defaultValue) throws Exception {
		String value = getConfiguration(main, name);
		if (value == null) {
			return defaultValue;
		} else {
			// Boolean parsing yields true only for "true" in any letter case. Any other text, such
			// as "yes", gives false rather than the default.
			return new Boolean(value).booleanValue();
		}
	}

	protected int getConfigurationInt(Element main, String name) throws Exception {
		String value = getConfiguration(main, name);
		if (value == null) {
			return 0;
		} else {
			// Non-numeric text throws NumberFormatException out of the constructor.
			return Integer.parseInt(getConfiguration(main, name));
		}
	}

	protected String getConfiguration(Element main, String name) throws Exception {
		// A missing child and an empty one are both reported as null after a warning, so callers
		// apply their own defaults.
		String value = main.getChildText(name);
		if ((value == null) || (value.length() == 0)) {
			System.out.println("Warning: No value was provided for parameter (" + name + ")");
			return null;
		} else {
			return value;
		}
	}

	public void doWork() throws Exception {
		// The previous main-thread flag is kept so it can be restored once sync finishes.
		boolean isMain = MainThread.isMainThread();
		MainThread.setMainThread(true);

		// The backup and the check both run before any database change is made.
		Utils.backupDb();
		Utils.verifyI3fpUp();

		updateDb();

		sync();

		MainThread.setMainThread(isMain);
	}

	private void sync() throws PssInternalException {
		// Every proxy returned by loadAll(true) is synced after all entities have been written.
		for (DbProxy proxy : DbProxies.loadAll(true)) {
			SyncProxy.syncToProxy(proxy.getId(), true, true, true, true, false);
		}
	}

	private void updateDb() throws Exception {
		// Environments are created before the technology list is filtered and before any instance
		// is built.
		Environment.doWork(m_environmentsAmount);
		determineInstalledTechnologies();

		for (int currentInstanceNumber = 0; currentInstanceNumber < m_instancesAmount; currentInstanceNumber++) {
			System.out.println("handling instance " + (currentInstanceNumber + 1) + " of " + m_instancesAmount + "...");

			// A fixed technology was chosen from the unfiltered list in the constructor, so
			// filtering does not affect it.
			if (m_technologySettings != null) {
				handleInstance(m_technologySettings);
			} else {
				// If filtering left no technology, nextInt(0) throws IllegalArgumentException and
				// stops the run.
				int i = new Random().nextInt(m_allTechnologiesSettings.size());
				Technology tech = m_allTechnologiesSettings.get(i);
				System.out.println("Technology type: " + tech.getTechnologyCode());
				handleInstance(tech);
			}
		}
	}

	private void determineInstalledTechnologies() throws PssInternalException {
		DbInstallations installations = DbInstallations.loadAll(false);
		List<DbInstallation> list = installations;
		
		ArrayList<Technology> filteredTechnologies = new ArrayList<Technology>();
		for (Technology tech: m_allTechnologiesSettings) {
			for (DbInstallation installation : list) {
				// A technology is kept only if some installation has the same product code and a
				// FOCAL installation code. The break stops it from being added twice.
				if(tech.getProductCode().equals(installation.getProduct().getCode()) && installation.getType().getInstallationCode() == InstallationCodeFocal.FOCAL ) {
					filteredTechnologies.add(tech);
					break;
				}
			}
		}
		
		// The unfiltered list is dropped from here on.
		m_allTechnologiesSettings = filteredTechnologies	;
	}

	private void handleInstance(Technology technologySettings) throws Exception {
		// Once an OS technology is handled, the field stays true, so every later instance in this
		// run also gets its own server.
		if (technologySettings.getTechnologyCode().equals("OS")) {
			m_addServerPerInstance = true;
		}

		handleServer();

		// The environment is picked randomly for each instance, independently of the server.
		EnhancedDbEnvironment env = handleEnvironment();

		DbAppTier apptier = handleAppTier(technologySettings, env);
		addInstance(technologySettings.getTechnologyCode(), apptier);
		handleInstanceConnections(technologySettings.getProductCode());

		handleInstallations(technologySettings.getInstallations());
	}

	/**
	 * Picks a random environment; on first use makes sure the default
	 * environment exists and loads all environments.
	 */
	private EnhancedDbEnvironment handleEnvironment() throws PssInternalException {
		// The list is loaded once, on the first call. Environments added after that, apart from
		// the Default one ensured here, are not seen by later picks.
		if (m_environments == null) {
			addDefaultEnvironment();

			DbEnvironments envs = DbEnvironments.loadAll();
			m_environments = new ArrayList<EnhancedDbEnvironment>(envs.getList());
		}

		int i = new Random().nextInt(m_environments.size());

		return m_environments.get(i);
	}

	private void handleInstallations(LinkedList<Installation> installations) throws Exception {
		for (Installation installation : installations) {
			// Each installation of the technology is linked to the instance just created, through
			// m_instanceId.
			handleInstallation(installation.getProductCode(), installation.getInstallationCode(), false, true);
		}
	}

	private void handleInstanceConnections(String techProductCode) throws Exception {
		Parameters parms = new Parameters();
		parms.setParameter("product_code", techProductCode);
		// Add-ons are looked up for the first proxy only.
		parms.setParameter("proxy_id", DbProxy.loadFirst().getId());
		I3DbQuery query = new I3DbQuery("GetProductAddOns", "in_wizards70.xml", parms);

		// Each add-on row names a product and installation code, and each is resolved to an
		// installation and linked to the current instance.
		while (query.skipToNextRow()) {
			String productCode = query.getCurrentRowColumnValue("ADD_ON_PRODUCT_CODE");
			String installationCode = query.getCurrentRowColumnValue("ADD_ON_INSTALLATION_CODE");
			handleInstanceConnection(productCode, installationCode);
		}
	}

	private void handleInstanceConnection(String product, String installation) throws Exception {
		Parameters parms = new Parameters();
		parms.setParameter("product_code", product);
		parms.setParameter("installation_code", installation);

		I3DbQuery query = new I3DbQuery("GetInstallationByInstallationCode", "in_in_predefined_queries.xml", parms);

		// Only the first matching installation is linked; if no row matches, nothing is linked.
		if (query.skipToNextRow()) {
			int id = query.getCurrentRowColumnValueAsInteger("INSTALLATION_ID");
			handleInstanceConnection(id);
		}
	}

	private void handleInstanceConnection(int id) throws Exception {
		// m_instanceId comes from the last addInstance call, so this must run after it.
		DbInstance dbInstance = DbInstance.loadById(m_instanceId, true);
		DbInstallation dbInstallation = DbInstallation.loadById(id, true);
		DbInstanceInstallation instanceInstallation = new DbInstanceInstallation(dbInstance, dbInstallation, true);
		instanceInstallation.addOrUpdate();
	}

	private DbAppTier handleAppTier(Technology technologySettings, EnhancedDbEnvironment env) throws Exception {
		DbAppTier apptier = null;

		// For example, environment id 3 and app tier id 7 give 3 * 1000 + 7 = 3007.
		int apptierId = env.getId() * 1000 + technologySettings.getAppTierId();

		// OS app tiers are found by environment and the name "OS", while all others are found by
		// the derived id. Either way, the id computed above is used when one is created.
		if (new TechnologyCodeOs().equals(technologySettings.getTechnologyCode())) {
			apptier = DbAppTier.loadByEnvironmentAndName(env, "OS", false);
		} else {
			apptier = DbAppTier.loadById(apptierId, false);
		}
		// An existing app tier is reused as is, without updating its settings.
		if (apptier != null) return apptier;

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologySettings.getTechnologyCode());
		apptier = new DbAppTier(apptierId, true);

		// The name is validated against the technology before any field is set or anything is
		// stored.
		EntityAppTier.validateName(technologySettings.getAppTierName(), null, technologyCode);
		apptier.setName(technologySettings.getAppTierName());
		apptier.setEnvironment(env);
		apptier.setTechnology(DbTechnology.loadByCode(technologySettings.getTechnologyCode(), true));
		apptier.setOrder(0);
		apptier.setTechnologyType(DbTechnologyType.loadByCode(technologySettings.getAppTierType(), false));
		apptier.setFrontEnd(false);
		apptier.setTacOrder(0);
		apptier.setSprOrder(0);
		apptier.addOrUpdate();
		return apptier;
	}

	private static void addDefaultEnvironment() throws PssInternalException {
		DbEnvironment defaultEnvironment = DbEnvironment.loadSystemEnvironmentByName("Default", false);
		// The Default environment is created only when it does not already exist.
		if (defaultEnvironment != null) return;

		new EntityEnvironment("Default").add(DbProxy.loadFirst());
	}

	private void addInstance(String technologyString, DbAppTier dbApptier) throws Exception {
		String instanceName = null;

		if (technologyString.equals("OS")) {
			// An OS instance takes the name of its server instead of a generated one.
			instanceName = m_serverName;
		} else {
			instanceName = m_instancePrefix + "_" + Utils.getMaxGenerated("PS_INCE_INSTANCE", "INCE_NAME", m_instancePrefix);
		}

		DbInstance dbInstance = new DbInstance();
		dbInstance.setName(instanceName);
		dbInstance.setTechnology(DbTechnology.loadByCode(technologyString, true));
		dbInstance.setServer(DbServer.loadById(m_serverId, true));
		dbInstance.setEnabled(true);
		dbInstance.setMonitored(true);

		// Only the web technology gets the WEB application code.
		if (technologyString.equals(new TechnologyCodeWeb().getCode())) {
			dbInstance.setApplicationCode(ApplicationCode.WEB.getCode());
		}

		// A configured cluster id is either shared directly or cloned into a new cluster named
		// "instance(server)".
		if (m_clusterId != 0) {
			DbCluster dbCluster = DbCluster.loadById(m_clusterId, true);
			if (!m_cloneCluster) {
				dbInstance.setCluster(dbCluster);
			} else {
				DbCluster dbClusterCloned = new DbCluster();
				dbCluster.clone(dbClusterCloned);
				dbClusterCloned.setName(instanceName + "(" + m_serverName + ")");
				dbClusterCloned.addOrUpdate();
				dbInstance.setCluster(dbClusterCloned);
			}
			dbInstance.setClusterData("1");

		} else if ((m_clusterDbId != null) && (m_clusterDbName != null)) {
			DbCluster dbCluster = new DbCluster();
			dbCluster.setName(instanceName + "(" + m_serverName + ")");
			dbCluster.setProxy(DbProxy.loadFirst());
			dbCluster.setTechnology(DbTechnology.loadByCode(technologyString, true));
			dbCluster.setPhysicalId(m_clusterDbId);
			dbCluster.setPhysicalName(m_clusterDbName);
			dbCluster.setType("SA");
			dbCluster.addOrUpdate();
			dbInstance.setCluster(dbCluster);
			dbInstance.setClusterData("1");
		}

		dbInstance.addOrUpdate();

		// Only a shared existing cluster has its instance info refreshed, and only after the
		// instance has been stored.
		if (m_clusterId != 0 && !m_cloneCluster) {
			Cluster cluster = new Cluster(m_clusterId);
			cluster.updateInstancesInfo();
		}

		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technologyString);

		// The entity is built with the same name, server and cluster as the stored instance, and
		// with an availability SLA threshold of 98.
		EntityInstance instance = new EntityInstance(instanceName, technologyCode, DbServer.loadById(m_serverId, true), dbApptier.getEnvironment().getName(), dbApptier.getName());
		instance.setAvailabilitySlaThreshold(98);
		instance.setCluster(dbInstance.getCluster());
		instance.add();

		// keep id for handle instance connection
		m_instanceId = instance.getDbInstance(false, true).getId();

	}

	private void handleServer() throws Exception {
		// When servers are shared, only the first call creates one; later instances reuse
		// m_serverId.
		if ((m_addServerPerInstance == false) && (m_serverAdded)) return;

		addServer();
		m_serverAdded = true;
	}

	private void addServer() throws Exception {
		// The suffix comes from Utils.getMaxGenerated for the server name column and prefix,
		// queried fresh each time.
		m_serverName = m_serverPrefix + "_" + Utils.getMaxGenerated("PS_INSM_SERVER_MACHINE", "INSM_NAME", m_serverPrefix);
		DbServer dbServer = new DbServer();
		dbServer.setName(m_serverName);
		dbServer.setFullName(m_serverName);
		dbServer.setCpus(1);
		dbServer.setCores(1);
		// Every generated server gets the same fixed hardware, folder and Windows OS values; only
		// the name and port vary.
		dbServer.setBits(32);
		dbServer.setEnabled(true);
		dbServer.setMonitored(true);
		dbServer.setInstallationFolder("D:\\i3\\server1");
		dbServer.setOsFlavor(new OsFlavorWindows());
		dbServer.setInstallationAgent(true);
		dbServer.setJre(true);
		dbServer.setPort(m_port);
		dbServer.setProxy(DbProxy.loadFirst());
		dbServer.setOsType(new OsTypeWindows());
		dbServer.setOsVersion(new OsVersion("5.0"));
		dbServer.setOsHardwareModel("x86");
		dbServer.setRelay(false);
		dbServer.addOrUpdate();
		// This id is what addInstance and handleInstallation read to place later entities on this
		// server.
		m_serverId = dbServer.getId();

		// Each new server gets an "IN"/"INBA" installation, which is not linked to any instance.
		handleInstallation("IN", "INBA", true, false);
	}

	private void handleInstallation(String productCode, String installationCode, boolean selfFocal, boolean connectToInstance) throws Exception {
		DbServer server = DbServer.loadById(m_serverId, true);
		EntityInstallation installation = new EntityInstallation(server, RegisteredProducts.getInstance().produceProduct(productCode),
				RegisteredProducts.getInstance().produceInstallation(installationCode));
		DbInstallation dbInstallation = installation.add();
		// The id is kept so handleInstanceConnection can link this installation to the current
		// instance.
		m_installationId = dbInstallation.getId();

		if (connectToInstance) {
			handleInstanceConnection(m_installationId);
		}
	}

}
