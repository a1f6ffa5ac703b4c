/*
 * Sets up a SQL Server monitoring tier. It names the parameters it uses, builds the ordered list
 * of collection entries (OS authentication, instance detection and validation, storage, focal
 * checks and the SAP add-on) and loads existing state from the parameters and registry before
 * producing the component installations. loadSelfParameters first finds the instance's server,
 * then runs the superclass load, then loads the collector registry data, the storage type and the
 * add-on flags. All methods share the parameter store returned by getParameters(), so
 * isOsAuthenticationRequired, isAppTierRemote and getComponents read values that earlier steps
 * wrote. Registry paths and the collector service name are built from the instance name, which is
 * split or rewritten at its backslash.
 */
package com.sydalia.sqlserver.setup.components.processes;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.applications.core.saperp.SetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapAddon;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapAddonValidate;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapApplicationServer;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapClientId;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapPassword;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSyntax;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystem;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystemFix;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystemNumber;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapUser;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerVerifySap;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerDetectInstances;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerEncryptedPassword;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerGetServers;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerI3User;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerInstanceNameCorrection;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerInstanceNameValidate;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerPsoft;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerRemoteWithoutAuthentication;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerShowCollector;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageType;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeConvert;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeValidate;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerVerifyInstance;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;

/**
 * Remote tier process that also acts as the OS-authentication and SAP Inter-Point host, so the
 * shared helpers created in getCollectionEntries call back into this object for parameter names
 * and state.
 */
public class SetupProcessTierSqlServer extends SetupProcessTierRemote implements InterfaceSetupProcessWithOsAuthetication, InterfaceSetupProcessWithSapInterpoint {

	/**
	 * Product-level registry setting name passed to SetupRegistrySettings in
	 * isOsAuthenticationRequired; when that setting is true, authentication is reported as not
	 * required.
	 */
	public static final String REGISTRY_NO_REMOTE_AUTHENTICATION = "remote-without-authentication";
	/**
	 * The same setting written as a full registry path under the product code segment.
	 */
	public static final String REGISTRY_NO_REMOTE_AUTHENTICATION_FULL_PATH = "/registry/products/infrastructure/setup/products/SQ/remote-without-authentication";
	
	/**
	 * Boolean parameter read by isEditBypassAfterRegistryChange; when true, authentication is
	 * treated as not required unless the caller asks to bypass it.
	 */
	public static final String PARAMETER_SQLSERVER_REMOTE_WITHOUT_AUTHENTICATION = "sqlserver-remote-without-authentication";
	/**
	 * Set in loadSelfParameters from whether the current edition allows adding servers.
	 */
	public static final String PARAMETER_SQLSERVER_SHOW_COLLECTOR = "sqlserver-show-collector";
	public static final String PARAMETER_SQLSERVER_AUTHENTICATION = "sqlserver-authentication";
	public static final String PARAMETER_SQLSERVER_I3_USER = "sqlserver-i3-user";
	public static final String PARAMETER_SQLSERVER_I3_ENCRYPTED_PASSWORD  = "sqlserver-i3-encrypted-password";
	/**
	 * Holds the installation code of the chosen storage type; loadSelfParametersStorage resets it
	 * to empty, and getComponentStorage compares it with each storage type's code.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";
	public static final String PARAMETER_ADDON_WINDOWS_STORAGE = "install-windows-storage";	
	
	/**
	 * Boolean flag set in loadAddons from whether a PeopleSoft instance is installed on the
	 * current database instance.
	 */
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION  = "install-psoft-extension";
	/**
	 * Removed in removeNonUserParameters, so it is not kept among the user-supplied parameters.
	 */
	public static final String PARAMETER_DETECTED_SQLSERVER_VERSION  = "sqlserver-version";

	// ------------ SAP Inter-Point -------------
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	/**
	 * These SAP parameter names are handed out through the getParameterName* methods at the end of
	 * the class, so the shared SAP helper reads and writes these exact keys.
	 */
	public static final String PARAMETER_SAP_SYSTEM = "sqlserver-sap-system-name";
	public static final String PARAMETER_SAP_APPLICATION_SERVER = "sqlserver-sap-default-application-server";
	public static final String PARAMETER_SAP_SYSTEM_NUMBER = "sqlserver-sap-system-number";
	public static final String PARAMETER_SAP_CLIENT_ID = "sqlserver-sap-client-id";
	public static final String PARAMETER_SAP_USER = "sqlserver-sap-user";
	public static final String PARAMETER_SAP_ENCRYPTED_PASSWORD = "sqlserver-sap-encrypted-password";
	// ------------------------------------------

