/*
 * Supplies the DB2 product's setup handler: it reports the two setup processes this product runs
 * and maps a component installation to the packages specifier that lists its files. Component
 * lists, collection entries, installers and parameter loading get no DB2-specific work in these
 * overrides. getFilesHandler picks a specifier by comparing the installation type against
 * infrastructure type constants, so callers must handle a null result for any other type.
 */
package com.sydalia.db2.setup.components;

import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2ForBa;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2ForI3fp;
import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessFocalDb2;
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

public class ProductSetupHandlerDb2 extends ProductSetupHandler
{

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		// The types are compared with equals. A BA-type installation gets the BA packages
		// specifier and returns before the focal test below.
		if ( componentInstallation.getComponentInstallationType().equals( RegisteredProductInfrastructure.TYPE_BA ) )
		{
			return new PackagesSpecifierDb2ForBa();
		}
		
		if ( componentInstallation.getComponentInstallationType().equals( RegisteredProductInfrastructure.TYPE_FOCAL ) )
		{
			return new PackagesSpecifierDb2ForI3fp();
		}
		
		
		// Any type that equals neither constant falls through to null.
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		return null;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
	{
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// A new collection and new process objects are built on every call, with the focal process
		// added first and then the app tier process.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess( new SetupProcessFocalDb2() );
		setupProcesses.addSetupProcess( new SetupProcessAppTierDb2() );
		return setupProcesses;
	}

}
