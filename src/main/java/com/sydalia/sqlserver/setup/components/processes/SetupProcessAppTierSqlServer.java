/*
 * Drives setup of a SQL Server application tier. It declares the parameter keys, the ordered
 * entries that gather and check input, and the components to install. loadSelfParameters rebuilds
 * the parameters from stored data: it normalizes the instance name and records which storage
 * add-on and whether the SAP inter-point are installed. getComponents then reads those same
 * parameters to decide which optional collectors are produced. The focal process is declared as a
 * prerequisite. Instance and collector server names drive the OS-authentication check, the
 * collector service name and the registry paths.
 */
package com.sydalia.sqlserver.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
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
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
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
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageType;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeConvert;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeValidate;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerSymmetricApiPath;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerSymmetricVerify;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerVerifyInstance;

public class SetupProcessAppTierSqlServer extends SetupProcessAppTierRemote implements InterfaceSetupProcessWithOsAuthetication {
	
	/**
	 * Parameter keys read and written through getParameters(); the storage keys below are shared
	 * by loadSelfParametersStorage and getComponentStorage.
	 */
	public static final String PARAMETER_SQLSERVER_AUTHENTICATION = "sqlserver-authentication";
	public static final String PARAMETER_SQLSERVER_I3_USER = "sqlserver-i3-user";
	public static final String PARAMETER_SQLSERVER_I3_ENCRYPTED_PASSWORD = "sqlserver-i3-encrypted-password";

	public static final String PARAMETER_ADDON_SYMMETRIC = "install-symmetric";
	public static final String PARAMETER_ADDON_SYMMETRIC_DB_FILE = "install-symmetric-db-file";
	
	/**
	 * Holds the installation code of the storage add-on found installed, or an empty string after
	 * loadSelfParametersStorage finds none.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";
	public static final String PARAMETER_ADDON_HITACHI_STORAGE = "install-hitachi-storage";
	public static final String PARAMETER_ADDON_HP_STORAGE = "install-hp-storage";
	public static final String PARAMETER_ADDON_WINDOWS_STORAGE = "install-windows-storage";
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION = "install-psoft-extension";
	/**
	 * Dropped again by removeNonUserParameters, so it is not kept with the user parameters.
	 */
	public static final String PARAMETER_DETECTED_SQLSERVER_VERSION = "sqlserver-version";

	/**
	 * Boolean flag set by loadSelfParameters and passed by name to produceOptionalInterPoint in
	 * getComponents.
	 */
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";

    public static final String PARAMETER_SAP_SYSTEM = "sqlserver-sap-system-name";
    public static final String PARAMETER_SAP_APPLICATION_SERVER = "sqlserver-sap-default-application-server";
    public static final String PARAMETER_SAP_SYSTEM_NUMBER = "sqlserver-sap-system-number";
    public static final String PARAMETER_SAP_CLIENT_ID = "sqlserver-sap-client-id";
    public static final String PARAMETER_SAP_USER = "sqlserver-sap-user";
    public static final String PARAMETER_SAP_ENCRYPTED_PASSWORD = "sqlserver-sap-encrypted-password";    
    	
	@Override
	protected boolean isUniqueInstanceName() {
		return true;
	}

	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException {
		return RegisteredProductSqlServer.TYPE_COLLECTOR;
	}
	
// focal
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		// The SQL Server focal process is the only prerequisite; a new collection is built on each
		// call.
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessFocalSqlServer());
		return processes;
	}

// instance	
	public ScriptInput getSqlServerScriptInput() throws PssInternalException {
		// The script input holds a single line, the instance name with no value, and has
		// auto-input switched off.
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLineWithoutValue(getInstanceName());
		return input;
	}

