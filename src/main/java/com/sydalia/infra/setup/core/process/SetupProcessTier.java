/*
 * Base for application-tier setup processes, where each subclass supplies the instance technology
 * and the parameter key that holds the server name. All state lives in the shared setup
 * parameters. loadSelfParameters finds an existing instance by id or by unique name and writes its
 * name, server and proxy id back into those parameters. getNiceName, getInstanceServerName,
 * getDbInstance and isSameEntity then read those values. The class also appends the tier-specific
 * collection entries and installers to those of its parent, and strips detected network parameters
 * before saving. The static produce method builds a process for an existing instance by filling
 * parameters and handing them to the setup process factory.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessAppTierWithCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierAgentType;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierApplication;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierApplicationNameValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierCheckEdition;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierDbmsType;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierInstanceAlreadyInstalled;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierInstanceInRemovalProcess;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierNameValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierPermissionsCheck;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierProxyValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceEnabled;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceId;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierSyntaxMandatoryInstanceServer;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierUninstallHistoricalDataSupported;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierUninstallInstanceDependencies;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierUninstallSetMonitoredParameters;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierUninstallShowHistoricalData;
import com.sydalia.infra.setup.components.installers.instance.InstallerFocalOptionalUninstallActionItem;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceIdAllocation;
import com.sydalia.infra.setup.components.installers.instance.InstallerRemovalStateActionItemAdd;
import com.sydalia.infra.setup.components.installers.instance.InstallerRemovalStateActionItemRemove;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.recommend.EntryApptierRecommendParameters;
import com.sydalia.infra.setup.core.recommend.InstallerDeleteRecommendation;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.HashSet;

public abstract class SetupProcessTier extends SetupProcess implements SetupProcessRenameMoveInterface {
//-----------
// Constants
//-----------

	// Prefix for every application tier setup process name
	public static final String SETUP_PROCESS_NAME_PREFIX = "apptier-";
	// Parameters
	public static final String PARAMETER_INSTANCE_NAME = "instance-name";
	public static final String PARAMETER_APPTIER_NAME = "apptier-name";
	public static final String PARAMETER_ENVIRONMENT_NAME = "environment-name";
	public static final String PARAMETER_RECOVERED_INSTANCE_ID_ENABLED = "recovered-instance-id-enabled";
	public static final String PARAMETER_RECOVERED_INSTANCE_ID = "recovered-instance-id";
	public static final String PARAMETER_ALLOCATED_INSTANCE_ID = "allocated-instance-id";
	public static final String PARAMETER_ADDON_NETWORK_PORTS = "network-ports";
	public static final String PARAMETER_INSTANCE_ID = "instance-id";
	public static final String PARAMETER_UNINSTALL_IGNORE = "uninstall-ignore";
	public static final String PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE = "detected-network-kernel-device";
	public static final String PARAMETER_DETECTED_DISTRIBUTED_NETWORK = "detected-distributed-network";
	public static final String PARAMETER_DETECTED_PHYSICAL_SERVER = "detected-physical-server";
	public static final String PARAMETER_DETECTED_NETWORK_IPS = "detected-network-ips";
	public static final String PARAMETER_UNINSTALL_RUN_SCRIPTS = "uninstall-run-scripts";
	public static final String PARAMETER_SHOW_HISTORICAL_DATA = "show-historical-data";
	public static final String PARAMETER_HISTORICAL_DATA_SUPPORTED = "historical-data-supported";
	/**
	 * Read only in edit mode by getInstanceByIdAndVerifyExists; when it is true there, an existing
	 * but unmonitored instance passes verification instead of being rejected.
	 */
	public static final String PARAMETER_ALLOW_UNMONITORED_HANDLING = "allow-umonitored-handling"; //allow to select an instance which is not monitored
	
	public static final String PARAMETER_APPLICATION_TYPE_FILTER = "application-type-filter";
		
	// id of the recommend instance that was selected for this setup 
	public static final String PARAMETER_RECOMMEND_ID = "recommend-id";
	
	// sub-parameter of the network ports complex parameter
	public static final String COMPLEX_SUB_PARAMETER_ADDON_NETWORK_PORTS = "port";

