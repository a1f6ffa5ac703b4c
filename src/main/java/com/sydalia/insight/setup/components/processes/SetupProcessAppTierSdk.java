/*
 * Keeps a single SDK technology in m_technology, set either by the typed constructor or by
 * setTechnologyByProcessName after the no-argument constructor. Every later method reads it, so it
 * must be set before collection, loading or component planning. Collection adds the ARM library
 * version and ARM instance checks, the tier name, and focal and framework checks for that
 * technology after the base entries. Loading reads the base parameters and then
 * InstallerInstanceSdk's registry values for the technology. The only component is one mandatory
 * collector whose type RegisteredProductInsight derives from the technology, the same type
 * getCollectorType reports.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkArmLibraryVersion;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkVerifyArmInstance;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceSdk;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Application tier of one SDK (i3-based) technology, "apptier-<technology>"; one process is
 * reported per SDK technology of the database. The factory makes it through the no-argument
 * constructor and then names its technology from the process name (setTechnologyByProcessName).
 * The collector runs on "collector-server-machine-name" and watches the instance on
 * "instance-server-machine-name".
 */
public class SetupProcessAppTierSdk extends SetupProcessAppTierRemote {
    /**
     * Null after the no-argument constructor until setTechnologyByProcessName runs.
     */
    private TechnologyCodeSdk m_technology;

    public SetupProcessAppTierSdk() {
    }

    public SetupProcessAppTierSdk(TechnologyCode technology) {
        // The cast throws ClassCastException for any technology code that is not a
        // TechnologyCodeSdk.
        m_technology = (TechnologyCodeSdk) technology;
    }

    /**
     * "apptier-XY" gives the SDK technology "XY".
     */
    public void setTechnologyByProcessName(String processName) throws PssInternalException {
        // Only the length of the prefix is cut off, without checking that the name starts with it.
        // A name shorter than the prefix makes substring throw.
        m_technology = new TechnologyCodeSdk(processName.substring(SETUP_PROCESS_NAME_PREFIX.length()));
    }

    @Override
    public TechnologyCode getInstanceTechnology() {
        return m_technology;
    }

    @Override
    public ComponentInstallationType getCollectorType() throws PssInternalException {
        // This is the type that getComponents passes to produceMandatoryCollector, so the reported
        // collector matches the installed one.
        return RegisteredProductInsight.getSdkComponentInstallationType(m_technology);
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        CollectionEntries entries = super.getCollectionEntries();
        // Both ARM entries get the technology, so they check this SDK technology and no other.
        entries.addEntry(new EntrySdkArmLibraryVersion(this, m_technology));
        entries.addEntry(new EntrySdkVerifyArmInstance(this, m_technology));
        entries.addEntry(new EntryAppTierName(this));
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, m_technology));
        entries.addEntry(new EntryAppTierRequiresFramework(this, m_technology));
        return entries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
        super.loadSelfParameters(loadPasswords, blockByServerVersion);
        // The registry load gets this process's technology after the base parameters are loaded.
        new InstallerInstanceSdk(this, m_technology).registryLoad();
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        ComponentsInstallations installations = new ComponentsInstallations();
        // The collector is produced as mandatory, and it is the only component in the set.
        installations.addComponentInstallation(new FactoryComponentInstallation().produceMandatoryCollector(this, RegisteredProductInsight.getSdkComponentInstallationType(m_technology)));
        return installations;
    }
}
