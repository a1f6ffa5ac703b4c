/*
 * Sets up the SAP focal tier on top of the generic in-depth focal process. It reports the SAP
 * product code and appends SAP entries for the default focal server, the focal and collector
 * support matrices, the focal dependencies and the forcing of advanced mode. It declares two
 * mandatory unique components, the focal and the collector, and both are tied to the
 * focal-server-machine-name parameter. The application-tier SAP process requires this process.
 */
package com.sydalia.sap.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.entries.focal.EntrySapCollectorSupportMatrix;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalDefaultServer;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalDependencies;
import com.sydalia.sap.setup.components.entries.focal.EntrySapFocalSupportMatrix;
import com.sydalia.sap.setup.components.entries.focal.EntrySapForceAdvancedForFocal;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessFocalSap extends SetupProcessIndepthFocal{

    @Override
    public ProductCode getFocalProductCode()
    {
        return RegisteredProductSap.PRODUCT_CODE;
    }

    /**
     * The parent's focal entries come first, and the five SAP entries follow in this order.
     */
    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        CollectionEntries entries = super.getCollectionEntries();
        entries.addEntry(new EntrySapFocalDefaultServer(this));
        entries.addEntry(new EntrySapFocalSupportMatrix(this));
        entries.addEntry(new EntrySapCollectorSupportMatrix(this));
        entries.addEntry(new EntrySapFocalDependencies(this));
        entries.addEntry(new EntrySapForceAdvancedForFocal(this));
        return entries;
    }
    
	/**
	 * Returns the focal component followed by the collector component, both made by the same
	 * factory.
	 */
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
	    ComponentsInstallations installations = new ComponentsInstallations();
	    FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        // Both components use the same machine-name parameter, so the collector is set up for the
        // server chosen for the focal component.
        ComponentInstallation componentInstallation = factoryComponentInstallation.produceMandatoryUnique(this, RegisteredProductSap.TYPE_FOCAL, "focal-server-machine-name");
        installations.addComponentInstallation(componentInstallation);
        componentInstallation = factoryComponentInstallation.produceMandatoryUnique(this, RegisteredProductSap.TYPE_COLLECTOR, "focal-server-machine-name");
        installations.addComponentInstallation(componentInstallation);
	    return installations;
	}
	
}
