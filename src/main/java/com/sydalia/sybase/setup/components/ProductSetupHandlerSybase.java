/*
 * Supplies the setup handler for the Sybase product. Its main live behaviour is choosing a package
 * specifier by component type and listing the Sybase setup processes. Collection entries,
 * components and installers all come back null, and loading parameters does nothing. Each
 * getFilesHandler call builds a new specifier, and each reportSetupProcesses call builds new
 * process objects.
 */
package com.sydalia.sybase.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseForBa;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseForI3fp;
import com.sydalia.sybase.setup.components.processes.SetupProcessAppTierSybase;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;
import com.sydalia.sybase.setup.components.processes.SetupProcessFocalSybase;

public class ProductSetupHandlerSybase extends ProductSetupHandler
{


	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		// No collection entries are provided for any setup process.
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		// No component installations are reported at handler level.
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Compares the component's type with the shared infrastructure BA type through equals.
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			// A BA component gets a fresh Sybase BA package specifier.
			return new PackagesSpecifierSybaseForBa();
		}
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			// A focal component gets the I3fp package specifier.
			return new PackagesSpecifierSybaseForI3fp();
		}
		
		
		// Any other type, including the Sybase collector and replication server types, gets no
		// package specifier from this handler.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// No installers are supplied at handler level for any component.
		return null;
		
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
	{
		// do nothing

	}


	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// Lists three processes in this order: focal, app tier and replication app tier.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalSybase());
		setupProcesses.addSetupProcess(new SetupProcessAppTierSybase());
		setupProcesses.addSetupProcess(new SetupProcessApptierReplication());

		return setupProcesses;
	}
	
}
