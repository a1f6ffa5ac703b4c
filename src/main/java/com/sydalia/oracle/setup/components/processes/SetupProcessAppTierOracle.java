/*
 * Sets up an Oracle application tier. It names the Oracle technology, declares the Oracle focal
 * process as required, and builds the collection entries that gather and validate input, many of
 * them linked to one instance-verification entry through explicit dependencies. When an existing
 * installation is reloaded, loadSelfParameters fills the shared SetupParameters from passwords,
 * the registry and the database instance, and records which add-ons are present: SAP inter-point,
 * Veritas, one storage type and PeopleSoft. getComponents then turns those parameters into the
 * components to install, updateSummary reports the advanced choices, and removeNonUserParameters
 * strips the detected values. A static helper turns the same parameters into the input for the
 * schema script.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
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
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAddonVeritasStorageValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmAddon;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmAddonSyntax;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmAddonValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmInstanceValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmPassword;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmPasswordValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmPort;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmPortValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmUserValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleAsmValidateConnection;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterType;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatements;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatementsValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectAs;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCreateNewUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDoubleInterpointBlock;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeDetect;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHome;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3User;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3UserVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameFix;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleMoveRenameBypass;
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
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSymmetricApiPath;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSymmetricVerify;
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
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVeritasStorage;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVersion;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * The class has no instance fields, so all of its state lives in the inherited SetupParameters.
 * The public key constants let other setup classes read and write the same entries.
 */
