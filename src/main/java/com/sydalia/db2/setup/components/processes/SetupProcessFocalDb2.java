/*
 * Gives the shared in-depth focal flow what is specific to DB2: the product code of the focal, the
 * collection entries asked of the user and the one component to install. The framework calls the
 * overrides below. getCollectionEntries builds on the base list. getComponents returns a fresh
 * list each time, holding only the focal installation.
 */
package com.sydalia.db2.setup.components.processes;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalDefaultServer;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalDependencies;
import com.sydalia.db2.setup.components.entries.focal.EntryDb2FocalSupportMatrix;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Focal setup process of the DB2 product ("focal-UD"). It installs one mandatory focal component.
 */
public class SetupProcessFocalDb2 extends SetupProcessIndepthFocal
{
	@Override
	public ProductCode getFocalProductCode()
	{
		return RegisteredProductDb2.PRODUCT_CODE;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base entries come first, and the three DB2 entries are appended after them in this
		// order. Each entry is built with this process.
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryDb2FocalDefaultServer(this));
		entries.addEntry(new EntryDb2FocalSupportMatrix(this));
		entries.addEntry(new EntryDb2FocalDependencies(this));
		return entries;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		// The component is made from the DB2 focal installation type and the inherited
		// PARAMETER_SERVER_FOCAL key. The returned list holds exactly this one installation.
		ComponentInstallation focal = new FactoryComponentInstallation().produceMandatoryUnique(this, RegisteredProductDb2.TYPE_FOCAL, PARAMETER_SERVER_FOCAL);
		componentsInstallations.addComponentInstallation(focal);
		return componentsInstallations;
	}
}
