package com.sydalia.infra.setup.core.product;

import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Setup hooks of a single product: files, components, installers, collection entries and parameters
 *
 */
public abstract class ProductSetupHandler
    {	
	
	/**
	 * Handler for the files to be transferred for the given installation
	 * @param installation current installation job
	 */
	public abstract PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException;
	
	/**
	 * Component installations of this product for the given setup process
	 */
	public abstract ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException;
	
	/**
	 * Setup processes handled by this product
	 */
	public abstract SetupProcesses reportSetupProcesses() throws PssInternalException;
	
	/**
	 * Installers of this product for the given setup process and installation
	 */
	public abstract Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException;
	
	/**
	 * Collection entries of this product for the given setup process
	 */
	public abstract CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException;

	/**
	 * Loads parameters according to the given setup process and passwords
	 */
	public abstract void loadParameters(SetupProcess setupProcess, LoadPasswords passwords) throws PssInternalException;
    }