//-----------------------------------
// Abstract properties and methods
//-----------------------------------

	public abstract TechnologyCode getInstanceTechnology();

	/**
	 * Subclasses name the parameter key that holds the server name. getNiceName,
	 * getInstanceServerName and loadSelfParameters all read or write through this key, so they
	 * stay consistent only if it returns the same name each time.
	 */
	public abstract String getInstanceServerNameParameterName()
			throws PssInternalException;

	//----------------------------------------
	// Overridden methods
	//----------------------------------------

	/**
	 * is unique instance name among the environment.
	 */
	protected boolean isUniqueInstanceName() {
		// Defaults to false. A subclass that returns true makes loadSelfParameters look the
		// instance up by proxy, technology and name, even when no instance id is given.
		return false;
	}

	@Override
	public String getName() {
		// The same prefix-plus-technology string is written into the "setup-process" parameter by
		// produce, so the factory can map that value back to this kind of process; changing one
		// format without the other breaks that link.
		return SETUP_PROCESS_NAME_PREFIX + getInstanceTechnology();
	}

	@Override
	public final String getNiceName() throws PssInternalException {
		TechnologyCode tech = getInstanceTechnology();

		// Parts are appended only when their parameter is present. For example, with mode, server
		// "srv1" and a detected proxy all set, the result reads "<mode> <technology text> instance
		// orders on server srv1 on node <proxy alias>".
		StringBuilder result = new StringBuilder();
		if (getMode() != null)
			result.append(getMode() + " ");
		result.append(tech.getResourceTextSafe() + " " + getEntityName());

		// Passing false lets an absent server name come back as null, which the check below relies
		// on to drop the "on server" part.
		String serverName = getParameters().getParameterValue(getInstanceServerNameParameterName(), false);
		if (serverName != null)
			result.append(" on server " + serverName);

		// The "detected-proxy-id" key is filled by loadSelfParameters from an existing instance,
		// so the node alias appears only when an instance was found or the value was supplied
		// earlier.
		String proxyId = getParameters().getParameterValue("detected-proxy-id", false);
		if (proxyId != null)
			result.append(" on node " + getProxy().getAlias());

		return result.toString();
	}

	/**
	 * By default the name of the entity that on which we are installing is the instance.
	 */
	private String getEntityName() throws PssInternalException {
		// For the first install into a cluster the text names the cluster, read as a mandatory
		// parameter. Otherwise it names the instance, with "instance" alone when no instance name
		// is set yet.
		if (isEntityCluster()) {
			// install on a cluster
			String clusterName = getParameters().getParameterValue("cluster-name",true);
			return "cluster " + clusterName;
		}
		String entity = "instance";
		String instanceName = getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, false);
		if (instanceName != null) {
			entity += " " + instanceName;
		}
		return entity;
	}

	/**
	 * @return true if we are installing on a cluster instance.
	 * @throws PssInternalException 
	 */
	private boolean isEntityCluster() throws PssInternalException {
		// All three checks must pass: the process supports clusters, "is-cluster" is true (absent
		// means false), and this is the cluster's first instance. Any later cluster install is
		// described as a plain instance.
		if(!(this instanceof InterfaceSetupProcessWithCluster)) {
			//no cluster support
			return false;
		}
		if (!getParameters().getParameterValueAsBooleanWithDefault("is-cluster",false)) {
			// we are not installing on a cluster
			return false;
		}
		if (!SetupProcessAppTierWithCluster.isFirstClusterInstance(getParameters(), getInstanceTechnology())) {
			// this is not the first installation in the cluster
			return false;
		}
		return true;
	}

	@Override
	protected SetupProcessPriority getPriority() {
		return SetupProcessPriority.APPTIER;
	}

	public String getInstanceName() throws PssInternalException {
		return getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, true);
	}
	
	public int getAllocatedInstanceId(boolean translated) throws PssInternalException {
		int allocatedId = getParameters().getParameterValueAsInteger(PARAMETER_ALLOCATED_INSTANCE_ID, true);
		// Translation happens only when asked for and outside install mode. It loads the instance
		// stored under the allocated id and returns its translated id; in install mode the raw
		// allocated id is returned unchanged.
		if (translated && !(getMode() instanceof SetupModeInstall)) { 
			DbInstance dbInstance = DbInstance.loadById(allocatedId, true);
			allocatedId = dbInstance.getTranslatedId();
		}

		return allocatedId;
	}

	public DbServer getInstanceDbServer() throws PssInternalException {
		// Resolves the server by the process proxy and the mandatory server name parameter;
		// getDbInstance then builds on this by looking the instance up under that server, the
		// technology and the instance name.
		return DbServer.loadByProxyAndName(this.getProxy(), getInstanceServerName(), true, true);
	}

	public DbInstance getDbInstance() throws PssInternalException {
		return DbInstance.loadByServerTechnologyAndName(this.getInstanceDbServer(),
				this.getInstanceTechnology(), this.getInstanceName(), true,true);
	}

	public String getInstanceServerName() throws PssInternalException {
		return getParameters().getParameterValue(getInstanceServerNameParameterName(), true);
	}

	private DbInstance getInstanceByIdAndVerifyExists() throws PssInternalException {
		// With no instance id there is nothing to verify, and null tells loadSelfParameters that
		// no existing instance was selected by id.
		Integer instanceId = getParameters().getParameterValueAsInteger(PARAMETER_INSTANCE_ID, false);
		if (instanceId == null) {
			return null;
		}
		//In modes which doesn't support unmonitored instances, if the instance already exists in the system - it must be monitored.
		boolean mustBeMonitored = false;
		// Only edit mode can demand monitoring, and only when unmonitored handling is not
		// explicitly allowed; other modes verify existence alone.
		if (getMode() instanceof SetupModeEdit) {
			boolean allowUnmonitored = getParameters().getParameterValueAsBooleanWithDefault(
					SetupProcessTier.PARAMETER_ALLOW_UNMONITORED_HANDLING, false);
			if (!allowUnmonitored) {
				mustBeMonitored = true;
			}
		}
		return EntityInstance.verifyInstanceExists(instanceId, false, mustBeMonitored);
	}

	// ----------------
	// Initialization
	// ----------------
	/**
	 * Loads the instance name, server and proxy from an existing instance.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
			throws PssInternalException {
		// The parent loads its own parameters first, so the proxy and mode used below are already
		// available.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		DbInstance dbInstance = null;

		// Find instance if this is an edit or uninstall
		dbInstance = getInstanceByIdAndVerifyExists();

		// If the instance name maps to a unique name, we can always, regardless of the mode or if the instance id was
		// given, have an instance
		if (isUniqueInstanceName()) {
			String instanceName = getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, false);
			if (instanceName != null) {
				// When names are unique, a lookup by name replaces any instance found by id, as
				// long as a name parameter is present.
				dbInstance = DbInstance.loadByProxyAndName(getProxy(), getInstanceTechnology(), instanceName, true,false);
			}
		}

		if (dbInstance != null) {
			// Writes the stored instance's name, server name and proxy id over whatever was
			// supplied, so that later calls such as getNiceName and getDbInstance describe and
			// load the actual instance.
			getParameters().setParameter(PARAMETER_INSTANCE_NAME, dbInstance.getName());
			getParameters().setParameter(getInstanceServerNameParameterName(), dbInstance.getServer().getName());
			getParameters().setParameter("detected-proxy-id", dbInstance.getProxy().getId());
		}
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// Tier entries are appended after the parent's entries in the order written here, which is
		// the order they are added to the collection.
		CollectionEntries entries = super.getCollectionEntries();

		entries.addEntry(new EntryTierCheckEdition(this));
		entries.addEntry(new EntryAppTierUninstallSetMonitoredParameters(this)); // Try load monitored instance in uninstall to
																				// make sure the instance exists
		entries.addEntry(new EntryAppTierRecoveredInstanceIdValidate(this)); // validate syntax for recovered instance
		entries.addEntry(new EntryAppTierRecoveredInstanceId(this)); // handles recovered instance parameter
		entries.addEntry(new EntryAppTierRecoveredInstanceEnabled(this)); // determine if recovered instance will be used
		entries.addEntry(new EntryAppTierSyntaxMandatoryInstanceServer(this));
		entries.addEntry(new EntryTierApplicationNameValidate(this));
		entries.addEntry(new EntryTierNameValidate(this));
		entries.addEntry(new EntryTierProxyValidate(this));
		entries.addEntry(new EntryTierInstanceAlreadyInstalled(this)); // check in install if the instance is already
																		// installed
		entries.addEntry(new EntryTierApplication(this)); // load apptier application name or validate parameter
		entries.addEntry(new EntryTierDbmsType(this));
		entries.addEntry(new EntryTierAgentType(this));
		entries.addEntry(new EntryAppTierUninstallInstanceDependencies(this));
		entries.addEntry(new EntryAppTierUninstallHistoricalDataSupported(this));
		entries.addEntry(new EntryAppTierUninstallShowHistoricalData(this));
		entries.addEntry(new EntryTierPermissionsCheck(this));  			//Check permissions on the instance
		entries.addEntry(new EntryTierInstanceInRemovalProcess(this));
		entries.addEntry(new EntryApptierRecommendParameters(this)); // allow setup with the recommend instance parameters

		return entries;
	}

	@Override
	protected Installers getSelfInstallers() throws PssInternalException {
		// Tier installers are appended after the parent's installers. Id allocation is added
		// first, and the recommendation cleanup is added last.
		Installers installers = super.getSelfInstallers();

		// Allocate the instance id
		installers.addInstaller(new InstallerInstanceIdAllocation(this));

		// Save state until action item is processed
		installers.addInstaller(new InstallerRemovalStateActionItemAdd(this));
		installers.addInstaller(new InstallerRemovalStateActionItemRemove(this));

		// Create an action item that enables completing focal point uninstallation
		installers.addInstaller(new InstallerFocalOptionalUninstallActionItem(this));
		
		// remove the recommend id from parameters after it used 
		installers.addInstaller(new InstallerDeleteRecommendation(this));

		return installers;
	}

	@Override
	public boolean isSameEntity(SetupProcess other) throws PssInternalException {
		if(!super.isSameEntity(other)){
			return false;
		}
		// Both processes must carry an instance id, read as mandatory, and the ids are compared as
		// strings. This runs only after the parent's own comparison has passed.
		if (!getParameters().getParameterValue(SetupProcessTier.PARAMETER_INSTANCE_ID, true)
				.equals(other.getParameters().getParameterValue(SetupProcessTier.PARAMETER_INSTANCE_ID, true))) {
			return false;
		}
		return true;
	}

	// -----------------
	// Helper functions
	// -----------------

	/*
	 * Create instance of SetupProcessTier.
	 */
	public static SetupProcessTier produce(DbInstance entity, Integer guid, SetupMode mode) throws PssInternalException {
		SetupParameters parameters = new SetupParameters();
		TechnologyCode technologyCode = entity.getTechnologyCode();
		// Auto-added technologies never get a process. Outside uninstall, a technology must also
		// support setup install and the instance must not be a remote J2EE one; uninstall skips
		// those two checks, so such instances can still be removed. Each rejection returns null
		// rather than throwing.
		if (technologyCode.isAutoAdded()) {
			return null;
		}
		if (!mode.equals(FactorySetupMode.UNINSTALL)) {
			if (!technologyCode.isSetupInstall()) {
				return null;
			}
			if (RegisteredProductJ2ee.isJ2eeRemote(entity)) {
				return null;
			}
		}
		parameters.setParameter("setup-process", SETUP_PROCESS_NAME_PREFIX + technologyCode);
		parameters.setParameter(PARAMETER_INSTANCE_ID, entity.getId());
		parameters.setParameter("setup-mode", mode);
		// The user id is optional; when the guid is null, no login user parameter is set.
		if (guid != null) {
			parameters.setParameter("login-user-id", guid.intValue());
		}

		FactorySetupProcess factory = new FactorySetupProcess();
		// The cast relies on the factory returning a tier process for an "apptier-" process name.
		SetupProcess setupProcess = factory.produce(parameters, null);
		return ((SetupProcessTier) setupProcess);
	}

    @Override
    public void removeNonUserParameters() throws PssInternalException {
    	super.removeNonUserParameters();
    	
    	//Build up list of parameters to remove
    	HashSet<String> removeParameters = new HashSet<String>();
		// Names are gathered first and removed in a second loop, so the collection being iterated
		// is not changed during the iteration. The match is by prefix, so numbered or suffixed
		// variants of the detected IP and kernel device parameters are removed too.
		Collection<Parameter> parameters = getParameters().getParameters().values();
		for (Parameter parameter : parameters) {
			String parameterName = parameter.getName();
			if (    parameterName.startsWith(SetupProcessTier.PARAMETER_DETECTED_NETWORK_IPS)
				 || parameterName.startsWith(SetupProcessTier.PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE)
				 ) {
				removeParameters.add(parameterName);
			 }
		}

		//Remove parameters
		for (String parameterName : removeParameters) {
			getParameters().removeParameter(parameterName);
		}
    }
}
