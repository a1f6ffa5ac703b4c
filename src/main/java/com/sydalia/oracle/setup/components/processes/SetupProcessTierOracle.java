/*
 * Sets up an Oracle application tier. It names the Oracle technology, requires a focal Oracle
 * process to run first, and builds the collection entries that gather and check Oracle,
 * tablespace, DBA and I3 user, storage, PeopleSoft and SAP add-on values. When an existing
 * installation is reloaded, loadSelfParameters fills the process Parameters from the registry and
 * from the database instance. getComponents and getSchemaScriptInput later read those same keys:
 * the first picks the collectors to install, and the second turns the values into script input.
 * The PARAMETER_ constants are the keys shared by all of these steps, and removeNonUserParameters
 * strips the ones produced by detection.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.applications.core.saperp.SetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterType;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatements;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatementsValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectAs;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectionPoolServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectionPoolServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCreateNewUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaPassword;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaUserText;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDoubleInterpointBlock;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeDetect;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHome;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3Password;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3User;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3UserManualSchema;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3UserVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameFix;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePeoplesoft;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePeoplesoftValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePort;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapAddon;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapAddonValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapApplicationServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapClientId;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapPassword;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSyntax;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemNameFix;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemNumber;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSchemaText;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleStorageType;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleStorageTypeValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSyntaxAddonPeoplesoft;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSyntaxMandatory;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceFile;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempFile;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespacesDetect;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespacesFolder;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleUserFilter;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVerifyInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVersion;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.OracleDbaUser;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * Implements the SAP InterPoint interface only by returning this tier's own parameter keys, so
 * shared SAP code reads and writes Oracle-prefixed values.
 */
