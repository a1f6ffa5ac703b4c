/*
 * Defines the local app-tier setup process for MQ instances. It reports the MQ technology,
 * declares no required processes and collects MQ-specific entries after the inherited ones. It
 * also loads saved MQ parameters through the MQ instance installer and produces a single mandatory
 * MQ collector component. Entries are appended in a fixed order: locating the server and queue
 * manager, then naming the instance, then checking that the Insight focal is up and installed for
 * MQ and that the framework is present.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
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
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqApptierInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqHomeDirectory;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqLibrary;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqQueueManagerName;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqServer;
import com.sydalia.insight.setup.components.entries.apptier.mq.EntryMqVerifyInstance;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceMq;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierMq extends SetupProcessAppTierLocal {
    /**
     * Parameter keys for the MQ queue manager name, home directory and library values.
     */
    public static final String PARAMETER_MQ_QUEUE_MANAGER_NAME = "mq-queue-manager-name";

    public static final String PARAMETER_MQ_HOME_DIRECTORY = "mq-home-directory";
    public static final String PARAMETER_MQ_LIBRARY = "mq-library";

    @Override
    public TechnologyCode getInstanceTechnology() {
        return RegisteredProductInsight.TECHNOLOGY_MQ;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Starts from the inherited entries, so the MQ entries are added after them rather than
        // replacing them.
        CollectionEntries collectionEntries = super.getCollectionEntries();
        collectionEntries.addEntry(new EntryMqServer(this));
        collectionEntries.addEntry(new EntryMqQueueManagerName(this));
        // Instance verification comes after both the server and the queue manager name entries
        // have been added.
        collectionEntries.addEntry(new EntryMqVerifyInstance(this));

        collectionEntries.addEntry(new EntryMqHomeDirectory(this));
        collectionEntries.addEntry(new EntryMqLibrary(this));

        collectionEntries.addEntry(new EntryMqInstanceName(this));
        // Name validation is added right after the instance name entry and before the generic
        // app-tier name entry.
        collectionEntries.addEntry(new EntryMqApptierInstanceNameValidate(this));
        collectionEntries.addEntry(new EntryAppTierName(this));

        // The focal checks close the list, with the installed check and the framework requirement
        // both scoped to the MQ technology.
        collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_MQ));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_MQ));
        return collectionEntries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
        // Base parameters load first, and then the MQ installer's registry load runs with this
        // process, so MQ values are read after the common ones.
        super.loadSelfParameters(loadPasswords, blockByServerVersion);

        new InstallerInstanceMq(this).registryLoad();
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();
        FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        // Exactly one component, the mandatory MQ collector, is returned, and a fresh collection
        // is built on each call.
        ComponentInstallation insightMQ = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductInsight.TYPE_MQ);
        componentsInstallations.addComponentInstallation(insightMQ);
        return componentsInstallations;
    }
}
