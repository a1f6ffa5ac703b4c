/*
 * Supplies the SAP product's setup behaviour to the setup framework. It declares two setup
 * processes: a focal one and an app-tier one. It picks a package specifier for a component from
 * that component's installation type. It also builds a list of installers, but only for collector
 * components within the app-tier process. The framework calls these methods on a handler that
 * RegisteredProductSap creates.
 */
package com.sydalia.sap.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapForBa;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapForI3fp;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.sap.setup.components.installers.InstallerSapCollectorPerInstance;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.sap.setup.components.processes.SetupProcessFocalSap;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.shared.exception.PssInternalException;

public class ProductSetupHandlerSap extends ProductSetupHandler{

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		SetupProcesses setupProcesses;
		
		setupProcesses = new SetupProcesses();
		// The focal process is added before the app-tier process, so callers that walk the
		// collection see them in that order.
		setupProcesses.addSetupProcess(new SetupProcessFocalSap());
		setupProcesses.addSetupProcess(new SetupProcessAppTierSap());
		return setupProcesses;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException {
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installationComponent) throws PssInternalException {
		// The component type is compared with equals against the infrastructure's TYPE_BA and
		// TYPE_FOCAL constants. Any other type, including the SAP collector type, falls through
		// and gets null.
		if(installationComponent.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)){
			return new PackagesSpecifierSapForBa();
		}else
		if(installationComponent.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)){
			return new PackagesSpecifierSapForI3fp();
		}
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException {
		return null;
	}

	/**
	 * A non-null result is produced only when both checks pass. For example, an app-tier process
	 * with a collector component gets three installers. A focal process, or an app-tier process
	 * with any other component type, gets null.
	 */
	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installationComponent) throws PssInternalException {
		Installers installers;
		
		installers = null;
		if(setupProcess instanceof SetupProcessAppTierSap){
			if(installationComponent.getComponentInstallationType() instanceof ComponentInstallationTypeSapCollector){
				installers = new Installers();
				
				// The installers are added in this order: remote server, SAP instance, then
				// per-instance collector. The first two receive only the process, while the
				// collector installer also receives the component it installs.
				installers.addInstaller(new InstallerInstanceRemoteServer(setupProcess));
				installers.addInstaller(new InstallerInstanceSap(setupProcess));
				installers.addInstaller(new InstallerSapCollectorPerInstance(setupProcess, installationComponent));
			}
		}	
		return installers;
	}

}