	@Override
	protected boolean isUniqueInstanceName(){
		// Reports to the base class that instance names must be unique for this technology.
		return true;
	}
	
	@Override
	public TechnologyCode getInstanceTechnology(){
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;    
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException{
		return RegisteredProductSqlServer.TYPE_COLLECTOR;
	}
	
	/**
	 * The SQL Server focal process is declared as a prerequisite for this tier.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException{
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalSqlServer());
		return setupProcesses;
	}
	
	/**
	 * Builds script input with auto input turned off and a single line carrying the instance name
	 * without a value.
	 */
	public ScriptInput getSqlServerScriptInput() throws PssInternalException{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLineWithoutValue(getInstanceName());
		return scriptInput;
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException{
		// Entries are appended in this sequence after the superclass's own entries and the OS
		// authentication entries; instance detection and server lookup come before the
		// authentication, name correction and validation entries.
		CollectionEntries collectionEntries = super.getCollectionEntries();

		//Add os auth parameters
		SetupProcessWithOsAuthetication setupProcessWithOsAuthetication = new SetupProcessWithOsAuthetication(this);
		setupProcessWithOsAuthetication.addCollectionEntries(collectionEntries);
		
		collectionEntries.addEntry(new EntrySqlServerRemoteWithoutAuthentication(this));
		collectionEntries.addEntry(new EntrySqlServerShowCollector(this));
		collectionEntries.addEntry(new EntrySqlServerStorageTypeConvert(this));
		collectionEntries.addEntry(new EntrySqlServerDetectInstances(this));
		collectionEntries.addEntry(new EntrySqlServerGetServers(this));
		collectionEntries.addEntry(new EntrySqlServerAuthentication(this));
		
		collectionEntries.addEntry(new EntrySqlServerInstanceNameCorrection(this));
		EntrySqlServerVerifyInstance verifyInstance = new EntrySqlServerVerifyInstance(this);
		collectionEntries.addEntry(verifyInstance);
		collectionEntries.addEntry(new EntrySqlServerInstanceNameValidate(this));

		collectionEntries.addEntry(new EntrySqlServerEncryptedPassword(this));
		collectionEntries.addEntry(new EntrySqlServerI3User(this));
		
		EntrySqlServerStorageType storageType = new EntrySqlServerStorageType(this);
		collectionEntries.addEntry(storageType);
		collectionEntries.addEntry(new EntrySqlServerStorageTypeValidate(this));
		collectionEntries.addEntry(new EntrySqlServerPsoft(this));
		
		collectionEntries.addEntry(new EntryTierName(this));
		
		// verify exists and up focal
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSqlServer.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSqlServer.TYPE_FOCAL, RegisteredProductSqlServer.TECHNOLOGY_SQL));
		
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductSqlServer.TECHNOLOGY_SQL));
		
		// Applies the focal limitation check to the collector type, using the SQL Server database
		// type for the comparison.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductSqlServer.TYPE_COLLECTOR, new DbTypeSqlServer()));
		
		// add SAP info
		collectionEntries.addEntry(new EntrySqlServerSapAddon(this));
		collectionEntries.addEntry(new EntrySqlServerSapAddonValidate(this));
		collectionEntries.addEntry(new EntrySqlServerSapApplicationServer(this));
		collectionEntries.addEntry(new EntrySqlServerSapClientId(this));
		collectionEntries.addEntry(new EntrySqlServerSapPassword(this));
		collectionEntries.addEntry(new EntrySqlServerSapSyntax(this));
		collectionEntries.addEntry(new EntrySqlServerSapSystem(this));
		collectionEntries.addEntry(new EntrySqlServerSapSystemFix(this));
		collectionEntries.addEntry(new EntrySqlServerSapSystemNumber(this));
		collectionEntries.addEntry(new EntrySqlServerSapUser(this));
		collectionEntries.addEntry(new EntrySqlServerVerifySap(this));

		// The shared SAP helper adds its entries last, after the SQL Server specific SAP entries
		// above.
		SetupProcessWithSapInterpoint setupProcessWithSap = new SetupProcessWithSapInterpoint(this);
		setupProcessWithSap.addEntries(collectionEntries);
	
		return collectionEntries;
	}
	
	
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException{
		// Runs before the superclass load so that the upper-cased instance-name and
		// instance-server-machine-name are already set when the base class and later steps read
		// them.
		loadInstanceServerIfPossible();
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// load the existing collector from the registry
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryLoad(this, loadPasswords);
		
		// storage type
		loadSelfParametersStorage();
		
		// add-on(s)
		loadAddons(loadPasswords);
			
		// Stored as a boolean taken from the edition, not from user input.
		getParameters().setParameter(PARAMETER_SQLSERVER_SHOW_COLLECTOR, FactoryEdition.getEdition().isAddServerAllowed());
	}

	/**
	 * Sets both add-on flags to an explicit true or false, so later checks never see them missing;
	 * the SAP registry data is loaded only when the flag is true.
	 */
	private void loadAddons(LoadPasswords loadPasswords) throws PssInternalException{
		// PSoftExtension
		boolean psoftInstalled = false;

		// The PeopleSoft check runs against getDbInstance() without a null check, while the SAP
		// check below guards against a null instance.
		PeopleSoftInstance psoftInstance = new PeopleSoftInstance(getDbInstance());
		if (psoftInstance.isInstalled()){
			psoftInstalled = true;
		}
		
		getParameters().setParameter(PARAMETER_ADDON_PSOFT_EXTENSION, psoftInstalled);
		
		// SAP
		DbInstance instance = getDbInstance();
		// The SAP add-on counts as installed when at least one dependent minor instance has the
		// SAP Inter-Point technology.
		if (instance != null && instance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0) {
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);
			// Loads the stored SAP settings only in the installed case, so an uninstalled add-on
			// keeps whatever SAP parameter values are already present.
			RegisteredProductSqlServer.TYPE_SAP.registryLoad(this, loadPasswords);
		}
		else {
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);
		}
	}
	
	/**
	 * Resolves which server hosts the SQL instance by looking it up through the proxy on the
	 * collector server, then records that server's name for isAppTierRemote.
	 */
	private void loadInstanceServerIfPossible() throws PssInternalException{
		String instanceName = getParameters().getParameterValue("instance-name", false);
		// With no instance name yet, nothing is normalised and instance-server-machine-name is
		// left as it was.
		if (instanceName == null){
			return;
		}
		String collectorServerName = this.getParameters().getParameterValue("collector-server-machine-name", true);
		
		// normalize the instance name to upper case
		instanceName = EnhancedString.upper(instanceName);
		getParameters().setParameter("instance-name", instanceName);

		DbProxy dbProxy = EntryProxyId.detectProxy(getParameters(), true);
		// The collector server is found through the detected proxy, and the instance is then
		// looked up through that server's proxy by technology and upper-cased name.
		DbServer collectorServer = DbServer.loadByProxyAndName(dbProxy, collectorServerName, true, true);
		DbInstance dbInstance = DbInstance.loadByProxyAndName(collectorServer.getProxy(), RegisteredProductSqlServer.TECHNOLOGY_SQL, instanceName, true, true);
		getParameters().setParameter("instance-server-machine-name", dbInstance.getServer().getName());
	}

	
	private void loadSelfParametersStorage() throws PssInternalException{
		// Cleared first so that, when the storage type is not installed, the parameter holds an
		// empty value rather than a stale code.
		getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, "");
		loadStorageParameter(RegisteredProductSqlServer.TYPE_WINDOWS);
	}
	
	/**
	 * Loads the existing settings for the given type under a temporary parameter name; on success
	 * the storage type parameter is set to the type's installation code. The temporary parameter
	 * is removed afterwards whether or not the type was found.
	 */
	private boolean loadStorageParameter(ComponentInstallationTypeCollector itemType) throws PssInternalException{
		String tempInstallParameterName = "temp-install-storage";
		boolean installed = new ParametersLoader(this).loadExistParameter(itemType, tempInstallParameterName);
		if (installed){
			getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, itemType.getInstallationCode());
		}
		
		// remove the temporary parameter
		getParameters().removeParameter(tempInstallParameterName);
		return installed;
	}
		
	
	/**
	 * Produces an optional collector for the storage type, marked installed only when the stored
	 * storage type equals this type's installation code; a missing parameter counts as not
	 * installed.
	 */
	private ComponentInstallation getComponentStorage(ComponentInstallationTypeCollector itemType) throws PssInternalException{
		// install according to installation property
		boolean addonInstalled = false;
		String sqlServerStorageType = getParameters().getParameterValue(PARAMETER_ADDON_STORAGE_TYPE, false);
		if (sqlServerStorageType != null && itemType.getInstallationCode().equals(sqlServerStorageType)){
			addonInstalled = true;
		}
		
		
		return new FactoryComponentInstallation().produceOptionalCollector(this, itemType, addonInstalled);
	}
	
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException{
		// The mandatory collector is added first, then the Windows storage component, then the SAP
		// Inter-Point component, which is tied to the collector's server and switched by the SAP
		// add-on flag.
		ComponentsInstallations components = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		
		ComponentInstallation sqlServerCollector =  factory.produceMandatoryCollector(this, RegisteredProductSqlServer.TYPE_COLLECTOR );
		components.addComponentInstallation(sqlServerCollector);
		
		components.addComponentInstallation(getComponentStorage(RegisteredProductSqlServer.TYPE_WINDOWS));
		
		// add sap if required
		ComponentInstallation componentSap = factory.produceOptionalInterPoint(this, RegisteredProductSqlServer.TYPE_SAP, PARAMETER_ADDON_SAP_INTERPOINT, sqlServerCollector.getServer());
		components.addComponentInstallation(componentSap);
	
		return components;
	}

	/**
	 * Compares the two server names without regard to case, so "HOSTA" and "hosta" count as the
	 * same machine and the tier is not remote. Both parameters are read as required, and
	 * instance-server-machine-name comes from loadInstanceServerIfPossible.
	 */
	public boolean isAppTierRemote() throws PssInternalException{
		String instanceServerName = getParameters().getParameterValue("instance-server-machine-name", true);
		String collectorServerName = getParameters().getParameterValue("collector-server-machine-name", true);
		if (instanceServerName.equalsIgnoreCase(collectorServerName)){
			return false;
		}
		else{
			return true;
		}
	}
	
	@Override
	public void removeNonUserParameters() throws PssInternalException{
		// The superclass removes its own non-user parameters first; the detected version is then
		// dropped as well.
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_DETECTED_SQLSERVER_VERSION);
	}
	
	@Override
	public boolean isOsAuthenticationRequired() throws PssInternalException {
		// The interface call always uses the default of not bypassing the stored
		// remote-without-authentication flag.
		return isOsAuthenticationRequired(false);
	}

	/**
	 * The checks run in a fixed order and the first match decides. Windows authentication in the
	 * proxy's DBMS parameters or an NT authentication choice forces true. After that, the registry
	 * setting, local monitoring or the stored remote-without-authentication flag gives false. If
	 * none of these apply, the result is true.
	 */
	public boolean isOsAuthenticationRequired(boolean bypassInferEditDueToRegistryChange) throws PssInternalException {
		DbProxy proxy = getProxy();
		DbmsParameters dbmsParameters = new DbmsParameters(proxy);
		
		if (dbmsParameters.isUsingWindowsAuthentication()){
			return true;
		}
		
		if (isConnectUsingOsAuthentication()){
			return true;
		}
		
		// if remote-without authentication is set in registry, that assumes that auth is not required
		if (SetupRegistrySettings.getInstance().getProductSettingBoolean(RegisteredProductSqlServer.PRODUCT_CODE, REGISTRY_NO_REMOTE_AUTHENTICATION)){
			return false;
		}
		
		// local monitoring 
		if (isLocalMonitoring()){
			return false;
		}

		// remote without authentication already stored in the parameters
		if (isEditBypassAfterRegistryChange(bypassInferEditDueToRegistryChange)){
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true only when the authentication parameter is present and the NT authentication
	 * type reports equal to its value.
	 */
	private boolean isConnectUsingOsAuthentication() throws PssInternalException{
		String connect = getParameters().getParameterValue(PARAMETER_SQLSERVER_AUTHENTICATION, false);
		if (connect == null){
			return false;
		}
		if (new SqlServerAuthenticationNt().equals(connect) == false){
			return false;
		}
		return true;
	}
	
	/**
	 * A true bypass argument always yields false; otherwise the result is the stored
	 * remote-without-authentication flag.
	 */
	private boolean isEditBypassAfterRegistryChange(boolean bypassInferEditDueToRegistryChange) throws PssInternalException{
		if (bypassInferEditDueToRegistryChange){
			return false;
		}
		
		if (getParameters().getParameterValueAsBoolean(PARAMETER_SQLSERVER_REMOTE_WITHOUT_AUTHENTICATION, true)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Takes the host part of the lower-cased instance name, cut at the first backslash and then at
	 * the first comma; for example "DBHOST\Prod" and "dbhost,1433" both give "dbhost". That host
	 * is compared with the collector server's full name and, if the names differ, with its
	 * resolved IP address.
	 */
	private boolean isLocalMonitoring() throws PssInternalException{
		String instanceName = EnhancedString.lower(getInstanceName());
		String server = new EnhancedString(instanceName).getPrefixUpTo("\\");
		server = new EnhancedString(server).getPrefixUpTo(",");
		
		String collectorServerName = EnhancedString.lower(getCollectorDbServer().getFullName());
		if (server.equals(collectorServerName)){
			return true;
		}
		
		try{
			String serverIp = IpUtil.getIpFromName(server);
			String collectorServerIp = IpUtil.getIpFromName(collectorServerName);
			if (serverIp.equals(collectorServerIp) == false){
				return false;
			}
			return true;
		}
		catch (Exception exception){
			// Any failure to resolve either host is logged and treated as remote monitoring, so
			// authentication can still be required.
			SetupLogger.trace(exception, "cannot resolve host, ignoring, and assuming not local");
			return false;
		}
	}


	/**
     * Determines the collector's service name
     * @return the service name
     * @throws PssInternalException
     */
	@Override
	public String getCollectorServiceName() throws PssInternalException {
		String instance = getInstanceName();
		instance = new EnhancedString(instance).replaceAll("\\", "$");
		instance = EnhancedString.upper(instance);
		// Backslashes become dollar signs and the name is upper-cased; for example "host\prod"
		// gives "PssMSSqlHOST$PROD80".
		return "PssMSSql" + instance + "80";
	}
	
	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException{
		return true;
	}

	public String getInstanceRegistryPath() throws PssInternalException{
		// Produces a path such as "/registry/instances/sql-server/COLL/HOST/PROD" for collector
		// server COLL and instance "HOST\PROD".
		return produceRegistryPath("/registry/instances/sql-server/");
	}

	public String getProductRegistryPath() throws PssInternalException{
		return produceRegistryPath("/registry/products/indepth-sql-server/hosts/");
	}
	
	/**
	 * Only the first backslash splits the name: the part before it and the part after it become
	 * two path levels, and any later backslashes stay inside the second level. A name without a
	 * backslash becomes a single level after the collector server name.
	 */
	private String produceRegistryPath(String directory) throws PssInternalException{
		String registryPath =  directory + getCollectorServerName(); 
		
		int pos = getInstanceName().indexOf('\\');
		if (pos != -1){
			String namedInstance = getInstanceName().substring(0, pos);
			String instanceName = getInstanceName().substring(pos + 1);
			registryPath = registryPath + "/" + namedInstance;
			registryPath = registryPath + "/" + instanceName;
		}
		else{
			registryPath = registryPath + "/" + getInstanceName();
		}
		return registryPath;
	}
	
	
	
	
	
	
	//------------------------------- SAP interpoint
	@Override
	public String  getParameterNameClientId() throws PssInternalException {
		// These overrides map the SAP interface to this class's parameter names, so the shared SAP
		// Inter-Point helper and entries read the keys declared at the top of the class.
		return PARAMETER_SAP_CLIENT_ID; 
	}
	
	@Override
	public String  getParameterNameApplicationServer() throws PssInternalException {
		return PARAMETER_SAP_APPLICATION_SERVER;
	}

	@Override
	public String  getParameterNameSystemNumber() throws PssInternalException{
		return PARAMETER_SAP_SYSTEM_NUMBER;
	}
	
	@Override
	public String getParameterNameSystemName() throws PssInternalException {
		return PARAMETER_SAP_SYSTEM;
	}
	
	@Override
	public String getParameterNameSapUser() throws PssInternalException {
		return PARAMETER_SAP_USER;
	}
	
	@Override
	public String getParameterNameSapEncryptedPassword() throws PssInternalException {
		return PARAMETER_SAP_ENCRYPTED_PASSWORD;
	}
	
	@Override
	public String getParameterNameAddonInstalled() throws PssInternalException {
		// The add-on flag named here is the one loadAddons sets and getComponents passes to
		// produceOptionalInterPoint.
		return PARAMETER_ADDON_SAP_INTERPOINT;
	}

}