public class SetupProcessTierOracle extends SetupProcessTierLocal implements
		InterfaceSetupProcessWithSapInterpoint {

	public static final String COMPLEX_ORACLE_PORT = "port";

	/**
	 * Keys under which Oracle tier values are stored in the process Parameters;
	 * getSchemaScriptInput reads many of them directly, so renaming a value changes what the
	 * schema script receives.
	 */
	public static final String PARAMETER_ORACLE_HOME = "oracle-home";
	public static final String PARAMETER_ORACLE_VERSION = "oracle-version";
	public static final String PARAMETER_ORACLE_PORT = "oracle-port";
	public static final String PARAMETER_ORACLE_CONNECTION_POOL_SERVER = "oracle-connection-pool-server";
	public static final String PARAMETER_ORACLE_I3_USER = "oracle-i3-user";
	/**
	 * The I3 password has both an encrypted key and a clear key; getSchemaScriptInput reads only
	 * the encrypted one.
	 */
	public static final String PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD = "oracle-i3-encrypted-password";
	public static final String PARAMETER_ORACLE_I3_CLEAR_PASSWORD = "oracle-i3-clear-password";
	public static final String PARAMETER_ORACLE_DBA_USER = "oracle-dba-user";
	public static final String PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD = "oracle-dba-encrypted-password";
	/**
	 * The clear DBA password is the one loadSelfParameters loads and, in EXTRICATE mode,
	 * overwrites with placeholder text.
	 */
	public static final String PARAMETER_ORACLE_DBA_CLEAR_PASSWORD = "oracle-dba-clear-password";
	public static final String PARAMETER_ORACLE_CONNECT_AS = "oracle-connect-as";
	public static final String PARAMETER_ORACLE_HISTORY_SIZE = "oracle-history-size";
	public static final String PARAMETER_ORACLE_COLLAPSE_STATEMENTS = "oracle-collapse-statements";
	public static final String PARAMETER_ORACLE_CLUSTER_NAME = "oracle-cluster-name";
	public static final String PARAMETER_ORACLE_TABLESPACES_FOLDER = "oracle-tablespaces-folder";
	public static final String PARAMETER_ORACLE_TABLESPACE_FILE = "oracle-tablespace-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_NAME = "oracle-tablespace-name";
	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_FILE = "oracle-tablespace-temp-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_NAME = "oracle-tablespace-temp-name";
	/**
	 * Holds the installation code of the storage collector to install, or "" when none;
	 * loadSelfParametersAddons sets it and getComponentStorage compares against it.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION = "install-psoft-extension";
	/**
	 * Reset to false on every load and removed by removeNonUserParameters, so it never carries
	 * over between runs.
	 */
	public static final String PARAMETER_ORACLE_CREATE_NEW_USER = "oracle-create-new-user";
	/**
	 * Boolean add-on flag; it is set from the instance's dependent minor instances on load and
	 * gates the optional InterPoint component in getComponents.
	 */
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM = "oracle-sap-system-name";
	public static final String PARAMETER_ORACLE_SAP_APPLICATION_SERVER = "oracle-sap-default-application-server";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM_NUMBER = "oracle-sap-system-number";
	public static final String PARAMETER_ORACLE_SAP_CLIENT_ID = "oracle-sap-client-id";
	public static final String PARAMETER_ORACLE_SAP_USER = "oracle-sap-user";
	public static final String PARAMETER_ORACLE_SAP_ENCRYPTED_PASSWORD = "oracle-sap-encrypted-password";
	public static final String PARAMETER_ORACLE_SAP_CLEAR_PASSWORD = "oracle-sap-clear-password";

	/**
	 * Keys for detected values; loadSelfParameters fills the database name and id, and
	 * removeNonUserParameters drops every detected key except recommendations.
	 */
	public static final String PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE = "detected-oracle-nls-language";
	public static final String PARAMETER_DETECTED_ORACLE_NLS_CHARSET = "detected-oracle-nls-charset";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_ID = "detected-oracle-database-id";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_NAME = "detected-oracle-database-name";
	public static final String PARAMETER_DETECTED_ORACLE_BITS = "detected-oracle-bits";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE = "detected-oracle-cluster-type";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE = "detected-oracle-cluster-instance-sequence";
	/**
	 * Stores an integer message id; updateSummary turns it into a product message when it is
	 * present.
	 */
	public static final String PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE = "detected-oracle-warning-resource";
	public static final String PARAMETER_DETECTED_ORACLE_RECOMMEDATIONS = "detected-oracle-recommendations";

	public static final String COMPLEX_RECOMMEDATIONS_HOST = "host";
	public static final String COMPLEX_RECOMMEDATIONS_INSTANCE = "instance";

	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		SetupProcesses setupProcesses = new SetupProcesses();

		setupProcesses.addSetupProcess(new SetupProcessFocalOracle());

		return setupProcesses;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries collectionEntries = super.getCollectionEntries();

		collectionEntries.addEntry(new EntryOracleConnectionPoolServer(this));
		collectionEntries.addEntry(new EntryOracleConnectionPoolServerValidate(this));
		collectionEntries.addEntry(new EntryOracleSyntaxAddonPeoplesoft(this));
		collectionEntries.addEntry(new EntryOracleDoubleInterpointBlock(this));
		collectionEntries.addEntry(new EntryOraclePeoplesoft(this));
		collectionEntries.addEntry(new EntryOraclePeoplesoftValidate(this));
		collectionEntries.addEntry(new EntryOracleHome(this));
		collectionEntries.addEntry(new EntryOraclePort(this));
		collectionEntries.addEntry(new EntryOracleDbaUser(this));
		collectionEntries.addEntry(new EntryOracleDbaPassword(this));
		collectionEntries.addEntry(new EntryOracleCollectorServerValidate(this));
		collectionEntries.addEntry(new EntryOracleInstance(this));
		collectionEntries.addEntry(new EntryOracleInstanceNameValidate(this));
		collectionEntries.addEntry(new EntryOracleCreateNewUser(this));
		collectionEntries.addEntry(new EntryOracleCollectorServer(this));
		collectionEntries.addEntry(new EntryOracleCollapseStatements(this));
		collectionEntries.addEntry(new EntryOracleHistorySizeDetect(this));
		collectionEntries.addEntry(new EntryOracleInstanceNameFix(this));
		collectionEntries.addEntry(new EntryOracleConnectAs(this));
		collectionEntries.addEntry(new EntryOracleVersion(this));
		collectionEntries.addEntry(new EntryOracleClusterType(this));
		collectionEntries.addEntry(new EntryOracleClusterName(this));
		collectionEntries.addEntry(new EntryOracleClusterVerify(this));
		collectionEntries.addEntry(new EntryOracleTablespaceNameValidate(this));
		collectionEntries.addEntry(new EntryOracleTablespaceTempNameValidate(this));
		collectionEntries.addEntry(new EntryOracleSyntaxMandatory(this));
		collectionEntries.addEntry(new EntryOracleCollapseStatementsValidate(this));
		collectionEntries.addEntry(new EntryOracleHistorySizeValidate(this));
		collectionEntries.addEntry(new EntryOracleStorageTypeValidate(this));
		collectionEntries.addEntry(new EntryOracleSapAddon(this));
		collectionEntries.addEntry(new EntryOracleSapAddonValidate(this));
		collectionEntries.addEntry(new EntryOracleSapSyntax(this));
		collectionEntries.addEntry(new EntryOracleSapVerify(this));
		collectionEntries.addEntry(new EntryOracleSapApplicationServer(this));
		collectionEntries.addEntry(new EntryOracleSapClientId(this));
		collectionEntries.addEntry(new EntryOracleSapPassword(this));
		collectionEntries.addEntry(new EntryOracleSapSystemName(this));
		collectionEntries.addEntry(new EntryOracleSapSystemNameFix(this));
		collectionEntries.addEntry(new EntryOracleSapSystemNumber(this));
		collectionEntries.addEntry(new EntryOracleSapUser(this));

		// The tier name entry and the focal and framework checks that follow are shared
		// infrastructure entries, parameterised with Oracle's focal type and technology code.
		collectionEntries.addEntry(new EntryTierName(this));

		collectionEntries.addEntry(new EntryVerifyFocalUp(this,
				RegisteredProductOracle.TYPE_FOCAL));

		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,
				RegisteredProductOracle.TYPE_FOCAL,
				RegisteredProductOracle.TECHNOLOGY_ORACLE));

		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,
				RegisteredProductOracle.TECHNOLOGY_ORACLE));

		// Checks the focal limitation for the Oracle collector type against the Oracle database
		// type.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this,
				RegisteredProductOracle.TYPE_COLLECTOR,
				new DbTypeOracle()));

		collectionEntries.addEntry(new EntryOracleI3Password(this));
		collectionEntries.addEntry(new EntryOracleI3UserManualSchema(this));
		collectionEntries.addEntry(new EntryOracleDbaUserText(this));

		// Kept in a local so the entries added after it can declare it as a dependency; the
		// entries added earlier get no dependency here.
		EntryOracleVerifyInstance entryVerifyInstance = new EntryOracleVerifyInstance(
				this);
		collectionEntries.addEntry(entryVerifyInstance);

		EntryOracleUserFilter entryUserFilter = new EntryOracleUserFilter(this);
		entryUserFilter.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryUserFilter);

		EntryOracleTablespacesDetect entryTablespacesDetect = new EntryOracleTablespacesDetect(
				this);
		entryTablespacesDetect.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryTablespacesDetect);

		EntryOracleTablespaceName entryTablespaceName = new EntryOracleTablespaceName(this);
		entryTablespaceName.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryTablespaceName);

		EntryOracleTablespaceTempName entryTablespaceTempName = new EntryOracleTablespaceTempName(
				this);
		entryTablespaceTempName.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryTablespaceTempName);

		EntryOracleI3User entryUserName = new EntryOracleI3User(this);
		entryUserName.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryUserName);

		EntryOracleI3UserVerify entryUserVerify = new EntryOracleI3UserVerify(this);
		entryUserVerify.addDependency(entryVerifyInstance);
		collectionEntries.addEntry(entryUserVerify);

		// Storage type and the tablespace folder and file entries get no dependency of their own,
		// but are kept in locals so the schema text entry can depend on them.
		EntryOracleStorageType entryStorageType = new EntryOracleStorageType(
				this);
		collectionEntries.addEntry(entryStorageType);

		EntryOracleTablespacesFolder entryTablespacesFolder = new EntryOracleTablespacesFolder(
				this);
		collectionEntries.addEntry(entryTablespacesFolder);

		EntryOracleTablespaceFile entryTablespaceFile = new EntryOracleTablespaceFile(
				this);
		collectionEntries.addEntry(entryTablespaceFile);

		EntryOracleTablespaceTempFile entryTablespaceTempFile = new EntryOracleTablespaceTempFile(
				this);
		collectionEntries.addEntry(entryTablespaceTempFile);

		// The schema text depends on six entries: the instance verification, the tablespaces
		// folder, both tablespace files and both tablespace names.
		EntryOracleSchemaText entrySchemaText = new EntryOracleSchemaText(this);
		entrySchemaText.addDependency(entryVerifyInstance);
		entrySchemaText.addDependency(entryTablespacesFolder);
		entrySchemaText.addDependency(entryTablespaceFile);
		entrySchemaText.addDependency(entryTablespaceTempFile);
		entrySchemaText.addDependency(entryTablespaceName);
		entrySchemaText.addDependency(entryTablespaceTempName);
		collectionEntries.addEntry(entrySchemaText);

		// The SAP InterPoint helper adds its entries into the same collection, after all the
		// Oracle entries above.
		SetupProcessWithSapInterpoint setupProcessWithSapInterpoint = new SetupProcessWithSapInterpoint(
				this);
		setupProcessWithSapInterpoint.addEntries(collectionEntries);

		return collectionEntries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords,
			boolean blockByServerVersion) throws PssInternalException {

		// Order matters: the parent's load comes first, then the DBA password load, then the
		// EXTRICATE overrides, so the placeholders replace any loaded password.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		loadPasswords.loadPassword(getParameters(),
				SetupProcessTierOracle.PARAMETER_ORACLE_DBA_CLEAR_PASSWORD,
				null, true);

		// In EXTRICATE mode both the DBA user and the clear DBA password are replaced with a
		// placeholder string for the user to edit.
		if (loadPasswords.equals(LoadPasswords.EXTRICATE)) {
			getParameters().setParameter(
					SetupProcessTierOracle.PARAMETER_ORACLE_DBA_USER,
					"--- this field should be updated by the user ---");
			getParameters().setParameter(
					PARAMETER_ORACLE_DBA_CLEAR_PASSWORD,
					"--- this field should be updated by the user ---");
		}

		// The instance installer and the collector type each load their registry values into this
		// process; the installer also receives the password mode.
		InstallerInstanceOracle installInstance = new InstallerInstanceOracle(
				this);
		installInstance.registryLoad(loadPasswords);

		RegisteredProductOracle.TYPE_COLLECTOR.registryLoad(this);

		getParameters()
				.setParameter(PARAMETER_ORACLE_CREATE_NEW_USER, false);

		// The instance is found by this tier's server, technology and name; its cluster supplies
		// the detected physical database name and id.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(
				getInstanceDbServer(), getInstanceTechnology(),
				getInstanceName(), true, true);

		getParameters().setParameter(PARAMETER_DETECTED_ORACLE_DATABASE_NAME,
				dbInstance.getCluster().getPhysicalName());

		getParameters().setParameter(PARAMETER_DETECTED_ORACLE_DATABASE_ID,
				dbInstance.getCluster().getPhysicalId());

		// Add-on flags are loaded last, using the instance found above.
		loadSelfParametersAddons(dbInstance, loadPasswords);

	}

	/**
	 * Sets the three add-on parameters (SAP InterPoint, storage type and PeopleSoft extension)
	 * from what is already installed for this instance.
	 */
	private void loadSelfParametersAddons(DbInstance dbInstance,
			LoadPasswords loadPasswords) throws PssInternalException {

		// Load SAP InterPoint
		if (dbInstance
				.getDependentMinorInstances()
				.filterByMinorTechnology(
						RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT)
				.size() > 0) {
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);
			RegisteredProductOracle.TYPE_SAP.registryLoad(this, loadPasswords);
		} else
			getParameters()
					.setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);

		// Load Storage Type
		getParameters().setParameter(
				SetupProcessTierOracle.PARAMETER_ADDON_STORAGE_TYPE, "");

		// The returned installed flag is not needed here, because the parameter itself records the
		// outcome.
		loadStorageParameter(RegisteredProductOracle.TYPE_CROSS_POINT);

		// Load Psoft
		boolean installPsoft = false;

		// The PeopleSoft flag is true only when PeopleSoftInstance reports an installation for the
		// process's instance; otherwise it stays false.
		PeopleSoftInstance peopleSoftInstance = new PeopleSoftInstance(
				this.getDbInstance());
		if (peopleSoftInstance.isInstalled()) {
			installPsoft = true;
		}
		getParameters().setParameter(
				SetupProcessTierOracle.PARAMETER_ADDON_PSOFT_EXTENSION,
				installPsoft);

	}

	/**
	 * Uses ParametersLoader to test whether the collector type exists, writing its result under a
	 * temporary key, and copies the type's installation code into the storage type only when it is
	 * installed. Returns that installed flag.
	 */
	private boolean loadStorageParameter(
			ComponentInstallationTypeCollector type) throws PssInternalException {
		String tempInstallParameterName = "temp-install-storage";

		boolean installed = new ParametersLoader(this).loadExistParameter(type,
				tempInstallParameterName);

		if (installed) {
			getParameters()
					.setParameter(PARAMETER_ADDON_STORAGE_TYPE,
							type.getInstallationCode());
		}

		// The temporary key is removed in both cases, so it never remains among the saved
		// parameters.
		getParameters().removeParameter(tempInstallParameterName);

		return installed;
	}

	/**
	 * Builds three components in a fixed order: the mandatory Oracle collector, the optional SAP
	 * InterPoint gated by the add-on flag, and the optional cross-point storage collector.
	 */
	@Override
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		ComponentsInstallations components = new ComponentsInstallations();
		ComponentInstallation componentInstallation;
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		componentInstallation = factory.produceMandatoryCollector(this,
				RegisteredProductOracle.TYPE_COLLECTOR);
		components.addComponentInstallation(componentInstallation);
		// The collector's server is captured so the InterPoint component is produced for that same
		// server.
		DbServer dbServerCollector = componentInstallation.getServer();

		componentInstallation = factory.produceOptionalInterPoint(this,
						RegisteredProductOracle.TYPE_SAP, PARAMETER_ADDON_SAP_INTERPOINT, dbServerCollector);
		components.addComponentInstallation(componentInstallation);

		componentInstallation = getComponentStorage(RegisteredProductOracle.TYPE_CROSS_POINT);
		components.addComponentInstallation(componentInstallation);

		return components;
	}

	/**
	 * Always produces an optional collector; only its install flag varies. For example, a storage
	 * type of "" (as set on load when nothing is installed) never equals an installation code, so
	 * install stays false.
	 */
	private ComponentInstallation getComponentStorage(
			ComponentInstallationTypeCollector type)
			throws PssInternalException {
		ComponentInstallation componentInstallation;
		boolean install = false;

		// Read with false as the second argument; a null result is handled by the check below and
		// also leaves install false.
		String storageType = getParameters().getParameterValue(
				SetupProcessTierOracle.PARAMETER_ADDON_STORAGE_TYPE, false);
		if (storageType != null
				&& type.getInstallationCode().equals(storageType))
			install = true;

		componentInstallation = new FactoryComponentInstallation()
				.produceOptionalCollector(this, type, install);
		return componentInstallation;
	}

	@Override
	public void updateSummary(Summary summary) throws PssInternalException {
		super.updateSummary(summary);

		summary.addAdvancedChange(PARAMETER_ORACLE_COLLAPSE_STATEMENTS);

		FactoryOracleHistorySize factory;
		OracleHistorySize historySize;
		String value;
		UiLanguage uiLanguage;

		// The history size value is mapped by name through the factory, and its resource text is
		// rendered in the UI language taken from these same parameters.
		value = this.getParameters().getParameterValue(PARAMETER_ORACLE_HISTORY_SIZE, true);
		factory = new FactoryOracleHistorySize();
		historySize = factory.getByName(value);
		uiLanguage = new UiLanguage(getParameters());
		summary.addAdvancedChange(PARAMETER_ORACLE_HISTORY_SIZE,
				historySize.getResourceTextSafe(uiLanguage));

		// A missing warning id yields null, and no message is added; otherwise its int value
		// becomes a UiMessage.
		Integer warning = getParameters().getParameterValueAsInteger(
				PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE, false);
		if (warning != null)
			summary.addProductMessage(new UiMessage(warning.intValue()));
	}

	/**
	 * Static builder for schema script input. It casts the given process to
	 * SetupProcessTierOracle, so any other process type fails with a ClassCastException.
	 * Registry-style keys are the registry root joined directly to relative paths such as
	 * "connection/dba-user" with no separator added, while keys like "brand" or "i3fp-host" stay
	 * flat. Automatic input is switched off.
	 */
	public static ScriptInput getSchemaScriptInput(SetupProcess setupProcess,
			boolean includeInstanceId) throws PssInternalException {
		Parameters parameters = setupProcess.getParameters();
		SetupProcessTierOracle setupProcessTierOracle = ((SetupProcessTierOracle) setupProcess);
		String root;
		ScriptInput scriptInput;

		root = RegisteredProductOracle.getRegistryInstance(setupProcess);

		scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);
		scriptInput.addLine("install_i4o", 1);
		scriptInput.addLine("install_savant", 0);
		scriptInput.addLine("connect_type", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECT_AS, true));
		// Adds the root itself as a valueless line before the keys under it.
		scriptInput.addLineWithoutValue(root);
		scriptInput.addLine(root + "home", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_HOME, true));
		// The DBA user and the encrypted DBA password come from the OracleDbaUser helpers rather
		// than straight from the parameters; password values go through addPasswordLine.
		scriptInput.addLine(root + "connection/dba-user",
				OracleDbaUser.getDbaUser(setupProcessTierOracle));
		scriptInput.addPasswordLine(root + "connection/dba-password",
				OracleDbaUser.getDbaEncryptedPassword(setupProcessTierOracle));
		scriptInput.addLine(root + "connection/user", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_I3_USER, true));
		// The I3 password is taken in its encrypted form from the encrypted key.
		scriptInput.addPasswordLine(root + "connection/password",
				parameters
						.getPasswordParameterValueAsEncrypted(SetupProcessTierOracle.PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD,
								true));
		scriptInput.addLine(root + "connection/version", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_VERSION, true));
		scriptInput.addLine(root + "installation/tbs-tables-name",
				parameters
						.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_NAME, true));
		scriptInput.addLine(root + "installation/tbs-tables-file",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_FILE, true));
		scriptInput.addLine(root + "installation/tbs-tables-dir",
				parameters.getParameterValue(PARAMETER_ORACLE_TABLESPACES_FOLDER, true));
		scriptInput.addLine(root + "installation/tbs-temp-name",
				parameters
						.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_NAME, true));
		scriptInput.addLine(root + "installation/tbs-temp-file",
				parameters
						.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_FILE, true));
		scriptInput.addLine(root + "connection/oracle-listener-port", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_PORT, true));
		scriptInput.addLine("server-full-name", parameters
				.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECTION_POOL_SERVER, true));
		scriptInput.addLine("oracle-bits",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_DETECTED_ORACLE_BITS, true));
		scriptInput.addLine("brand", new UiMessageConstants().getConstant("BRAND"));
		scriptInput.addLine("manual-schema", InstallerOracleCollector.isManualSchema(setupProcess));

		DbProxy dbProxy = setupProcess.getProxy();

		// The focal server is found through the process's proxy; its name and port become the i3fp
		// host and port lines.
		DbServer i3fpServer =
			RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);

		scriptInput.addLine("i3fp-host", i3fpServer.getName());

		scriptInput.addLine("i3fp-port",
				i3fpServer.getPort());

		// Reads the installation hash from a fixed registry path through the same proxy.
		String hash =
			QuickRegistry.getValue("/registry/products/infrastructure/setup/installation-hash/hash-value",
					dbProxy);

		scriptInput.addLine("i3fp-hash",
				hash);

		// The instance id line is added only when requested; it comes from
		// getAllocatedInstanceId(true).
		if (includeInstanceId) {
			scriptInput.addLine("instance-id",
					setupProcessTierOracle.getAllocatedInstanceId(true));
		}

		scriptInput.addLine("manual-schema", InstallerOracleCollector.isManualSchema(setupProcess));

		return scriptInput;
	}

	/**
	 * Creates the product registry directory and a per-server directory on the server's own proxy,
	 * then writes the defaults from "or-col-storage.xml" under the server path plus "/storage".
	 * For a server named db1 the target is "/registry/servers/db1/storage".
	 */
	public void registryDefaultsForStorage(DbServer dbServer) throws PssInternalException {
		String registryPath = RegisteredProductOracle.getRegistryProduct(this);
		RegistryWrapper.createDir(registryPath, dbServer.getProxy());
		// registryPath is reused here; the product path was needed only for the createDir call
		// above.
		registryPath = "/registry/servers/"+ dbServer.getName();
		RegistryWrapper.createDir(registryPath, dbServer.getProxy());

		RegistryDefaultFile registryDefaultsFile;

		registryDefaultsFile = new RegistryDefaultFile("or-col-storage.xml");
		registryDefaultsFile.setToRegistry(registryPath + "/storage", dbServer.getProxy());
	}

	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_ORACLE_CREATE_NEW_USER);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_BITS);
		getParameters().removeParameter(
				PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_DATABASE_ID);
		getParameters().removeParameter(
				PARAMETER_DETECTED_ORACLE_DATABASE_NAME);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_NLS_CHARSET);
		getParameters()
				.removeParameter(PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE);
		getParameters().removeParameter(
				PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE);

	}

	@Override
	public String getParameterNameClientId() {
		// These getters map the interface's SAP parameter roles to the Oracle-prefixed keys that
		// the SAP entries read and write.
		return PARAMETER_ORACLE_SAP_CLIENT_ID;
	}

	@Override
	public String getParameterNameSystemNumber() {
		return PARAMETER_ORACLE_SAP_SYSTEM_NUMBER;
	}

	@Override
	public String getParameterNameSystemName() {
		return PARAMETER_ORACLE_SAP_SYSTEM;
	}

	@Override
	public String getParameterNameSapUser() {
		return PARAMETER_ORACLE_SAP_USER;
	}

	@Override
	public String getParameterNameSapEncryptedPassword() {
		return PARAMETER_ORACLE_SAP_ENCRYPTED_PASSWORD;
	}

	@Override
	public String getParameterNameApplicationServer() {
		return PARAMETER_ORACLE_SAP_APPLICATION_SERVER;
	}

	@Override
	public String getParameterNameAddonInstalled() throws PssInternalException {
		// Returns the same boolean key that loadSelfParametersAddons sets and that getComponents
		// uses to gate the InterPoint component.
		return PARAMETER_ADDON_SAP_INTERPOINT;
	}

}
