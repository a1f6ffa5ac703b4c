/*
 * Describes the Sybase replication server tier to the setup framework: its technology and
 * collector type, the Sybase focal process it requires, the entries that collect and check both
 * the replication server and its RSSD database, the reload of stored settings, and one collector
 * component. The OS authentication helper adds its entries here and works on this process through
 * the interface it implements. InstallerSybaseReplicationServerCollector casts to this class to
 * read the instance name, the server and the parameters loaded here.
 */
package com.sydalia.sybase.setup.components.processes;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationCollectorServer;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationDetectDb;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationDetectDbWithOs;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationI3User;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceNameSuffix;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceNameValidate;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationInstanceServer;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationPort;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdDatabase;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdHost;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdI3User;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdInstanceName;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationRssdPort;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationSqlIniPath;
import com.sydalia.sybase.setup.components.entries.apptier.replication.EntryReplicationVerifyDatabase;

/**
 * Application tier process of a Sybase replication server and its RSSD database
 * ("apptier-" + the replication technology). Like the Sybase tier, its collector runs on a
 * Windows server and reaches the replication server over the network.
 */
public class SetupProcessApptierReplication extends SetupProcessAppTierRemote implements InterfaceSetupProcessWithOsAuthetication
{
	/**
	 * InstallerSybaseReplicationServerCollector reads this same key for its "rs-instance" line.
	 */
	public static final String PARAMETER_INSTANCE_NAME_SUFFIX = "sybase-replication-server-instance-name";

	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductSybase.TECHNOLOGY_REPLICATION;
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		// The collector type is TYPE_REPLICATION_SERVER, the same type used for the registry load
		// and the produced component.
		return RegisteredProductSybase.TYPE_REPLICATION_SERVER;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		SetupProcesses processes = new SetupProcesses();
		// The replication tier requires the same Sybase focal process as the Sybase tier.
		processes.addSetupProcess(new SetupProcessFocalSybase());
		return processes;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		CollectionEntries entries = super.getCollectionEntries();

		// The OS authentication entries come right after the base entries.
		new SetupProcessWithOsAuthetication(this).addCollectionEntries(entries);

		// The collector server, instance server, name suffix with its validation, port and user
		// describe the replication server itself. The sql.ini path and the two database detections
		// follow them.
		entries.addEntry(new EntryReplicationCollectorServer(this));
		entries.addEntry(new EntryReplicationInstanceServer(this));
		entries.addEntry(new EntryReplicationInstanceNameSuffix(this));
		entries.addEntry(new EntryReplicationInstanceNameValidate(this));
		entries.addEntry(new EntryReplicationPort(this));
		entries.addEntry(new EntryReplicationI3User(this));
		entries.addEntry(new EntryReplicationSqlIniPath(this));
		entries.addEntry(new EntryReplicationDetectDb(this));
		entries.addEntry(new EntryReplicationDetectDbWithOs(this));
		// The RSSD host, instance name, port, database and user describe the replication server's
		// system database. The database verify entry comes after all of them.
		entries.addEntry(new EntryReplicationRssdHost(this));
		entries.addEntry(new EntryReplicationRssdInstanceName(this));
		entries.addEntry(new EntryReplicationRssdPort(this));
		entries.addEntry(new EntryReplicationRssdDatabase(this));
		entries.addEntry(new EntryReplicationRssdI3User(this));
		entries.addEntry(new EntryReplicationVerifyDatabase(this));

		// The focal-installed and framework checks use the replication technology, while the
		// focal-up check uses the shared Sybase focal type.
		entries.addEntry(new EntryAppTierName(this));
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSybase.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSybase.TYPE_FOCAL, RegisteredProductSybase.TECHNOLOGY_REPLICATION));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductSybase.TECHNOLOGY_REPLICATION));
		return entries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// After the base load, the shared suffix load runs on this process's parameters under this
		// tier's own key. The replication server type's registry values are then loaded into the
		// same process.
		SetupProcessAppTierRemote.loadInstanceNameSuffix(getParameters(), PARAMETER_INSTANCE_NAME_SUFFIX);
		RegisteredProductSybase.TYPE_REPLICATION_SERVER.registryLoad(this, loadPasswords);
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		// There is one mandatory collector of the replication server type.
		installations.addComponentInstallation(new FactoryComponentInstallation().produceMandatoryCollector(this, RegisteredProductSybase.TYPE_REPLICATION_SERVER));
		return installations;
	}

	/**
	 * As for the Sybase tier: a domain account is needed when the PW is reached through Windows
	 * authentication.
	 */
	@Override
	public boolean isOsAuthenticationRequired() throws PssInternalException
	{
		// A new DbmsParameters is built from the proxy on each call. The replication collector
		// installer also reads the result for its connect-to-pw line.
		return new DbmsParameters(getProxy()).isUsingWindowsAuthentication();
	}

	/**
	 * "srv1\rep1" gives "PssSybaseRepSRV1$REP1".
	 */
	@Override
	public String getCollectorServiceName() throws PssInternalException
	{
		String instanceName = new EnhancedString(getInstanceName()).replaceAll("\\", "$");
		// The "PssSybaseRep" prefix keeps the service names apart from the Sybase tier's. An
		// instance "srv1\x" gives "PssSybaseRepSRV1$X" here and "PssSybaseSRV1$X" there.
		return "PssSybaseRep" + EnhancedString.upper(instanceName);
	}

	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException
	{
		return true;
	}
}
