/*
 * Sets up a remotely reached SAP application tier by declaring its technology and collector type,
 * and by assembling the ordered collection entries that detect, ask for and validate SAP system,
 * client, user and server settings. It also names the focal SAP setup process as a required
 * process. When parameters load, it reads the stored instance, collector and installer registry
 * data, then fills in a default collector machine name from the installed focal server. Static
 * helpers tell whether the connection goes through a routing string or a default application
 * server. removeNonUserParameters clears the detected and server keys this class defines.
 */
package com.sydalia.sap.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapClientId;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDefaultApplicationServer;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectApplicationServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectClients;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectSystem;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapGetServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapInstanceName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapInstanceNameValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapRoutingString;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSetCollectorServerMachineName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSetParameters;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSyntaxMandatory;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystem;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemFix;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemNumber;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUser;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUserPassword;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUserPasswordValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapVerifyApplicationServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapVerifySystem;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Adds SAP-specific entries, components and parameter handling to the remote application-tier
 * process it extends; the parameter keys below are shared with the SAP entries and installers.
 */
public class SetupProcessAppTierSap extends SetupProcessAppTierRemote {

	/**
	 * Keys that the SAP entries read and write in the process parameters; other classes can use
	 * them through the public constants.
	 */
	public static final String PARAMETER_CLIENT_ID = "client-id";
	public static final String PARAMETER_DEFAULT_APP_SERVER = "default-app-server";
	public static final String PARAMETER_APPLICATION_ROUTING_STRING = "app-rout-string";
	public static final String PARAMETER_DB_SYSTEM_NUMBER = "db-system-number";
	public static final String PARAMETER_SAP_SYSTEM = "sap-system";
	public static final String PARAMETER_SAP_USER = "sap-user";
	public static final String PARAMETER_SAP_USER_ENCRYPTED_PASSWORD = "sap-encrypted-password";
	public static final String PARAMETER_APP_SERVERS = "app-servers";
	/**
	 * The keys from db-server through detected-application-server-host-name are removed in
	 * removeNonUserParameters, while the client, server, routing, system, user, password,
	 * app-servers and clients keys are left in place.
	 */
	public static final String PARAMETER_DB_SERVER = "db-server";
	public static final String PARAMETER_DETECTED_SYSTEM_NUMBER = "detected-system-number";
	public static final String PARAMETER_DETECTED_PASSTHROUGH_SYSTEM_NUMBER = "detected-passthru-sysno";
	public static final String PARAMETER_DETECTED_PASSTHROUGH_HOST = "detected-passthru-host";
	public static final String PARAMETER_DETECTED_SID = "detected-sid";
	public static final String PARAMETER_DETECTED_USE_SAP_ROUTER = "detected-use-saprouter";
	public static final String PARAMETER_DETECTED_IS_SA = "detected-is-sa";
	public static final String PARAMETER_DETECTED_DB_TYPE = "detected-db-type";
	public static final String PARAMETER_DETECTED_DB_SERVER = "detected-db-server";
	public static final String PARAMETER_DETECTED_SAP_VERSION = "detected-sap-ver";
	public static final String PARAMETER_DETECTED_RFC_DESTINATION = "detected-rfc-destination";
	public static final String PARAMETER_DETECTED_APPLICATION_SERVER_HOST_NAME ="detected-application-server-host-name";
	public static final String PARAMETER_CLIENTS = "clients";
	
	
	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		return RegisteredProductSap.TYPE_COLLECTOR;
	}

	/**
	 * Starts from the parent's entry list and appends the SAP entries in a fixed order, so the
	 * parent's entries come first.
	 */
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		CollectionEntries entries = super.getCollectionEntries();
	    entries.addEntry(new EntrySapVerifySystem(this));
		// System detection is kept in a local variable because two other entries declare a
		// dependency on it before it is added.
		EntrySapDetectSystem detectSystem = new EntrySapDetectSystem(this);
		EntrySapDetectApplicationServers detectAppServers = new EntrySapDetectApplicationServers(this);
		// App-server detection and client detection each depend on system detection, which is the
		// entry the SAP detection chain starts from.
		detectAppServers.addDependency(detectSystem);
        EntrySapDetectClients detectedClients = new EntrySapDetectClients(this);
        detectedClients.addDependency(detectSystem);
        // System detection is added before the two entries that depend on it.
        entries.addEntry(detectSystem);
		entries.addEntry(detectAppServers);
		entries.addEntry(detectedClients);
		entries.addEntry(new EntrySapGetServers(this));
		EntrySapSetParameters entrySapSetParameters = new EntrySapSetParameters(this);
		entries.addEntry(entrySapSetParameters);
		entries.addEntry(new EntrySapSyntaxMandatory(this));
        EntrySapVerifyApplicationServers verifyApplicationServers = new EntrySapVerifyApplicationServers(this);
        // Application-server verification depends on the app-server detection entry, not directly
        // on system detection.
        verifyApplicationServers.addDependency(detectAppServers);
		entries.addEntry(verifyApplicationServers);
		entries.addEntry(new EntrySapSetCollectorServerMachineName(this));
		entries.addEntry(new EntrySapClientId(this));
		entries.addEntry(new EntrySapDefaultApplicationServer(this));
		entries.addEntry(new EntrySapRoutingString(this));
		entries.addEntry(new EntrySapSystem(this));
		entries.addEntry(new EntrySapSystemFix(this));
		entries.addEntry(new EntrySapSystemName(this));
		entries.addEntry(new EntrySapSystemValidate(this));
		entries.addEntry(new EntrySapSystemNumber(this));
		entries.addEntry(new EntrySapUser(this));
		entries.addEntry(new EntrySapUserPassword(this));
		entries.addEntry(new EntrySapUserPasswordValidate(this));
		entries.addEntry(new EntrySapInstanceName(this));
		entries.addEntry(new EntrySapInstanceNameValidate(this));
		entries.addEntry(new EntryAppTierName(this));
		// Focal checks are given the SAP focal type; the last two arguments are passed as null
		// here and in the installed check.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSap.TYPE_FOCAL, null, null));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSap.TYPE_FOCAL, RegisteredProductSap.TECHNOLOGY_SAP, null, null));
        // Requires the SAP framework to be present for this application tier.
        entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductSap.TECHNOLOGY_SAP));
		entries.addEntry(new EntryRemoteServerNameValidate(this));
		return entries;
	}

	/**
	 * The focal SAP process is the only process returned as a prerequisite.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
	    SetupProcesses processes = new SetupProcesses();
	    processes.addSetupProcess(new SetupProcessFocalSap());
	    return processes;
	}
	
	/**
	 * Loads the parent's parameters first, then the SAP instance, collector and installer registry
	 * data, and finally a default collector machine name.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);		
		// Looks up the stored SAP database instance for this proxy and instance name; both flags
		// are passed as true and the result is not kept.
		DbInstance.loadByProxyAndName(this.getProxy(),RegisteredProductSap.TECHNOLOGY_SAP,getInstanceName(),true,true);
		ComponentInstallationTypeSapCollector componentSapCollector = new ComponentInstallationTypeSapCollector();
        // The collector type reads its registry data into this process, and the installer then
        // reads its own data, passing on the password-loading choice.
        componentSapCollector.registryLoad(this);
        InstallerInstanceSap installerInstanceSap = new InstallerInstanceSap(this);
		installerInstanceSap.registryLoad(loadPasswords);
        SetupParameters parameters = getParameters();
		// Local key, not one of the public constants, so other classes cannot refer to it through
		// this class.
		final String COLLECTOR_SERVER_MACHINE_NAME = "collector-server-machine-name";
    	String collectorServerMachineName = parameters.getParameterValue(COLLECTOR_SERVER_MACHINE_NAME, false);
		// A collector machine name that is already stored is kept as is; only a missing value gets
		// a default.
		if (collectorServerMachineName == null)
		{
			// The default is the name of the server where the SAP focal component is installed
			// under the current proxy.
			DbServer focalServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getProxy());
			parameters.setParameter(COLLECTOR_SERVER_MACHINE_NAME, focalServer.getName());
		}
	}
	/**
	 * Tells the parent that each SAP instance name must be unique.
	 */
	@Override
	protected boolean isUniqueInstanceName()
	{
		return true;
	}
	
	/**
	 * A single mandatory collector component of the SAP collector type is all this process
	 * installs.
	 */
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
	    ComponentsInstallations installations = new ComponentsInstallations();
	    ComponentInstallation componentInstallation = new FactoryComponentInstallation().produceMandatoryCollector(this, RegisteredProductSap.TYPE_COLLECTOR);
        installations.addComponentInstallation(componentInstallation);
	    return installations;
	}
	
	/**
	 * The instance server name is read from this fixed parameter key.
	 */
	@Override
    public String getInstanceServerNameParameterName() throws PssInternalException
    {
        return "instance-server-machine-name";
    }

	/**
	 * Returns the key of the parameter that holds the routing target: a non-empty app-rout-string
	 * value selects that key, and a missing or empty one selects default-app-server.
	 */
	public static String getRoutingParameterName(SetupProcess setupProcess) throws PssInternalException
	{
	    String routingString = setupProcess.getParameters().getParameterValue(SetupProcessAppTierSap.PARAMETER_APPLICATION_ROUTING_STRING, false);
	    // Example: if app-rout-string holds "abc", the routing-string key is returned; if it holds
	    // "" or is absent, the default-app-server key is returned.
	    if (new EnhancedString(routingString).isEmptyOrNull() == false)
	    {
	        return SetupProcessAppTierSap.PARAMETER_APPLICATION_ROUTING_STRING;
	    }
	    
	    return SetupProcessAppTierSap.PARAMETER_DEFAULT_APP_SERVER;
	}

	/**
	 * True when the process routes through the routing string; because getRoutingParameterName
	 * returns one of only two keys, exactly one of this method and isRoutingApplicationServer is
	 * true.
	 */
	public static boolean isRoutingString(SetupProcess setupProcess) throws PssInternalException
	{
	    return getRoutingParameterName(setupProcess).equals(SetupProcessAppTierSap.PARAMETER_APPLICATION_ROUTING_STRING);
	}

	/**
	 * True when no routing string is set, so the default application server is used.
	 */
	public static boolean isRoutingApplicationServer(SetupProcess setupProcess) throws PssInternalException
	{
	    return getRoutingParameterName(setupProcess).equals(SetupProcessAppTierSap.PARAMETER_DEFAULT_APP_SERVER);
	}
	
	/**
	 * Runs the parent's clean-up first, then removes the database-server key and every detected-*
	 * key this class defines.
	 */
	@Override
	public void removeNonUserParameters() throws PssInternalException
	{
	    super.removeNonUserParameters();
        getParameters().removeParameter(PARAMETER_DB_SERVER);
        getParameters().removeParameter(PARAMETER_DETECTED_SYSTEM_NUMBER);
        getParameters().removeParameter(PARAMETER_DETECTED_PASSTHROUGH_SYSTEM_NUMBER);
        getParameters().removeParameter(PARAMETER_DETECTED_PASSTHROUGH_HOST);
        getParameters().removeParameter(PARAMETER_DETECTED_SID);
        getParameters().removeParameter(PARAMETER_DETECTED_USE_SAP_ROUTER);
        getParameters().removeParameter(PARAMETER_DETECTED_IS_SA);
        getParameters().removeParameter(PARAMETER_DETECTED_DB_TYPE);
        getParameters().removeParameter(PARAMETER_DETECTED_DB_SERVER);
        getParameters().removeParameter(PARAMETER_DETECTED_SAP_VERSION);
        getParameters().removeParameter(PARAMETER_DETECTED_RFC_DESTINATION);
        getParameters().removeParameter(PARAMETER_DETECTED_APPLICATION_SERVER_HOST_NAME);
	}

}