public class SetupProcessAppTierOracle
		extends SetupProcessAppTierLocal
{
	public static final String COMPLEX_ORACLE_PORT = "port";

	/**
	 * Oracle connection keys. loadSelfParameters loads the DBA clear password through
	 * LoadPasswords, while getSchemaScriptInput reads the encrypted DBA and I3 passwords.
	 */
	public static final String PARAMETER_ORACLE_HOME = "oracle-home";
	public static final String PARAMETER_ORACLE_VERSION = "oracle-version";
	public static final String PARAMETER_ORACLE_PORT = "oracle-port";
	public static final String PARAMETER_ORACLE_I3_USER = "oracle-i3-user";
	public static final String PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD = "oracle-i3-encrypted-password";
	public static final String PARAMETER_ORACLE_I3_CLEAR_PASSWORD = "oracle-i3-clear-password";
	public static final String PARAMETER_ORACLE_DBA_USER = "oracle-dba-user";
	public static final String PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD = "oracle-dba-encrypted-password";
	public static final String PARAMETER_ORACLE_DBA_CLEAR_PASSWORD = "oracle-dba-clear-password";
	public static final String PARAMETER_ORACLE_CONNECT_AS = "oracle-connect-as";
	public static final String PARAMETER_ORACLE_HISTORY_SIZE = "oracle-history-size";
	public static final String PARAMETER_ORACLE_COLLAPSE_STATEMENTS = "oracle-collapse-statements";
	public static final String PARAMETER_ORACLE_CLUSTER_NAME = "oracle-cluster-name";

	/**
	 * Tablespace keys. getSchemaScriptInput copies each one into the installation section of the
	 * script input.
	 */
	public static final String PARAMETER_ORACLE_TABLESPACES_FOLDER = "oracle-tablespaces-folder";
	public static final String PARAMETER_ORACLE_TABLESPACE_FILE = "oracle-tablespace-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_NAME = "oracle-tablespace-name";
	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_FILE = "oracle-tablespace-temp-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_NAME = "oracle-tablespace-temp-name";

	/**
	 * Set during reload by ParametersLoader, according to whether the Veritas storage collector
	 * type exists.
	 */
	public static final String PARAMETER_ADDON_VERITAS_STORAGE = "install-veritas-storage";

	/**
	 * Holds a single storage installation code, or the empty string when none was found.
	 * loadStorageParameter writes it and getComponentStorage compares each storage type against
	 * it.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";

	/**
	 * Boolean taken from whether PeopleSoft is installed on the database instance.
	 */
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION = "install-psoft-extension";

	/**
	 * Forced to false on every reload and deleted again by removeNonUserParameters.
	 */
	public static final String PARAMETER_ORACLE_CREATE_NEW_USER = "oracle-create-new-user";

	public static final String PARAMETER_ADDON_SYMMETRIC_API_PATH = "symmetric-api-path";

	/**
	 * ASM add-on keys. This class neither loads nor removes them itself.
	 */
	public static final String PARAMETER_ADDON_ASM = "install-asm";
	public static final String PARAMETER_ORACLE_ASM_INSTANCE = "oracle-asm-instance";
	public static final String PARAMETER_ORACLE_ASM_PORT = "oracle-asm-port";
	public static final String PARAMETER_ORACLE_ASM_USER = "oracle-asm-user";
	public static final String PARAMETER_ORACLE_ASM_ENCRYPTED_PASSWORD = "oracle-asm-encrypted-password";

	/**
	 * SAP inter-point keys. loadSelfParametersAddons derives the flag from dependent minor
	 * instances and, only when it is true, runs the SAP registry load with password loading.
	 */
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM = "oracle-sap-system-name";
	public static final String PARAMETER_ORACLE_SAP_APPLICATION_SERVER = "oracle-sap-default-application-server";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM_NUMBER = "oracle-sap-system-number";
	public static final String PARAMETER_ORACLE_SAP_CLIENT_ID = "oracle-sap-client-id";
	public static final String PARAMETER_ORACLE_SAP_USER = "oracle-sap-user";
	public static final String PARAMETER_ORACLE_SAP_ENCRYPTED_PASSWORD = "oracle-sap-encrypted-password";

	/**
	 * Detected values rather than typed ones. removeNonUserParameters deletes every one of them,
	 * and of these eight keys only the database name and id are set in this class.
	 */
	public static final String PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE = "detected-oracle-nls-language";
	public static final String PARAMETER_DETECTED_ORACLE_NLS_CHARSET = "detected-oracle-nls-charset";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_ID = "detected-oracle-database-id";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_NAME = "detected-oracle-database-name";
	public static final String PARAMETER_DETECTED_ORACLE_BITS = "detected-oracle-bits";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE = "detected-oracle-cluster-type";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE = "detected-oracle-cluster-instance-sequence";
	public static final String PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE = "detected-oracle-warning-resource";

	/**
	 * Also used by loadSelfParameters to look up the DbInstance by server, technology and name.
	 */
	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

	/**
	 * Each call builds a fresh SetupProcesses holding one new SetupProcessFocalOracle, so no
	 * instance is shared between callers.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		SetupProcesses result = new SetupProcesses();
		result.addSetupProcess(new SetupProcessFocalOracle());
		return result;
	}

	/**
	 * Starts from the superclass entries and appends the Oracle ones, each constructed with this
	 * process. Entries that call addDependency name other entries held in local variables. Entries
	 * added without such a call declare no dependency here.
	 */
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		CollectionEntries entries = super.getCollectionEntries();

		// Syntax, PeopleSoft, connection, collector server, instance, cluster and tablespace-name
		// validation entries, all added without declared dependencies.
		entries.addEntry(new EntryOracleSyntaxAddonPeoplesoft(this));
		entries.addEntry(new EntryOracleDoubleInterpointBlock(this));
		entries.addEntry(new EntryOraclePeoplesoft(this));
		entries.addEntry(new EntryOraclePeoplesoftValidate(this));
		entries.addEntry(new EntryOracleHome(this));
		entries.addEntry(new EntryOraclePort(this));
		entries.addEntry(new EntryOracleDbaUser(this));
		entries.addEntry(new EntryOracleCollectorServerValidate(this));
		entries.addEntry(new EntryOracleInstance(this));
		entries.addEntry(new EntryOracleInstanceNameValidate(this));
		entries.addEntry(new EntryOracleCreateNewUser(this));
		entries.addEntry(new EntryOracleCollectorServer(this));
		entries.addEntry(new EntryOracleVeritasStorage(this));
		entries.addEntry(new EntryOracleCollapseStatements(this));
		entries.addEntry(new EntryOracleHistorySizeDetect(this));
		entries.addEntry(new EntryOracleInstanceNameFix(this));
		entries.addEntry(new EntryOracleConnectAs(this));
		entries.addEntry(new EntryOracleVersion(this));
		entries.addEntry(new EntryOracleClusterType(this));
		entries.addEntry(new EntryOracleClusterName(this));
		entries.addEntry(new EntryOracleClusterVerify(this));
		entries.addEntry(new EntryOracleTablespaceNameValidate(this));
		entries.addEntry(new EntryOracleTablespaceTempNameValidate(this));

		// Validation entries for the mandatory syntax and for the Veritas, collapse-statements,
		// history-size and storage-type settings.
		entries.addEntry(new EntryOracleSyntaxMandatory(this));
		entries.addEntry(new EntryOracleAddonVeritasStorageValidate(this));
		entries.addEntry(new EntryOracleCollapseStatementsValidate(this));
		entries.addEntry(new EntryOracleHistorySizeValidate(this));
		entries.addEntry(new EntryOracleStorageTypeValidate(this));

		entries.addEntry(new EntryOracleMoveRenameBypass(this));

		// SAP inter-point entries, followed by the app tier name entry.
		entries.addEntry(new EntryOracleSapAddon(this));
		entries.addEntry(new EntryOracleSapAddonValidate(this));
		entries.addEntry(new EntryOracleSapSyntax(this));
		entries.addEntry(new EntryOracleSapVerify(this));
		entries.addEntry(new EntryOracleSapApplicationServer(this));
		entries.addEntry(new EntryOracleSapClientId(this));
		entries.addEntry(new EntryOracleSapPassword(this));
		entries.addEntry(new EntryOracleSapSystemName(this));
		entries.addEntry(new EntryOracleSapSystemNameFix(this));
		entries.addEntry(new EntryOracleSapSystemNumber(this));
		entries.addEntry(new EntryOracleSapUser(this));
		entries.addEntry(new EntryAppTierName(this));

		// Focal checks receive the Oracle focal type, and the framework check receives the Oracle
		// technology code.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductOracle.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_ORACLE));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductOracle.TECHNOLOGY_ORACLE));

		// The limitation check is given the Oracle collector type together with a new Oracle
		// database type.
		entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductOracle.TYPE_COLLECTOR, new DbTypeOracle()));

		// Kept in a local variable so that every later entry can pass this same object to
		// addDependency.
		EntryOracleVerifyInstance instanceVerify = new EntryOracleVerifyInstance(this);
		entries.addEntry(instanceVerify);

		// Each entry from here through symmetricVerify depends on instanceVerify alone.
		EntryOracleUserFilter userFilter = new EntryOracleUserFilter(this);
		userFilter.addDependency(instanceVerify);
		entries.addEntry(userFilter);

		EntryOracleTablespacesDetect tablespacesDetect = new EntryOracleTablespacesDetect(this);
		tablespacesDetect.addDependency(instanceVerify);
		entries.addEntry(tablespacesDetect);

		EntryOracleTablespaceName tablespaceName = new EntryOracleTablespaceName(this);
		tablespaceName.addDependency(instanceVerify);
		entries.addEntry(tablespaceName);

		EntryOracleTablespaceTempName tablespaceTempName = new EntryOracleTablespaceTempName(this);
		tablespaceTempName.addDependency(instanceVerify);
		entries.addEntry(tablespaceTempName);

		EntryOracleI3User i3User = new EntryOracleI3User(this);
		i3User.addDependency(instanceVerify);
		entries.addEntry(i3User);

		EntryOracleI3UserVerify i3UserVerify = new EntryOracleI3UserVerify(this);
		i3UserVerify.addDependency(instanceVerify);
		entries.addEntry(i3UserVerify);

		EntryOracleSymmetricVerify symmetricVerify = new EntryOracleSymmetricVerify(this);
		symmetricVerify.addDependency(instanceVerify);
		entries.addEntry(symmetricVerify);

		// Declares no dependency itself, but both symmetricApiPath and asmAddon depend on it.
		EntryOracleStorageType storageType = new EntryOracleStorageType(this);
		entries.addEntry(storageType);

		// Depends on two entries: the chosen storage type and the verified instance.
		EntryOracleSymmetricApiPath symmetricApiPath = new EntryOracleSymmetricApiPath(this);
		symmetricApiPath.addDependency(storageType);
		symmetricApiPath.addDependency(instanceVerify);
		entries.addEntry(symmetricApiPath);

		// The folder entry and the two file entries declare no dependencies of their own. They are
		// kept in locals only so that schemaText can depend on them.
		EntryOracleTablespacesFolder tablespacesFolder = new EntryOracleTablespacesFolder(this);
		entries.addEntry(tablespacesFolder);

		EntryOracleTablespaceFile tablespaceFile = new EntryOracleTablespaceFile(this);
		entries.addEntry(tablespaceFile);

		EntryOracleTablespaceTempFile tablespaceTempFile = new EntryOracleTablespaceTempFile(this);
		entries.addEntry(tablespaceTempFile);

		// Depends on six entries: the verified instance, the tablespaces folder, the two file
		// entries and the two name entries.
		EntryOracleSchemaText schemaText = new EntryOracleSchemaText(this);
		schemaText.addDependency(instanceVerify);
		schemaText.addDependency(tablespacesFolder);
		schemaText.addDependency(tablespaceFile);
		schemaText.addDependency(tablespaceTempFile);
		schemaText.addDependency(tablespaceName);
		schemaText.addDependency(tablespaceTempName);
		entries.addEntry(schemaText);

		// The ASM add-on checkbox and the four entries below that depend on it
		EntryOracleAsmAddon asmAddon = new EntryOracleAsmAddon(this);
		// Like symmetricApiPath, the checkbox depends on both the storage type and the verified
		// instance. The four entries that follow depend on asmAddon alone.
		asmAddon.addDependency(storageType);
		asmAddon.addDependency(instanceVerify);
		entries.addEntry(asmAddon);

		EntryOracleAsmInstance asmInstance = new EntryOracleAsmInstance(this);
		asmInstance.addDependency(asmAddon);
		entries.addEntry(asmInstance);

		EntryOracleAsmPassword asmPassword = new EntryOracleAsmPassword(this);
		asmPassword.addDependency(asmAddon);
		entries.addEntry(asmPassword);

		EntryOracleAsmPort asmPort = new EntryOracleAsmPort(this);
		asmPort.addDependency(asmAddon);
		entries.addEntry(asmPort);

		EntryOracleAsmUser asmUser = new EntryOracleAsmUser(this);
		asmUser.addDependency(asmAddon);
		entries.addEntry(asmUser);

		// ASM validation and connection entries, added without declared dependencies after the ASM
		// inputs.
		entries.addEntry(new EntryOracleAsmAddonValidate(this));
		entries.addEntry(new EntryOracleAsmAddonSyntax(this));
		entries.addEntry(new EntryOracleAsmInstanceValidate(this));
		entries.addEntry(new EntryOracleAsmPasswordValidate(this));
		entries.addEntry(new EntryOracleAsmPortValidate(this));
		entries.addEntry(new EntryOracleAsmUserValidate(this));
		entries.addEntry(new EntryOracleAsmValidateConnection(this));

		return entries;
	}

	/**
	 * Reloads an existing installation into the shared parameters. The superclass loads first. The
	 * DBA password, the instance registry and the collector registry follow, and then the database
	 * instance is looked up so that detected names and add-ons can be read from it.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		// The only password loaded directly here. The other loaders that receive loadPasswords may
		// load further ones.
		loadPasswords.loadPassword(getParameters(), PARAMETER_ORACLE_DBA_CLEAR_PASSWORD, null, true);

		new InstallerInstanceOracle(this).registryLoad(loadPasswords);

		// Unlike the instance load above, the collector registry load receives only this process
		// and not loadPasswords.
		RegisteredProductOracle.TYPE_COLLECTOR.registryLoad(this);

		// Forced to false on every reload, whatever was loaded before.
		getParameters().setParameter(PARAMETER_ORACLE_CREATE_NEW_USER, false);

		// The database name and id recorded below are the physical name and id of this instance's
		// cluster.
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), this.getInstanceTechnology(), this.getInstanceName(), true, true);
		getParameters().setParameter(PARAMETER_DETECTED_ORACLE_DATABASE_NAME, instance.getCluster().getPhysicalName());
		getParameters().setParameter(PARAMETER_DETECTED_ORACLE_DATABASE_ID, instance.getCluster().getPhysicalId());

		// Add-on probing needs this instance to inspect its dependent minor instances.
		loadSelfParametersAddons(instance, loadPasswords);
	}

	/**
	 * Gives each add-on family a definite value: booleans for SAP inter-point and PeopleSoft, the
	 * ParametersLoader result for Veritas, and a single code for storage.
	 */
	private void loadSelfParametersAddons(DbInstance instance, LoadPasswords loadPasswords) throws PssInternalException
	{
		// True when at least one dependent minor instance has the SAP inter-point technology. Only
		// in that case is the SAP registry loaded, together with passwords.
		if (instance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0)
		{
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);
			RegisteredProductOracle.TYPE_SAP.registryLoad(this, loadPasswords);
		}
		else
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);

		// Writes the Veritas key according to whether ParametersLoader finds that collector type.
		new ParametersLoader(this).loadExistParameter(RegisteredProductOracle.TYPE_VERITAS_STORAGE, PARAMETER_ADDON_VERITAS_STORAGE);

		// Cleared first, so the key holds the empty string when no storage type is found. Each
		// probe that finds its type overwrites the key, so the last hit wins. For example, with
		// both Hitachi and Shark found the value ends as Shark's code, and symmetric mapping,
		// probed last, overrides all of them.
		getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, "");
		loadStorageParameter(RegisteredProductOracle.TYPE_CROSS_POINT);
		loadStorageParameter(RegisteredProductOracle.TYPE_HITACHI);
		loadStorageParameter(RegisteredProductOracle.TYPE_SHARK);
		// Only this probe's result is kept, because finding symmetric mapping also loads the
		// symmetric collector registry with passwords.
		boolean symmetricInstalled = loadStorageParameter(RegisteredProductOracle.TYPE_SYMMETRIC_MAPPING);
		if (symmetricInstalled)
		{
			RegisteredProductOracle.TYPE_SYMMETRIC_COLLECTOR.registryLoad(this, loadPasswords);
		}

		// Presence is read from getDbInstance() and stored as a boolean, which is false when
		// PeopleSoft is not installed.
		boolean psoftInstalled = false;
		if (new PeopleSoftInstance(this.getDbInstance()).isInstalled()) psoftInstalled = true;
		getParameters().setParameter(PARAMETER_ADDON_PSOFT_EXTENSION, psoftInstalled);
	}

	/**
	 * Probes one storage collector type by handing loadExistParameter a scratch key instead of the
	 * real storage key. Only this type's installation code, and only when the type exists, is
	 * written to PARAMETER_ADDON_STORAGE_TYPE. The scratch key is removed on both outcomes, and
	 * the method returns whether the type was found.
	 */
	private boolean loadStorageParameter(ComponentInstallationTypeCollector type) throws PssInternalException
	{
		String tempParam = "temp-install-storage";
		boolean exist = new ParametersLoader(this).loadExistParameter(type, tempParam);
		if (exist) getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, type.getInstallationCode());
		this.getParameters().removeParameter(tempParam);
		return exist;
	}

	/**
	 * Builds the install list from the parameters set by collection or reload. The main collector
	 * and TYPE_SMARTUNE are mandatory. The SAP inter-point component is placed on the main
	 * collector's server, and each storage type is installed only if it matches the configured
	 * code. The symmetric collector follows symmetric mapping.
	 */
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation installation;

		installation = factory.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_COLLECTOR);
		installations.addComponentInstallation(installation);
		// Captured before the installation variable is reused for the next component.
		DbServer collectorServer = installation.getServer();

		installation = factory.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_SMARTUNE);
		installations.addComponentInstallation(installation);

		installation = factory.produceOptionalInterPoint(this, RegisteredProductOracle.TYPE_SAP, PARAMETER_ADDON_SAP_INTERPOINT, collectorServer);
		installations.addComponentInstallation(installation);

		installation = factory.produceOptionalCollector(this, RegisteredProductOracle.TYPE_VERITAS_STORAGE, PARAMETER_ADDON_VERITAS_STORAGE);
		installations.addComponentInstallation(installation);

		installations.addComponentInstallation(getComponentStorage(RegisteredProductOracle.TYPE_HITACHI));
		installations.addComponentInstallation(getComponentStorage(RegisteredProductOracle.TYPE_SHARK));
		installations.addComponentInstallation(getComponentStorage(RegisteredProductOracle.TYPE_CROSS_POINT));

		// Kept in its own variable because the symmetric collector is derived from it.
		ComponentInstallation symmetricMapping = getComponentStorage(RegisteredProductOracle.TYPE_SYMMETRIC_MAPPING);
		installations.addComponentInstallation(symmetricMapping);
		// A null result adds no symmetric collector. Otherwise the new collector takes the
		// mapping's server and mode, so both components share them.
		if (symmetricMapping != null)
		{
			ComponentInstallation symmetricCollector = new ComponentInstallation(RegisteredProductOracle.TYPE_SYMMETRIC_COLLECTOR, symmetricMapping.getServer());
			symmetricCollector.setMode(symmetricMapping.getMode());
			installations.addComponentInstallation(symmetricCollector);
		}

		return installations;
	}

	/**
	 * The install flag is true only when the configured storage code equals this type's code. A
	 * null parameter or a different code gives false, and the factory receives the flag either
	 * way. For example, with the key holding Hitachi's code the flag is true for TYPE_HITACHI and
	 * false for TYPE_SHARK.
	 */
	private ComponentInstallation getComponentStorage(ComponentInstallationTypeCollector type) throws PssInternalException
	{
		boolean install = false;
		// May be null, which the next line checks before comparing.
		String configuredType = getParameters().getParameterValue(PARAMETER_ADDON_STORAGE_TYPE, false);
		if (configuredType != null && type.getInstallationCode().equals(configuredType)) install = true;

		return new FactoryComponentInstallation().produceOptionalCollector(this, type, install);
	}

	/**
	 * Adds two advanced changes to the superclass summary and, when one was detected, a warning
	 * message. The history size name is turned into localized text in the UI language held by the
	 * parameters.
	 */
	@Override
	public void updateSummary(Summary summary) throws PssInternalException
	{
		super.updateSummary(summary);

		summary.addAdvancedChange(PARAMETER_ORACLE_COLLAPSE_STATEMENTS);

		String value = getParameters().getParameterValue(PARAMETER_ORACLE_HISTORY_SIZE, true);
		OracleHistorySize size = new FactoryOracleHistorySize().getByName(value);
		UiLanguage language = new UiLanguage(this.getParameters());
		summary.addAdvancedChange(PARAMETER_ORACLE_HISTORY_SIZE, size.getResourceTextSafe(language));

		// Holds a message resource id when detection produced a warning. If the key is absent, no
		// product message is added.
		Integer warningId = getParameters().getParameterValueAsInteger(PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE, false);
		if (warningId != null)
		{
			summary.addProductMessage(new UiMessage(warningId));
		}
	}

	/**
	 * Static, so any setup process carrying these parameters can build the input, not only an
	 * instance of this class. It resolves the collector server named by
	 * collector-server-machine-name through the process proxy to obtain its full name. All other
	 * values come from the parameters, with passwords taken in encrypted form.
	 */
	public static ScriptInput getSchemaScriptInput(SetupProcess process) throws PssInternalException
	{
		SetupParameters parameters = process.getParameters();
		String serverName = parameters.getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(process.getProxy(), serverName, false, true);
		String registryLocation = RegisteredProductOracle.getRegistryInstance(process);

		ScriptInput result = new ScriptInput();
		result.setAutoInput(false);
		// Two fixed flag lines with values 1 and 0, independent of the parameters.
		result.addLine("install_i4o", 1);
		result.addLine("install_savant", 0);
		result.addLine("connect_type", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_CONNECT_AS, true));
		// The registry location goes in as a key with no value. The keys that follow append their
		// path directly to it with no separator added, as in the location followed by
		// connection/dba-user.
		result.addLineWithoutValue(registryLocation);
		result.addLine(registryLocation + "home", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_HOME, true));
		result.addLine(registryLocation + "connection/dba-user", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_DBA_USER, true));
		// Both passwords go through addPasswordLine using the encrypted parameter values, never
		// the clear ones.
		result.addPasswordLine(registryLocation + "connection/dba-password", parameters.getPasswordParameterValueAsEncrypted(SetupProcessAppTierOracle.PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD, true));
		result.addLine(registryLocation + "connection/user", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_I3_USER, true));
		result.addPasswordLine(registryLocation + "connection/password", parameters.getPasswordParameterValueAsEncrypted(SetupProcessAppTierOracle.PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD, true));
		result.addLine(registryLocation + "connection/version", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_VERSION, true));
		result.addLine(registryLocation + "installation/tbs-tables-name", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_TABLESPACE_NAME, true));
		result.addLine(registryLocation + "installation/tbs-tables-file", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_TABLESPACE_FILE, true));
		result.addLine(registryLocation + "installation/tbs-tables-dir", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_TABLESPACES_FOLDER, true));
		result.addLine(registryLocation + "installation/tbs-temp-name", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_NAME, true));
		result.addLine(registryLocation + "installation/tbs-temp-file", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_FILE, true));
		result.addLine(registryLocation + "connection/oracle-listener-port", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_ORACLE_PORT, true));
		// Full name of the server resolved above from collector-server-machine-name.
		result.addLine("server-full-name", dbServer.getFullName());
		result.addLine("oracle-bits", parameters.getParameterValue(SetupProcessAppTierOracle.PARAMETER_DETECTED_ORACLE_BITS, true));
		result.addLine("brand", new UiMessageConstants().getConstant("BRAND"));
		// InstallerOracleCollector decides the manual-schema flag for this process.
		result.addLine("manual-schema", InstallerOracleCollector.isManualSchema(process));
		return result;
	}

	/**
	 * Creates the product registry folder and the server's folder on the server's proxy, then
	 * places the default storage file beneath the server folder. For example, a server named db01
	 * gets /registry/servers/db01/storage, filled from or-col-storage.xml.
	 */
	public void registryDefaultsForStorage(DbServer server) throws PssInternalException
	{
		String prodPath = RegisteredProductOracle.getRegistryProduct(this);
		RegistryWrapper.createDir(prodPath, server.getProxy());
		String dirPath = "/registry/servers/" + server.getName();
		RegistryWrapper.createDir(dirPath, server.getProxy());
		new RegistryDefaultFile("or-col-storage.xml").setToRegistry(dirPath + "/storage", server.getProxy());
	}

	/**
	 * After the superclass cleanup, deletes the create-new-user flag and all eight detected
	 * values. These include the database name and id that loadSelfParameters sets during reload.
	 */
	@Override
	public void removeNonUserParameters() throws PssInternalException
	{
		super.removeNonUserParameters();

		getParameters().removeParameter(PARAMETER_ORACLE_CREATE_NEW_USER);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_BITS);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_DATABASE_ID);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_DATABASE_NAME);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_NLS_CHARSET);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE);
	}
}