// entries
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// SQL Server entries are appended after the base entries, and the OS-authentication
		// entries go ahead of all instance entries.
		CollectionEntries entries = super.getCollectionEntries();

		SetupProcessWithOsAuthetication os = new SetupProcessWithOsAuthetication(this);
		os.addCollectionEntries(entries);			

		// pre instance entries (no Db connection yet)
		entries.addEntry(new EntrySqlServerStorageTypeConvert(this));
		entries.addEntry(new EntrySqlServerDetectInstances(this));
		entries.addEntry(new EntrySqlServerGetServers(this));
		entries.addEntry(new EntrySqlServerAuthentication(this));           		
        entries.addEntry(new EntrySqlServerInstanceNameCorrection(this));
		// Kept in a local so the symmetric API path entry can declare a dependency on this same
		// object below.
		EntrySqlServerVerifyInstance verifyInstance = new EntrySqlServerVerifyInstance(this);
		entries.addEntry(verifyInstance);         

		// instance entries (require Db connection)
		entries.addEntry(new EntrySqlServerInstanceNameValidate(this));
		entries.addEntry(new EntrySqlServerEncryptedPassword(this));
		entries.addEntry(new EntrySqlServerI3User(this));
		EntrySqlServerStorageType storageType = new EntrySqlServerStorageType(this);
		entries.addEntry(storageType);
        EntrySqlServerSymmetricApiPath symmetricApiPath = new EntrySqlServerSymmetricApiPath(this);
        // The symmetric API path depends on both the storage type choice and the instance
        // verification, so it is tied to the exact entry objects added to the collection.
        symmetricApiPath.addDependency(storageType);
        symmetricApiPath.addDependency(verifyInstance);
		entries.addEntry(symmetricApiPath);
		entries.addEntry(new EntrySqlServerSymmetricVerify(this));
		entries.addEntry(new EntrySqlServerStorageTypeValidate(this));
		entries.addEntry(new EntrySqlServerPsoft(this));
		
		// focal entries
		entries.addEntry(new EntryAppTierName(this));		
		// The focal checks use the focal type, while the password limitation check below uses the
		// collector type.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSqlServer.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSqlServer.TYPE_FOCAL, RegisteredProductSqlServer.TECHNOLOGY_SQL));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductSqlServer.TECHNOLOGY_SQL));
		entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductSqlServer.TYPE_COLLECTOR, new DbTypeSqlServer()));

		// sap
		entries.addEntry(new EntrySqlServerSapAddon(this));		
		entries.addEntry(new EntrySqlServerSapAddonValidate(this));		
		entries.addEntry(new EntrySqlServerSapApplicationServer(this));
		entries.addEntry(new EntrySqlServerSapClientId(this));
		entries.addEntry(new EntrySqlServerSapPassword(this));
		entries.addEntry(new EntrySqlServerSapSyntax(this));
		entries.addEntry(new EntrySqlServerSapSystem(this));
		entries.addEntry(new EntrySqlServerSapSystemFix(this));
		entries.addEntry(new EntrySqlServerSapSystemNumber(this));
		entries.addEntry(new EntrySqlServerSapUser(this));		
	    entries.addEntry(new EntrySqlServerVerifySap(this));        
		
		return entries;
	}
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
// prepare instance key
		DbInstance dbInstance = null;
		
		// instance-name is optional here; when it is present it is uppercased and written back, so
		// "srv\inst" becomes "SRV\INST". The proxy, collector server and instance are then
		// resolved to record the server machine name of the instance.
		String instanceName = getParameters().getParameterValue("instance-name", false);		
		if (instanceName != null) {
			String collectorServer = getParameters().getParameterValue("collector-server-machine-name", true);
			instanceName = EnhancedString.upper(instanceName);
			getParameters().setParameter("instance-name", instanceName);
	
			DbProxy dbProxy = EntryProxyId.detectProxy(getParameters(), true);
			// The instance is looked up through the collector server's proxy, so the instance
			// server name stored below can differ from the collector server; isAppTierRemote
			// compares the two.
			DbServer sqlCollectorServer = DbServer.loadByProxyAndName(dbProxy, collectorServer, true, true);
	        dbInstance = DbInstance.loadByProxyAndName(sqlCollectorServer.getProxy(), RegisteredProductSqlServer.TECHNOLOGY_SQL, instanceName, true, true);
	        getParameters().setParameter("instance-server-machine-name", dbInstance.getServer().getName());
		}

// load parameters (from DB)		
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryLoad(this, loadPasswords);		
        loadSelfParametersStorage();	

// load installed P/S
		boolean psoftInstalled = false;
		// The PeopleSoft extension flag follows whether PeopleSoft is installed on the current
		// database instance; it is written on every call, true or false.
		if ((new PeopleSoftInstance(getDbInstance())).isInstalled()) {
			psoftInstalled = true;
		}								
		getParameters().setParameter(PARAMETER_ADDON_PSOFT_EXTENSION, psoftInstalled);   

