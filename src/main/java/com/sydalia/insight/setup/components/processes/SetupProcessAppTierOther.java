/*
 * Fixes the tier's technology, the parameter that names the instance's server, unique instance
 * names and no required processes. Collection appends its own entries after the base entries in a
 * fixed order: the instance list and the copying of an existing tier, servers, names, protocol,
 * monitor method, remote servers, static and dynamic ports, then the network-agent entries, and
 * the focal and framework checks last. On load, the base parameters come first and
 * InstallerInstanceOther's registry values are read after them. getComponents returns an empty
 * set, so this process itself installs no collector.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkAddon;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkAddonValidate;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsDetect;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsSyntax;
import com.sydalia.insight.setup.components.entries.apptier.network.EntryInsightNetworkPortsValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherAppTierName;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsExcludePrograms;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsIncludePrograms;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherDynamicPortsProgramsValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetAppTierType;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetInstancesDisplayList;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetMonitorMethod;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetMonitorPortsMethod;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherGetServers;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherLoadInstanceData;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherProtocolType;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxRemoteServers;
import com.sydalia.insight.setup.components.entries.apptier.other.EntryOtherSyntaxStaticPorts;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceOther;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Application tier of any other TCP application ("apptier-OT"), watched only by Insight's network
 * agent: on the instance's own server (local) or on the servers listed in "other-remote-servers"
 * (remote). It has no collector of its own; the Insight handler plans the network agents.
 */
public class SetupProcessAppTierOther extends SetupProcessAppTier {
    /**
     * The base reads this key through getInstanceServerNameParameterName to find which server
     * holds the instance.
     */
    public static final String PARAMETER_SERVER_INSTANCE = "instance-server-machine-name";

    @Override
    public TechnologyCode getInstanceTechnology() {
        return RegisteredProductInsight.TECHNOLOGY_OTHER;
    }

    @Override
    public String getInstanceServerNameParameterName() throws PssInternalException {
        return PARAMETER_SERVER_INSTANCE;
    }

    /**
     * Names are unique on the proxy: a new tier may copy the settings of an existing one by name
     * (EntryOtherLoadInstanceData).
     */
    @Override
    protected boolean isUniqueInstanceName() {
        return true;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        // No other setup process is declared as a prerequisite.
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Starting from the base entries means every entry added below comes after the inherited
        // ones.
        CollectionEntries entries = super.getCollectionEntries();

        entries.addEntry(new EntryOtherGetInstancesDisplayList(this));
        // This comes right after the display list, before the server and name entries.
        entries.addEntry(new EntryOtherLoadInstanceData(this));
        entries.addEntry(new EntryOtherGetServers(this));
        entries.addEntry(new EntryOtherInstanceName(this));
        entries.addEntry(new EntryOtherInstanceNameValidate(this));
        entries.addEntry(new EntryOtherAppTierName(this));
        entries.addEntry(new EntryOtherGetAppTierType(this));
        entries.addEntry(new EntryOtherProtocolType(this));
        entries.addEntry(new EntryOtherGetMonitorMethod(this));
        // The syntax checks for remote servers and static ports each follow the entry that chooses
        // the method they apply to.
        entries.addEntry(new EntryOtherSyntaxRemoteServers(this));
        entries.addEntry(new EntryOtherGetMonitorPortsMethod(this));
        entries.addEntry(new EntryOtherSyntaxStaticPorts(this));
        entries.addEntry(new EntryOtherDynamicPortsIncludePrograms(this));
        entries.addEntry(new EntryOtherDynamicPortsExcludePrograms(this));
        entries.addEntry(new EntryOtherDynamicPortsProgramsValidate(this));

        // the network agent is the whole monitoring of this tier
        entries.addEntry(new EntryInsightNetworkPortsSyntax(this));
        entries.addEntry(new EntryInsightNetworkPortsValidate(this));
        entries.addEntry(new EntryInsightNetworkAddonValidate(this));
        // Kept in a local so the ports-detection entry below can name it as a dependency.
        EntryInsightNetworkAddon networkAddon = new EntryInsightNetworkAddon(this);
        entries.addEntry(networkAddon);
        EntryInsightNetworkPortsDetect networkPorts = new EntryInsightNetworkPortsDetect(this);
        // Port detection is made to depend on the add-on entry, tying it to the add-on's result.
        networkPorts.addDependency(networkAddon);
        entries.addEntry(networkPorts);

        // The focal and framework checks are added last, after all tier-specific input, and are
        // all given TECHNOLOGY_OTHER or the Insight focal type.
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_OTHER));
        entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OTHER));
        return entries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
        super.loadSelfParameters(loadPasswords, blockByServerVersion);
        // The registry load runs after the base load, so it works on a process whose base
        // parameters are already set.
        new InstallerInstanceOther(this).registryLoad();
    }

    /**
     * The network agents come from the Insight handler, which reads the monitor method.
     */
    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        return new ComponentsInstallations();
    }
}
