/*
 * Plugs the Oracle product into the setup framework by overriding the ProductSetupHandler hooks.
 * It reports three setup processes. For Siebel app-tier processes it adds a mandatory Siebel
 * collector component and loads that instance's registry parameters, and it does both only when
 * the process proxy's configuration reports an Oracle environment. It also supplies the collection
 * entries that gather Siebel database, server, system, path and instance details and check the
 * focal component. Package specifiers are chosen by the component installation type.
 */
package com.sydalia.oracle.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetDatabases;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetServers;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetSystemDetails;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelVerifyDbInstanceInstalled;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelVerifyInstance;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleForBa;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleForI3fp;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracleSiebel;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessFocalOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetInstanceName;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPath;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public class ProductSetupHandlerOracle extends ProductSetupHandler {

	@Override
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException {
		// The Oracle-environment check depends on the proxy of this process, so it is evaluated
		// anew for each call.
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(process.getProxy());
		boolean isOracle = proxyConfiguration.isOracleEnvironment();
		ComponentsInstallations findComponents = new ComponentsInstallations();
		// Both conditions are required: a Siebel app-tier process outside an Oracle environment
		// gets no component here.
		if ( process instanceof SetupProcessAppTierSiebel && isOracle) 
		{
			// The mandatory collector is produced for the Oracle Siebel installation type declared
			// in RegisteredProductOracle.
			ComponentInstallation mandaotryFocalOracle = new FactoryComponentInstallation().produceMandatoryCollector(process,
					RegisteredProductOracle.TYPE_SIEBEL);
			findComponents.addComponentInstallation(mandaotryFocalOracle);
		}
		
		// Returns an empty collection rather than null when nothing applies.
		return findComponents;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
		// Matching uses the infrastructure product's BA and focal types, not Oracle-specific
		// types; any other type returns null.
		if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierOracleForBa();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierOracleForI3fp();
		}
		else 
		{
			return null;
		}
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
		// Returns null for every process and component.
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		// Processes are added in this order: focal, app tier, then OA app tier.
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessFocalOracle());
		processes.addSetupProcess(new SetupProcessAppTierOracle());
		processes.addSetupProcess(new SetupProcessAppTierOa());
		return processes;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException {
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(setupProcess.getProxy());
		boolean isOracle = proxyConfiguration.isOracleEnvironment();
		
		// Uses the same guard as getComponents, so parameters load only for the case in which the
		// Siebel collector component is added.
		if (setupProcess instanceof SetupProcessAppTierSiebel && isOracle) 
			new InstallerInstanceOracleSiebel(setupProcess).registryLoad(loadPasswords);
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
		CollectionEntries entries = new CollectionEntries();

		// Unlike getComponents and loadParameters, this branch does not check for an Oracle
		// environment.
		if(setupProcess instanceof SetupProcessAppTierSiebel)
		{
			entries.addEntry(new EntryOracleSiebelGetDatabases(setupProcess));
			entries.addEntry(new EntryOracleSiebelGetServers(setupProcess));
			entries.addEntry(new EntryOracleSiebelVerifyInstance(setupProcess));
			entries.addEntry(new EntryOracleSiebelVerifyDbInstanceInstalled(setupProcess));
			EntryOracleSiebelGetSystemDetails description = new EntryOracleSiebelGetSystemDetails(setupProcess);
			EntrySiebelGetPath siebelPath = new EntrySiebelGetPath(setupProcess, true);
			EntrySiebelGetInstanceName instanceName = new EntrySiebelGetInstanceName(setupProcess, true);
			// The path and instance-name entries are declared dependent on the system-details
			// entry, which is also added to the list ahead of them.
			siebelPath.addDependency(description);
			instanceName.addDependency(description);
			
			entries.addEntry(description);
			entries.addEntry(siebelPath);
			entries.addEntry(instanceName);
			// The last two entries check that the Oracle focal component is installed and up.
			entries.addEntry(new EntryVerifyFocalInstalled(setupProcess, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_ORACLE, null, true));
			entries.addEntry(new EntryVerifyFocalUp(setupProcess, RegisteredProductOracle.TYPE_FOCAL, null, true));

		}
		// Any process other than a Siebel app-tier process gets an empty entry list.
		return entries;
	}
}
