/*
 * Drives setup of the .NET focal. It reports the .NET product code, appends three .NET-specific
 * collection entries to the inherited ones, and declares one mandatory unique focal component.
 * SetupProcessAppTierDotNet lists this process as its only requirement.
 */
package com.sydalia.dotnet.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.entries.focal.EntryDotNetFocalDefaultServer;
import com.sydalia.dotnet.setup.components.entries.focal.EntryDotNetFocalDependencies;
import com.sydalia.dotnet.setup.components.entries.focal.EntryDotNetFocalSupportMatrix;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessFocalDotNet extends SetupProcessIndepthFocal
{
    @Override
    public ProductCode getFocalProductCode()
    {
        return RegisteredProductDotNet.PRODUCT_CODE;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        // The three .NET entries are appended after the inherited focal entries.
        CollectionEntries entries = super.getCollectionEntries();

        entries.addEntry(new EntryDotNetFocalDefaultServer(this));
        entries.addEntry(new EntryDotNetFocalSupportMatrix(this));
        entries.addEntry(new EntryDotNetFocalDependencies(this));

        return entries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

        // The component uses the .NET focal type, the same type that InstallerDotNetFocal passes
        // to the standard focal installer.
        ComponentInstallation componentInstallationFocal = factoryComponentInstallation.produceMandatoryUnique(this,
                RegisteredProductDotNet.TYPE_FOCAL, "focal-server-machine-name");
        
        componentsInstallations.addComponentInstallation(componentInstallationFocal);
        
        return componentsInstallations;
    }
}
