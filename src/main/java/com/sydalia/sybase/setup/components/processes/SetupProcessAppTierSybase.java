/*
 * Describes the Sybase tier to the setup framework: its technology and collector type, the focal
 * process it requires, the entries that collect and verify its settings, how stored settings are
 * reloaded, and the one component it installs. The OS authentication helper works on this same
 * process: it adds its entries here, and the process exposes isOsAuthenticationRequired and
 * getCollectorServiceName through the interface the helper's package defines.
 * InstallerSybaseCollector casts to this class to read the instance name, the server and the
 * parameters loaded here.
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
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseCollectorServer;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceNameSuffix;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceNameValidate;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceServerName;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseMonitorServerPort;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseOsConnectionVerify;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseServerPort;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseUser;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseVerifyInstance;

/**
 * Application tier process of a Sybase server ("apptier-SY"). The collector runs on a Windows
 * server and reaches the Sybase server over the network; the instance is named
 * "<instance server>\<sybase-instance-name>".
 */
public class SetupProcessAppTierSybase extends SetupProcessAppTierRemote implements InterfaceSetupProcessWithOsAuthetication
{
	/**
	 * This is the same key InstallerSybaseCollector reads for its "instance-name" line, so
	 * renaming it changes what both classes use.
	 */
	public static final String PARAMETER_INSTANCE_NAME_SUFFIX = "sybase-instance-name";

	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductSybase.TECHNOLOGY_SYBASE;
	}

	@Override
	public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		return RegisteredProductSybase.TYPE_COLLECTOR;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		SetupProcesses processes = new SetupProcesses();
		// The Sybase focal process is required, matching the focal checks among the collection
		// entries.
		processes.addSetupProcess(new SetupProcessFocalSybase());
		return processes;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		CollectionEntries entries = super.getCollectionEntries();

		// The OS authentication entries are added right after the base entries, before any Sybase
		// entry.
		new SetupProcessWithOsAuthetication(this).addCollectionEntries(entries);

		// The collector server, instance server, name suffix and its validation come first, then
		// the two ports and the user. The two verify entries come last, after all the values they
		// follow.
		entries.addEntry(new EntrySybaseCollectorServer(this));
		entries.addEntry(new EntrySybaseInstanceServerName(this));
		entries.addEntry(new EntrySybaseInstanceNameSuffix(this));
		entries.addEntry(new EntrySybaseInstanceNameValidate(this));
		entries.addEntry(new EntrySybaseServerPort(this));
		entries.addEntry(new EntrySybaseMonitorServerPort(this));
		entries.addEntry(new EntrySybaseUser(this));
		entries.addEntry(new EntrySybaseVerifyInstance(this));
		entries.addEntry(new EntrySybaseOsConnectionVerify(this));

		// These entries are shared with the replication tier. The focal checks use the Sybase
		// focal type, and both the focal-installed and framework checks use the Sybase technology.
		entries.addEntry(new EntryAppTierName(this));
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSybase.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSybase.TYPE_FOCAL, RegisteredProductSybase.TECHNOLOGY_SYBASE));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductSybase.TECHNOLOGY_SYBASE));
		return entries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// After the base load, the shared suffix load runs on this process's parameters under
		// PARAMETER_INSTANCE_NAME_SUFFIX. The collector type's registry values are then loaded
		// into the same process.
		SetupProcessAppTierRemote.loadInstanceNameSuffix(getParameters(), PARAMETER_INSTANCE_NAME_SUFFIX);
		RegisteredProductSybase.TYPE_COLLECTOR.registryLoad(this, loadPasswords);
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		// There is one mandatory collector, of the same type getCollectorType returns.
		installations.addComponentInstallation(new FactoryComponentInstallation().produceMandatoryCollector(this, RegisteredProductSybase.TYPE_COLLECTOR));
		return installations;
	}

	/**
	 * The collector service needs a domain account when the PW database is reached through
	 * Windows authentication; otherwise the scripts connect to the PW with its own user.
	 */
	@Override
	public boolean isOsAuthenticationRequired() throws PssInternalException
	{
		// A new DbmsParameters is built from the proxy on each call, so the answer follows the PW
		// settings at that moment. The collector installer also uses it for its connect-to-pw
		// line.
		return new DbmsParameters(getProxy()).isUsingWindowsAuthentication();
	}

	/**
	 * A Windows service name cannot hold a backslash: "srv1\syb1" gives "PssSybaseSRV1$SYB1".
	 */
	@Override
	public String getCollectorServiceName() throws PssInternalException
	{
		// The Java literal "\\" is one backslash, and each one becomes "$". The upper-casing then
		// covers the whole name, and only the "PssSybase" prefix keeps its case.
		String instanceName = new EnhancedString(getInstanceName()).replaceAll("\\", "$");
		return "PssSybase" + EnhancedString.upper(instanceName);
	}

	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException
	{
		return true;
	}
}
