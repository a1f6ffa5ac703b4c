/*
 * Focal setup process for the J2EE product, which SetupProcessAppTierJ2ee names as its required
 * process. It reports the J2EE product code and appends the J2EE support-matrix, dependencies and
 * default-server entries to the base focal entries. It installs a single mandatory unique
 * component of the J2EE focal type.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.entries.focal.EntryJ2eeFocalDefaultServer;
import com.sydalia.j2ee.setup.components.entries.focal.EntryJ2eeFocalDependencies;
import com.sydalia.j2ee.setup.components.entries.focal.EntryJ2eeFocalSupportMatrix;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessFocalJ2ee extends SetupProcessIndepthFocal
{
    @Override
    public ProductCode getFocalProductCode()
    {
        return RegisteredProductJ2ee.PRODUCT_CODE;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        CollectionEntries collectionEntries = super.getCollectionEntries();
        collectionEntries.addEntry(new EntryJ2eeFocalSupportMatrix(this));
        collectionEntries.addEntry(new EntryJ2eeFocalDependencies(this));
        collectionEntries.addEntry(new EntryJ2eeFocalDefaultServer(this));

        return collectionEntries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations cis = new ComponentsInstallations();
        FactoryComponentInstallation fci = new FactoryComponentInstallation();
        // The factory makes a unique focal-type component, not a collector type, with the string
        // "focal-server-machine-name" passed as its third argument.
        ComponentInstallation collector =
                fci.produceMandatoryUnique(this, RegisteredProductJ2ee.TYPE_FOCAL, "focal-server-machine-name");
        cis.addComponentInstallation(collector);
        return cis;
    }
}
