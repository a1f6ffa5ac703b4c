/*
 * Supplies the infrastructure product's setup behaviour to the generic setup framework. It reports
 * four setup processes: update, framework, server and the Siebel app-tier process. For a collector
 * installation run inside an app-tier process, it adds two installers. For the PW focal type, it
 * returns a packages specifier. Before an app-tier process runs, it stores the app tier and
 * environment names as process parameters. Components and collection entries are not provided and
 * come back as null.
 */
package com.sydalia.infra.setup.components;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.setup.components.files.PackagesSpecifierInfraForPwFocal;
import com.sydalia.infra.setup.components.installers.general.InstallerCloseServicesManager;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceInformer;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.update.core.install.SetupProcessUpdate;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

/**
 * Infrastructure product installation jobs.
 */
public class ProductSetupHandlerInfrastructure extends ProductSetupHandler
{
	
  //############################# Methods ####################################
	
	public ProductSetupHandlerInfrastructure()
	{
	}

  //################################## Implementation of ProductSetupHandler ##################################
	
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException
	{
		// The type comparison is made against the PW product's focal type constant.
		ComponentInstallationType type= installation.getComponentInstallationType();
		
		if(type.equals(RegisteredProductPw.TYPE_FOCAL))
		{
			// A fresh specifier is built on every call.
			return new PackagesSpecifierInfraForPwFocal();
		}
		
		// Every other installation type gets null, so callers must handle the case where there is
		// no packages specifier.
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		// This product declares no components for any process.
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// Processes are added in a fixed order: deployment update first, then framework and server
		// component installs, then the Siebel app-tier auto install.
		SetupProcesses setupProcesses= new SetupProcesses();
		
		//deployment.
		setupProcesses.addSetupProcess(new SetupProcessUpdate()); 
		
		//components install.
		setupProcesses.addSetupProcess(new SetupProcessFramework());
		setupProcesses.addSetupProcess(new SetupProcessServer());
		
		//apptiers auto install.
		setupProcesses.addSetupProcess(new SetupProcessAppTierSiebel());
		return setupProcesses;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		//collector installations get extra installers when run inside an apptier setup process.
		
		Installers installers= new Installers(); 
		
		ComponentInstallationType type= componentInstallation.getComponentInstallationType();
		// Both conditions must hold. A collector type inside a non-app-tier process, or any other
		// type inside an app-tier process, gets an empty list.
		if(type instanceof ComponentInstallationTypeCollector
				&& setupProcess instanceof SetupProcessAppTier)
		{
			// The services-manager closing installer is added before the instance informer.
			installers.addInstaller(new InstallerCloseServicesManager(setupProcess, componentInstallation));
			
			installers.addInstaller(new InstallerInstanceInformer(setupProcess, componentInstallation));
		}
		
		// The result is never null; it is empty when the condition is not met.
		return installers;
	}
	
	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		// No collection entries are supplied for any process.
		return null;
	}
	
	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
	{
		//retrieve parameters and save it in setupProcess.getParameters().
		if(setupProcess instanceof SetupProcessAppTier)
		{
			// Only app-tier processes get parameters, and any other process is left unchanged.
			loadParametersForAppTier((SetupProcessAppTier)setupProcess);
		}
	}
	
  /**
	 * Load apptier parameters
	 */
	private void loadParametersForAppTier(SetupProcessAppTier setupProcess) throws PssInternalException
	{
		// Requires the process to carry a DB instance with at least one app tier.
		DbInstance instance= setupProcess.getDbInstance();
		DbInstanceAppTiers appTiers= instance.getAppTiers();
		String apptierName;
		String environmentName;
		
		// An instance with no app tiers cannot be set up, so an InfraException naming the instance
		// is thrown instead of failing later.
		if(appTiers.size() == 0)
			throw new InfraException(null, "missing apptiers for instance "+instance.getNiceDescription());
		
		// Only the first app tier is used. For an instance with app tiers A and B, the parameters
		// come from A alone.
		DbAppTier appTier= appTiers.getFirst().getAppTier();
		apptierName= appTier.getName();
		// The environment name is read from the app tier's own environment.
		environmentName= appTier.getEnvironment().getName();
		
		
		//set parameters.
		
		//such as apptier name.
		setupProcess.getParameters().setParameter("apptier-name", apptierName);
		
		//such as environment-name
		setupProcess.getParameters().setParameter("environment-name", environmentName);
	}
}
