/*
 * Configures the application tier setup of a DB2 partition in stages that share the process
 * parameters. getCollectionEntries lists the entries to collect, grouped as instance, focal,
 * storage add-on and SAP add-on. loadSelfParameters refills the parameters from what is stored and
 * installed, setting the cluster fields and the two add-on flags. getComponents turns those flags
 * into the components to install. The getParameterName methods tell code working through
 * InterfaceSetupProcessWithSapInterpoint which parameters hold the SAP fields, and
 * removeNonUserParameters drops the cluster name and id that loadSelfParameters takes from the
 * stored instance.
 */
package com.sydalia.db2.setup.components.processes;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Database;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2DatabaseSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Db2Instance;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Db2InstanceSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2GetServers;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallSapInterPoint;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallStorage;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallStorageSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstanceName;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstanceNameValidate;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Partition;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2PartitionSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Password;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Port;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2PortSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapApplicationServer;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapClientId;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapPassword;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystem;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystemFix;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystemNumber;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapUser;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapValidate;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SupportMatrix;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SymmetricApiPath;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SymmetricVerify;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Tablespace;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2TablespaceContainer;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2User;
import com.sydalia.db2.setup.components.entries.apptier.EntryVerifyDb2Instance;
import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Application tier process of a DB2 database partition ("apptier-UD"). The collector runs on the
 * DB2 server itself; the instance is named "<db2 instance>.<database>.<partition>" and belongs to
 * a cluster that shares the PW schema, the user and the tablespaces.
 */
public class SetupProcessAppTierDb2 extends SetupProcessAppTierLocal implements InterfaceSetupProcessWithSapInterpoint
{
	/**
	 * The add-on flags are boolean parameters: loadSelfParameters sets them from what is
	 * installed, and getComponents passes their names to the factory to decide the optional
	 * components.
	 */
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	public static final String PARAMETER_ADDON_STORAGE = "install-storage";
	/**
	 * Set from the stored instance's cluster in loadSelfParameters. The name and physical id are
	 * also scopes of EntryDb2Tablespace and EntryDb2TablespaceContainer, which read the cluster's
	 * shared values.
	 */
	public static final String PARAMETER_CLUSTER_NAME = "db2-cluster-name";
	public static final String PARAMETER_CLUSTER_PHYSICAL_ID = "db2-cluster-phys-id";
	public static final String PARAMETER_CLUSTER_TYPE = "db2-cluster-type";
	/**
	 * SAP field names, handed out by the getParameterName methods below rather than read directly
	 * by the interface code.
	 */
	public static final String PARAMETER_SAP_SYSTEM = "db2-sap-system-name";
	public static final String PARAMETER_SAP_APPLICATION_SERVER = "db2-sap-default-application-server";
	public static final String PARAMETER_SAP_SYSTEM_NUMBER = "db2-sap-system-number";
	public static final String PARAMETER_SAP_CLIENT_ID = "db2-sap-client-id";
	public static final String PARAMETER_SAP_USER = "db2-sap-user";
	public static final String PARAMETER_SAP_ENCRYPTED_PASSWORD = "db2-sap-encrypted-password";

	@Override
	public TechnologyCode getInstanceTechnology()
	{
		// The same code is passed to EntryVerifyFocalInstalled and EntryAppTierRequiresFramework
		// below.
		return RegisteredProductDb2.TECHNOLOGY_DB2;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// The DB2 focal process is the one process this apptier process declares as required.
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessFocalDb2());
		return processes;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// DB2 entries are appended after the ones the local apptier base supplies.
		CollectionEntries entries = super.getCollectionEntries();

		// instance
		entries.addEntry(new EntryDb2GetServers(this));
		entries.addEntry(new EntryDb2Db2Instance(this));
		entries.addEntry(new EntryDb2Db2InstanceSyntax(this));
		entries.addEntry(new EntryDb2Database(this));
		entries.addEntry(new EntryDb2DatabaseSyntax(this));
		entries.addEntry(new EntryDb2Partition(this));
		entries.addEntry(new EntryDb2PartitionSyntax(this));
		entries.addEntry(new EntryDb2Port(this));
		entries.addEntry(new EntryDb2PortSyntax(this));
		entries.addEntry(new EntryDb2User(this));
		entries.addEntry(new EntryDb2Password(this));
		entries.addEntry(new EntryDb2InstanceName(this));
		entries.addEntry(new EntryDb2InstanceNameValidate(this));
		entries.addEntry(new EntryVerifyDb2Instance(this));
		// The tablespace entries come after EntryVerifyDb2Instance, whose detected values they
		// start from when the cluster registry holds none. When it holds one, they force that
		// value and disable themselves.
		entries.addEntry(new EntryDb2Tablespace(this));
		entries.addEntry(new EntryDb2TablespaceContainer(this));
		entries.addEntry(new EntryDb2SupportMatrix(this));

		// focal
		entries.addEntry(new EntryAppTierName(this));
		// The focal checks use the DB2 focal type, matching the focal process returned by
		// getRequiredProcesses.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductDb2.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductDb2.TYPE_FOCAL, RegisteredProductDb2.TECHNOLOGY_DB2));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductDb2.TECHNOLOGY_DB2));

		// storage
		entries.addEntry(new EntryDb2InstallStorage(this));
		entries.addEntry(new EntryDb2InstallStorageSyntax(this));
		entries.addEntry(new EntryDb2SymmetricApiPath(this));
		entries.addEntry(new EntryDb2SymmetricVerify(this));

