/*
 * Defines the local app-tier setup process for operating-system instances, following the MQ
 * process but without its own parameter loading. It reports the OS technology, declares no
 * required processes and appends OS entries after the inherited collection entries. It then
 * produces a single mandatory OS collector component.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsApptierInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsGetServers;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsSetInstance;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierOs extends SetupProcessAppTierLocal {
    @Override
    public TechnologyCode getInstanceTechnology() {
        // The same OS technology code is passed below to the focal installed check and the
        // framework requirement.
        return RegisteredProductInsight.TECHNOLOGY_OS;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Inherited entries come first, and the OS entries are appended after them in the order
        // written.
        CollectionEntries collectionEntries = super.getCollectionEntries();
        // Server discovery is added before the instance is set, and the instance name is validated
        // before the generic app-tier name entry.
        collectionEntries.addEntry(new EntryOsGetServers(this));
        collectionEntries.addEntry(new EntryOsSetInstance(this));
        collectionEntries.addEntry(new EntryOsApptierInstanceNameValidate(this));
        collectionEntries.addEntry(new EntryAppTierName(this));

        // The focal-up check, the installed check scoped to OS and the framework requirement for
        // OS close the list.
        collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_OS));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OS));
        return collectionEntries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();
        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        // One mandatory OS collector is the only component, and a new collection is built on every
        // call.
        ComponentInstallation insightOs = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductInsight.TYPE_OS);
        componentsInstallations.addComponentInstallation(insightOs);
        return componentsInstallations;
    }
}