// SAP interpoint
        dbInstance = getDbInstance();
        // SAP registry data is loaded only when at least one dependent minor instance has the SAP
        // inter-point technology; otherwise the flag is set to false, so it always holds a value.
        if (dbInstance != null && dbInstance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0) {
            getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);            
            RegisteredProductSqlServer.TYPE_SAP.registryLoad(this, loadPasswords);            
        } else {
            getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);            
        }	
	}
	private void loadSelfParametersStorage() throws PssInternalException {
		// The storage type is reset to empty first, and each storage type found installed then
		// overwrites it. If several are installed, the last one checked wins, in the order HP,
		// Hitachi, Windows, symmetric mapping.
		getParameters().setParameter(SetupProcessAppTierSqlServer.PARAMETER_ADDON_STORAGE_TYPE, "");

		loadStorageParameter(RegisteredProductSqlServer.TYPE_HP);
		loadStorageParameter(RegisteredProductSqlServer.TYPE_HITACHI);
		loadStorageParameter(RegisteredProductSqlServer.TYPE_WINDOWS);
		
		boolean symmetricInstalled = loadStorageParameter(RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING);
		
		// Symmetric collector registry data is loaded only together with an installed symmetric
		// mapping, matching how getComponents pairs the two.
		if (symmetricInstalled) {
			RegisteredProductSqlServer.TYPE_SYMMETRIC_COLLECTOR.registryLoad(this);			
		}
	}
	private boolean loadStorageParameter(ComponentInstallationTypeCollector type) throws PssInternalException {
		// A scratch parameter name is passed to loadExistParameter and is removed afterwards
		// whether or not the type was found, so it does not stay in the parameters.
		String tempInstallParameterName = "temp-install-storage";
		boolean installed = (new ParametersLoader(this)).loadExistParameter(type, tempInstallParameterName);	
		if (installed) {
			// On success the storage type parameter takes this type's installation code, replacing
			// any earlier match.
			getParameters().setParameter(SetupProcessAppTierSqlServer.PARAMETER_ADDON_STORAGE_TYPE, type.getInstallationCode());				
		}		
		getParameters().removeParameter(tempInstallParameterName);
		return installed;
	}
	private ComponentInstallation getComponentStorage(ComponentInstallationTypeCollector type) throws PssInternalException {
		boolean install = false;
		// Install is true only when the stored storage type equals this type's installation code;
		// a null value leaves it false, and the collector is still produced as optional.
		String storageType = getParameters().getParameterValue(SetupProcessAppTierSqlServer.PARAMETER_ADDON_STORAGE_TYPE, false);
		if (storageType != null && type.getInstallationCode().equals(storageType)) {
			install = true;
		}
		return (new FactoryComponentInstallation()).produceOptionalCollector(this, type, install);
	}


