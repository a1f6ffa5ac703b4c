/*
 * Base class for setup processes that install, edit or remove one application-tier instance of a
 * given technology. Subclasses supply the technology and the name of the parameter that holds the
 * instance's server. The class turns the instance parameters into database lookups for the server,
 * the instance and the allocated id. When parameters are loaded, an instance found by id, or by
 * name when names are unique, fills in its name, server machine name and proxy id. The class also
 * adds the app-tier collection entries and installers to the parent's lists, and `produce` builds
 * an edit-mode process from a stored instance.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierAgentType;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierDbmsType;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierEnvironment;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierEnvironmentNameValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierInstanceAlreadyInstalled;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierInstanceInRemovalProcess;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierNameValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierPermissionsCheck;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierProxyValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceEnabled;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceId;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierSyntaxMandatoryInstanceName;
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
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashSet;

/**
 * Application technologies setup process parent.
 *
 */
public abstract class SetupProcessAppTier extends SetupProcess implements SetupProcessRenameMoveInterface {
	/**
	 * Prefix for the process name; `getName` and `produce` both build "apptier-" plus the
	 * technology code, so the two strings match.
	 */
	public static final String SETUP_PROCESS_NAME_PREFIX = "apptier-";
	public static final String PARAMETER_INSTANCE_NAME = "instance-name";
	public static final String PARAMETER_APPTIER_NAME = "apptier-name";
	public static final String PARAMETER_ENVIRONMENT_NAME = "environment-name";
	public static final String PARAMETER_RECOVERED_INSTANCE_ID_ENABLED = "recovered-instance-id-enabled";
	public static final String PARAMETER_RECOVERED_INSTANCE_ID = "recovered-instance-id";
	public static final String PARAMETER_ALLOCATED_INSTANCE_ID = "allocated-instance-id";
	public static final String PARAMETER_ADDON_NETWORK_PORTS = "network-ports";
	public static final String PARAMETER_ADDON_ALERTS = "install-alerts";
	public static final String PARAMETER_INSTANCE_ID = "instance-id";
	public static final String PARAMETER_UNINSTALL_IGNORE = "uninstall-ignore";
	public static final String PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE = "detected-network-kernel-device";
	public static final String PARAMETER_DETECTED_DISTRIBUTED_NETWORK = "detected-distributed-network";
	public static final String PARAMETER_DETECTED_PHYSICAL_SERVER = "detected-physical-server";
	public static final String PARAMETER_DETECTED_NETWORK_IPS = "detected-network-ips";
	public static final String PARAMETER_UNINSTALL_RUN_SCRIPTS = "uninstall-run-scripts";
	public static final String PARAMETER_SHOW_HISTORICAL_DATA = "show-historical-data";
	public static final String PARAMETER_HISTORICAL_DATA_SUPPORTED = "historical-data-supported";
	public static final String PARAMETER_ALLOW_UNMONITORED_HANDLING = "allow-umonitored-handling";
	public static final String COMPLEX_SUB_PARAMETER_ADDON_NETWORK_PORTS = "port";
	
	public abstract TechnologyCode getInstanceTechnology();
	public abstract String getInstanceServerNameParameterName() throws PssInternalException;
	/**
	 * When true, `loadSelfParameters` finds the instance by proxy, technology and name rather than
	 * only by id.
	 */
	protected boolean isUniqueInstanceName() { return false; }

	@Override
	public final String getName() {
		return SETUP_PROCESS_NAME_PREFIX + getInstanceTechnology();
	}

	@Override
	public final String getNiceName() throws PssInternalException {
		// The UI language comes from this process's own parameters, so the nice name is localised
		// per request.
		UiLanguage language = new UiLanguage(this.getParameters());
		UiMessageConstants constants = new UiMessageConstants(language);
		// The key is "TECH_" plus the technology code.
		return constants.getConstantSafe("TECH_" + getInstanceTechnology().getCode());
	}
	
	@Override
	protected SetupProcessPriority getPriority() {
		return SetupProcessPriority.APPTIER;
	}
	