		// sap
		entries.addEntry(new EntryDb2InstallSapInterPoint(this));
		entries.addEntry(new EntryDb2SapApplicationServer(this));
		entries.addEntry(new EntryDb2SapClientId(this));
		entries.addEntry(new EntryDb2SapPassword(this));
		entries.addEntry(new EntryDb2SapSyntax(this));
		entries.addEntry(new EntryDb2SapSystem(this));
		entries.addEntry(new EntryDb2SapSystemFix(this));
		entries.addEntry(new EntryDb2SapSystemNumber(this));
		entries.addEntry(new EntryDb2SapUser(this));
		entries.addEntry(new EntryDb2SapValidate(this));
		return entries;
	}

	/**
	 * The cluster of the stored instance names the cluster registry tree, so it is loaded before
	 * the instance registry values; the add-ons are then read from what is installed.
	 */
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The base load runs before any DB2-specific parameter is set here.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		DbInstance instance = getDbInstance();
		DbCluster cluster = instance.getCluster();
		// A stored instance without a cluster leaves all three cluster parameters unset, so the
		// registry load below runs without them.
		if (cluster != null)
		{
			getParameters().setParameter(PARAMETER_CLUSTER_NAME, cluster.getPhysicalName());
			getParameters().setParameter(PARAMETER_CLUSTER_PHYSICAL_ID, cluster.getPhysicalId());
			getParameters().setParameter(PARAMETER_CLUSTER_TYPE, cluster.getType());
		}

		// A new installer is built just for this load and receives the same loadPasswords choice
		// as the base load.
		new InstallerInstanceDb2(this).registryLoad(loadPasswords);

		// Any dependent minor instance of the SAP inter point technology counts as installed. For
		// example, a count of 2 sets the flag true and loads the add-on's registry values, while 0
		// sets it false, so a reload overwrites an earlier true.
		if (instance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0)
		{
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);
			RegisteredProductDb2.TYPE_SAP_INTER_POINT.registryLoad(this, loadPasswords);
		}
		else
		{
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);
		}

		// The boolean returned for the symmetric mapping gates loading the symmetric collector's
		// registry values. Unlike the SAP branch, this code sets no explicit false.
		boolean storageInstalled = new ParametersLoader(this).loadExistParameter(RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, PARAMETER_ADDON_STORAGE);
		if (storageInstalled)
		{
			// Called without the loadPasswords argument that the SAP inter point load receives.
			RegisteredProductDb2.TYPE_SYMMETRIC_COLLECTOR.registryLoad(this);
		}
	}

	/**
	 * The collector is mandatory; the SAP inter point goes on the collector's server when
	 * "install-sap-inter-point" is set, and the storage mapping with its symmetric collector when
	 * "install-storage" is set.
	 */
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		// The mandatory collector is produced first because its server is where the SAP inter
		// point is placed.
		ComponentInstallation collector = factory.produceMandatoryCollector(this, RegisteredProductDb2.TYPE_COLLECTOR);
		installations.addComponentInstallation(collector);

		// The factory gets the add-on flag's name and the collector's server, and its result is
		// added as returned.
		installations.addComponentInstallation(factory.produceOptionalInterPoint(this, RegisteredProductDb2.TYPE_SAP_INTER_POINT, PARAMETER_ADDON_SAP_INTERPOINT, collector.getServer()));

		ComponentInstallation symmetricMapping = factory.produceOptionalCollector(this, RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, PARAMETER_ADDON_STORAGE);
		installations.addComponentInstallation(symmetricMapping);
		// When produceOptionalCollector returns null, no symmetric collector is added.
		if (symmetricMapping != null)
		{
			// the symmetric collector goes with the mapping, on its server and in its mode
			ComponentInstallation symmetricCollector = new ComponentInstallation(RegisteredProductDb2.TYPE_SYMMETRIC_COLLECTOR, symmetricMapping.getServer());
			symmetricCollector.setMode(symmetricMapping.getMode());
			installations.addComponentInstallation(symmetricCollector);
		}
		return installations;
	}

	@Override
	public void removeNonUserParameters() throws PssInternalException
	{
		// Only the cluster name and physical id are removed; the cluster type stays among the
		// parameters.
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_CLUSTER_NAME);
		getParameters().removeParameter(PARAMETER_CLUSTER_PHYSICAL_ID);
	}

	/**
	 * The SAP inter point fields under the names the DB2 SAP entries collect them.
	 */
	@Override
	public String getParameterNameClientId()
	{
		return PARAMETER_SAP_CLIENT_ID;
	}

	@Override
	public String getParameterNameApplicationServer()
	{
		return PARAMETER_SAP_APPLICATION_SERVER;
	}

	@Override
	public String getParameterNameSystemNumber()
	{
		return PARAMETER_SAP_SYSTEM_NUMBER;
	}

	@Override
	public String getParameterNameSystemName()
	{
		return PARAMETER_SAP_SYSTEM;
	}

	@Override
	public String getParameterNameSapUser()
	{
		return PARAMETER_SAP_USER;
	}

	@Override
	public String getParameterNameSapEncryptedPassword()
	{
		return PARAMETER_SAP_ENCRYPTED_PASSWORD;
	}

	@Override
	public String getParameterNameAddonInstalled()
	{
		// The SAP add-on flag doubles as the interface's installed marker; it is the same
		// parameter loadSelfParameters sets from the dependent minor instances.
		return PARAMETER_ADDON_SAP_INTERPOINT;
	}
}