// components
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = (new FactoryComponentInstallation());
		
		// The mandatory collector is produced first because its server is later used to place the
		// SAP inter-point.
		ComponentInstallation sqlServerCollector = factory.produceMandatoryCollector(this, RegisteredProductSqlServer.TYPE_COLLECTOR);		
		installations.addComponentInstallation(sqlServerCollector);

		// Each storage collector goes through getComponentStorage, which sets install only for the
		// type whose code matches the storage type parameter.
		installations.addComponentInstallation(getComponentStorage(RegisteredProductSqlServer.TYPE_WINDOWS));
		installations.addComponentInstallation(getComponentStorage(RegisteredProductSqlServer.TYPE_HP));
		installations.addComponentInstallation(getComponentStorage(RegisteredProductSqlServer.TYPE_HITACHI));
		ComponentInstallation symmetricMapping = getComponentStorage(RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING);
		installations.addComponentInstallation(symmetricMapping);
		
		// The symmetric collector is added only when a symmetric mapping component came back,
		// copying the mapping's server and mode.
		if (symmetricMapping != null) {
			// the symmetric-collector is always installed on the same server (and in the same mode) as the symmetric-mapping
			ComponentInstallation symmetricCollector = new ComponentInstallation(RegisteredProductSqlServer.TYPE_SYMMETRIC_COLLECTOR, symmetricMapping.getServer());
			symmetricCollector.setMode(symmetricMapping.getMode());
			installations.addComponentInstallation(symmetricCollector);			
		}

		// The SAP inter-point takes its server from the collector, and whether it is installed
		// depends on the flag set in loadSelfParameters.
		ComponentInstallation sapInterpoint = factory.produceOptionalInterPoint(this, RegisteredProductSqlServer.TYPE_SAP, SetupProcessAppTierSqlServer.PARAMETER_ADDON_SAP_INTERPOINT, sqlServerCollector.getServer());
		installations.addComponentInstallation(sapInterpoint);
		
		return installations;
	}

	public boolean isAppTierRemote() throws PssInternalException {
		// The tier is remote whenever the instance and collector server names differ, ignoring
		// case; for example, "DBHOST" against "dbhost" gives false.
		String instanceServer = getParameters().getParameterValue("instance-server-machine-name", true);
		String collectorServer = getParameters().getParameterValue("collector-server-machine-name", true);		
		if (instanceServer.equalsIgnoreCase(collectorServer)) {
			return false;
		} 
		return true;				
	}

	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		
		// Runs after the base cleanup, so the detected version is removed along with the base
		// non-user parameters.
		getParameters().removeParameter(PARAMETER_DETECTED_SQLSERVER_VERSION);
	}	

	@Override
	public boolean isOsAuthenticationRequired() throws PssInternalException {
// windows authentication / registry parameter controlled
		DbProxy proxy = getProxy();
		DbmsParameters parameters = new DbmsParameters(proxy);
		if (parameters.isUsingWindowsAuthentication()) {
			return true;
		}
		if (SetupRegistrySettings.getInstance().getProductSettingBoolean(RegisteredProductSqlServer.PRODUCT_CODE, "remote-without-authentication")) {
			return false;
		}
// check if instance server == collector server
		String instanceName = EnhancedString.lower(getInstanceName());
		// The server part is the prefix up to the backslash and then up to the comma, taken after
		// lowercasing; for example, "DbHost\Inst" gives "dbhost".
		String serverNameFromInstance = (new EnhancedString(instanceName)).getPrefixUpTo("\\");
		serverNameFromInstance = (new EnhancedString(serverNameFromInstance)).getPrefixUpTo(",");  // strip the port part
		String collectorServer = EnhancedString.lower(getCollectorServerName());
		
		if (serverNameFromInstance.equals(collectorServer)) {
			return false;
		}
		
// check if instance server ip == collector server ip
		try {
			// Different resolved IPs mean different hosts, so authentication is required; equal
			// IPs are treated as the same host.
			String serverIpFromInstance = IpUtil.getIpFromName(serverNameFromInstance);
			String collectorIp = IpUtil.getIpFromName(collectorServer);
			if (!serverIpFromInstance.equals(collectorIp)) {
				return true;
			}
			return false;
		} catch (Exception exception) {
            // A resolution failure is only traced, and the method falls through to return true,
            // treating the hosts as different.
            SetupLogger.trace(exception, "cannot resolve host, ignoring, and assuming not local");
		}
		return true;
	}
	
	@Override
	public String getCollectorServiceName() throws PssInternalException {
		String instanceName = getInstanceName();
		// Backslashes become "$" and the result is uppercased between the fixed prefix and suffix;
		// for example, instance "srv\inst" gives "PssMSSqlSRV$INST80".
		instanceName = (new EnhancedString(instanceName)).replaceAll("\\", "$");	
		instanceName = EnhancedString.upper(instanceName);
		return "PssMSSql" + instanceName + "80";
	}
	
	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException {
		return true;
	}		
	
	public String getInstanceRegistryPath() throws PssInternalException {	
		// Both registry paths are built by produceRegistryPath and differ only in their prefix.
		return produceRegistryPath("/registry/instances/sql-server/");
	}
	public String getProductRegistryPath() throws PssInternalException {	
		return produceRegistryPath("/registry/products/indepth-sql-server/hosts/");
	}
	private String produceRegistryPath(String pathPrefix) throws PssInternalException {	
		String registryPath = pathPrefix + getCollectorServerName();
		// split named instances ("server\instance") into two path levels
		int index = getInstanceName().indexOf((char)92);
		if (index != -1) {
			String instanceLeftPart = getInstanceName().substring(0, index);
			String instanceRightPart = getInstanceName().substring(index+1);			
			registryPath = registryPath + "/" + instanceLeftPart;
			registryPath = registryPath + "/" + instanceRightPart;			
		} else {
			registryPath = registryPath + "/" + getInstanceName();			
		}
		return registryPath;
	}		
}