	public String getInstanceName() throws PssInternalException {
		return getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, true);
	}
	
	/**
	 * Reads the mandatory allocated id. When a translated id is asked for outside install mode,
	 * the main id is mapped to the proxy-side id through the `DbInstance` translation record. In
	 * install mode the raw id is returned even when `translated` is true.
	 */
	public int getAllocatedInstanceId(boolean translated) throws PssInternalException {
		int id = getParameters().getParameterValueAsInteger(PARAMETER_ALLOCATED_INSTANCE_ID, true);

		if (translated && !(this.getMode() instanceof SetupModeInstall)) {
			id = DbProxyTranslatedId.loadByProxyAndMainId(this.getProxy(), id, DbInstance.class.getSimpleName(), true).getIdProxy();
		}

		return id;
	}
	
	/**
	 * The server name comes from the parameter that the subclass names in
	 * `getInstanceServerNameParameterName`, and the server is looked up within this process's
	 * proxy.
	 */
	public DbServer getInstanceDbServer() throws PssInternalException {
		return DbServer.loadByProxyAndName(this.getProxy(), this.getInstanceServerName(), true, true);
	}
	
	public DbInstance getDbInstance() throws PssInternalException {
		return DbInstance.loadByServerTechnologyAndName(this.getInstanceDbServer(), this.getInstanceTechnology(), this.getInstanceName(), true, true);
	}
	
	public String getInstanceServerName() throws PssInternalException {
		return getParameters().getParameterValue(getInstanceServerNameParameterName(), true);
	}

    /**
     * Returns null when no "instance-id" parameter is set. In edit mode the instance must be
     * monitored unless "allow-umonitored-handling" is true. In any other mode an unmonitored
     * instance is accepted.
     */
    private DbInstance getInstanceByIdAndVerifyExists() throws PssInternalException {
        Integer instanceId = getParameters().getParameterValueAsInteger(PARAMETER_INSTANCE_ID, false);
        
        if (instanceId == null) {
            return null;
        }

        boolean mustBeMonitored = false;
        
        if (this.getMode() instanceof SetupModeEdit) {
            boolean allowUnmonitored = getParameters().getParameterValueAsBooleanWithDefault(PARAMETER_ALLOW_UNMONITORED_HANDLING, false);
        
            if (!allowUnmonitored) {
                mustBeMonitored = true;
            }
        }

        return EntityInstance.verifyInstanceExists(instanceId, false, mustBeMonitored);
    }
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		// The parent's parameters load first, so the values set below override anything the parent
		// wrote.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		DbInstance dbInstance = null;

		dbInstance = getInstanceByIdAndVerifyExists();
		
		// For unique-name technologies, a present instance-name parameter replaces the result of
		// the id lookup with a lookup by proxy, technology and name.
		if (this.isUniqueInstanceName()) {
			String instanceName = this.getParameters().getParameterValue(SetupProcessAppTier.PARAMETER_INSTANCE_NAME, false);
			
			if (instanceName != null) {
				dbInstance = DbInstance.loadByProxyAndName(this.getProxy(), this.getInstanceTechnology(), instanceName, true, false);
			}
		}
		
		// When an instance was found, its stored name, server name and proxy id overwrite the
		// user-supplied values. The key "instance-server-machine-name" is the same one
		// `SetupProcessAppTierRemote` uses for the instance server.
		if (dbInstance != null) {
			this.getParameters().setParameter(PARAMETER_INSTANCE_NAME, dbInstance.getName());
			this.getParameters().setParameter("instance-server-machine-name", dbInstance.getServer().getName());
			this.getParameters().setParameter("detected-proxy-id", dbInstance.getServer().getProxy().getId());
		}
	}
		
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// App-tier entries are appended after those the parent returns. Subclasses add their own
		// entries after these by calling this method through super.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		collectionEntries.addEntry(new EntryAppTierUninstallSetMonitoredParameters(this));
		collectionEntries.addEntry(new EntryAppTierRecoveredInstanceIdValidate(this));
		collectionEntries.addEntry(new EntryAppTierRecoveredInstanceId(this));
		collectionEntries.addEntry(new EntryAppTierRecoveredInstanceEnabled(this));
		collectionEntries.addEntry(new EntryAppTierSyntaxMandatoryInstanceServer(this));
		collectionEntries.addEntry(new EntryAppTierSyntaxMandatoryInstanceName(this));
		collectionEntries.addEntry(new EntryAppTierEnvironmentNameValidate(this));
		collectionEntries.addEntry(new EntryAppTierNameValidate(this));
		collectionEntries.addEntry(new EntryAppTierProxyValidate(this));
		collectionEntries.addEntry(new EntryAppTierInstanceAlreadyInstalled(this));
		collectionEntries.addEntry(new EntryAppTierEnvironment(this));
		collectionEntries.addEntry(new EntryAppTierDbmsType(this));
        collectionEntries.addEntry(new EntryAppTierAgentType(this));
		collectionEntries.addEntry(new EntryAppTierUninstallInstanceDependencies(this));
		collectionEntries.addEntry(new EntryAppTierUninstallHistoricalDataSupported(this));
		collectionEntries.addEntry(new EntryAppTierUninstallShowHistoricalData(this));
		collectionEntries.addEntry(new EntryAppTierPermissionsCheck(this));
		collectionEntries.addEntry(new EntryAppTierInstanceInRemovalProcess(this));

		return collectionEntries;
	}
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException {
		// Adds id allocation, the add and remove steps for the removal-state action item, and the
		// optional uninstall action item to the parent's installers.
		Installers installers = super.getSelfInstallers();
		installers.addInstaller(new InstallerInstanceIdAllocation(this));
		installers.addInstaller(new InstallerRemovalStateActionItemAdd(this));
		installers.addInstaller(new InstallerRemovalStateActionItemRemove(this));
		installers.addInstaller(new InstallerFocalOptionalUninstallActionItem(this));
		return installers;
	}
	
	@Override
	public boolean isSameEntity(SetupProcess other) throws PssInternalException {
		// Two processes count as the same entity only if the parent's check passes and both carry
		// an equal "instance-id" string.
		if (!super.isSameEntity(other)){
			return false;
		}
		
		if (!this.getParameters().getParameterValue(SetupProcessAppTier.PARAMETER_INSTANCE_ID, true).equals(other.getParameters().getParameterValue(SetupProcessAppTier.PARAMETER_INSTANCE_ID, true))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds an edit-mode process for an existing instance from its id alone; the other parameters
	 * are filled in later by the load step. Returns null for technologies flagged as auto-added.
	 */
	public static SetupProcessAppTier produce(DbInstance dbInstance, String userId) throws PssInternalException {
		SetupParameters parameters = new SetupParameters();
		
		TechnologyCode technologyCode = dbInstance.getTechnology().getTechnologyCode();
		
		if (technologyCode.isAutoAdded()) {
			return null;
		}
		
		parameters.setParameter("setup-process", SETUP_PROCESS_NAME_PREFIX + technologyCode);
		parameters.setParameter(SetupProcessAppTier.PARAMETER_INSTANCE_ID, dbInstance.getId());
		parameters.setParameter("setup-mode", FactorySetupMode.EDIT);
		
		if (userId != null) {
			parameters.setParameter("login-user-id", userId);
		}

		// The factory selects the concrete class from "setup-process", and the cast relies on an
		// "apptier-" name producing a subclass of this class.
		SetupProcess process =  new FactorySetupProcess().produce(parameters, null);

		return (SetupProcessAppTier)process;
	}
	
	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		// Names are gathered first and removed afterwards, so the parameter map is not changed
		// while it is being iterated.
		HashSet<String> toRemove = new HashSet<>();
		
		for(Parameter p: getParameters().getParameters().values()) {
			String name = p.getName();
			
			// This is a prefix match, so a name such as "detected-network-ips-2" is removed along
			// with the exact "detected-network-ips".
			if(name.startsWith(PARAMETER_DETECTED_NETWORK_IPS) || name.startsWith(PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE)) {
				toRemove.add(name);
			}
		}
		
		for (String name : toRemove) {
			getParameters().removeParameter(name);
		}
	}
}
