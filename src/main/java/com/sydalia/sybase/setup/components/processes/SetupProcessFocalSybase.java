/*
 * Sets up the Sybase focal process. It reports the Sybase product code as its focal product, adds
 * five Sybase focal entries to the entries built by SetupProcessIndepthFocal, and plans exactly
 * one component: the Sybase focal type, mandatory and unique, on the server given by
 * PARAMETER_SERVER_FOCAL.
 */
package com.sydalia.sybase.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDefaultServer;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDependencies;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalDrivers;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseFocalSupportMatrix;
import com.sydalia.sybase.setup.components.entries.focal.EntrySybaseForceAdvancedForFocal;

/**
 * Focal setup process of the Sybase product ("focal-SY"). It installs one mandatory focal
 * component on the server that holds the Sybase drivers.
 */
public class SetupProcessFocalSybase extends SetupProcessIndepthFocal
{
	@Override
	public ProductCode getFocalProductCode()
	{
		// The code comes from the constant held by RegisteredProductSybase, not from a new
		// instance.
		return RegisteredProductSybase.PRODUCT_CODE;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base class builds the collection first, so the Sybase entries follow the inherited
		// ones. Each Sybase entry is given this process.
		CollectionEntries entries = super.getCollectionEntries();
		// The entries are added in this order: default server, forced advanced mode, support
		// matrix, drivers, then dependencies. Reordering these lines changes the order in which
		// the collection holds them.
		entries.addEntry(new EntrySybaseFocalDefaultServer(this));
		entries.addEntry(new EntrySybaseForceAdvancedForFocal(this));
		entries.addEntry(new EntrySybaseFocalSupportMatrix(this));
		entries.addEntry(new EntrySybaseFocalDrivers(this));
		entries.addEntry(new EntrySybaseFocalDependencies(this));
		return entries;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		// The container starts empty and receives only the focal installation below.
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		// The focal is produced as mandatory and unique for TYPE_FOCAL. Its server comes from the
		// PARAMETER_SERVER_FOCAL parameter of this process.
		ComponentInstallation focal = new FactoryComponentInstallation().produceMandatoryUnique(this, RegisteredProductSybase.TYPE_FOCAL, PARAMETER_SERVER_FOCAL);
		componentsInstallations.addComponentInstallation(focal);
		return componentsInstallations;
	}
}
