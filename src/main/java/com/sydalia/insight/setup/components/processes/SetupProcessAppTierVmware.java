/*
 * Sets up a VMware vCenter app tier that is monitored remotely through a collector. getComponents
 * plans two installations on one collector server, and getCollectionEntries builds the ordered
 * list of entries that gather and check the vCenter connection settings. loadSelfParameters first
 * gives the instance name a default, then loads the parent's parameters, then reads the values
 * stored in the VMware registry. The static getRegistryProduct builds the registry path for a
 * vCenter instance from the collector and instance server names.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareEncryptedPassword;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareExcludeServers;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareGetServers;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareGetServersInstance;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwarePort;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseClientCertification;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseClientCertificationValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseSSL;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseSSLValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUser;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareVerifyInstance;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierVmware extends SetupProcessAppTierRemote {

    public static final String PARAMETER_VMWARE_CENTER_PORT = "vmware-center-port";
    public static final String PARAMETER_VMWARE_CENTER_USER = "vmware-center-user";
    public static final String PARAMETER_VMWARE_CENTER_ENCRYPTED_PASSWORD = "vmware-center-encrypted-password";
    public static final String PARAMETER_VMWARE_CENTER_EXCLUDE_SERVERS = "vmware-center-exclude-servers";
    public static final String PARAMETER_VMWARE_CENTER_USE_SSL_CONFIGURATION = "vmware-center-use-ssl-configuration";
    public static final String PARAMETER_VMWARE_CENTER_SSL_USE_CLIENT_CERTIFICATION = "vmware-center-ssl-use-certificate";

    public static final String PARAMETER_SERVER_TYPE_VENDOR_VMWARE = "vmware-center-server-type";

    @Override
    public TechnologyCode getInstanceTechnology() {
        return RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        // Builds the two installations in a fixed order, because the second one reads its server
        // and mode from the first.
        ComponentsInstallations installations = new ComponentsInstallations();
        FactoryComponentInstallation factory = new FactoryComponentInstallation();

        // The VMware collector is produced first and is mandatory for this process. Its server and
        // mode become the source for the VM collector below.
        ComponentInstallation installationVirtualCenter = factory.produceMandatoryCollector(this, RegisteredProductInsight.TYPE_VMWARE);
        installations.addComponentInstallation(installationVirtualCenter);

        // The VM collector is placed on the same server object as the VMware collector and copies
        // its mode, so both components target one machine in one mode.
        ComponentInstallation vmCollector = new ComponentInstallation(RegisteredProductInsight.TYPE_VM, installationVirtualCenter.getServer());
        vmCollector.setMode(installationVirtualCenter.getMode());
        installations.addComponentInstallation(vmCollector);

        return installations;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Starts from the parent's entries and appends the VMware ones after them, in the order
        // written here. Each VMware entry with a matching Validate entry has that entry added
        // directly after it.
        CollectionEntries entries = super.getCollectionEntries();

        entries.addEntry(new EntryVmwareGetServers(this));
        entries.addEntry(new EntryVmwareGetServersInstance(this));

        entries.addEntry(new EntryAppTierName(this));

        // The focal point checks come before any vCenter setting. They check that focal is up,
        // that it is installed with the OS technology, and that the OS framework is required.
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductInsight.TYPE_FOCAL, RegisteredProductInsight.TECHNOLOGY_OS));
        entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OS));

        entries.addEntry(new EntryVmwareInstanceName(this));
        entries.addEntry(new EntryVmwareInstanceNameValidate(this));

        entries.addEntry(new EntryVmwareEncryptedPassword(this));
        entries.addEntry(new EntryVmwarePort(this));
        entries.addEntry(new EntryVmwareUser(this));

        // The remote server name check comes after the password, port and user entries and before
        // the server exclusion entry.
        entries.addEntry(new EntryRemoteServerNameValidate(this));

        entries.addEntry(new EntryVmwareExcludeServers(this));

        entries.addEntry(new EntryVmwareUseSSL(this));
        entries.addEntry(new EntryVmwareUseSSLValidate(this));
        entries.addEntry(new EntryVmwareUseClientCertification(this));
        entries.addEntry(new EntryVmwareUseClientCertificationValidate(this));

        // The instance verification is added last, after every connection, SSL and certificate
        // entry above it.
        entries.addEntry(new EntryVmwareVerifyInstance(this));

        return entries;
    }

    @Override
    public ComponentInstallationType getCollectorType() throws PssInternalException {
        // This is the same TYPE_VMWARE that getComponents passes when it produces the mandatory
        // collector.
        return RegisteredProductInsight.TYPE_VMWARE;
    }

    private static String getRegistryProduct(String collectorServerName, String instanceServerName) {
        // Joins the two names into a path with a trailing slash. For example, collector "colA" and
        // instance "vc01" give "/registry/instances/vcenter-server/colA/vc01/".
        return "/registry/instances/vcenter-server/" + collectorServerName + "/" + instanceServerName + "/";
    }

    public static String getRegistryProduct(SetupProcess setupProcess) throws PssInternalException {
        // The argument must be a SetupProcessAppTierWithCollector. Any other SetupProcess makes
        // this cast throw a ClassCastException.
        SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) setupProcess;
        return getRegistryProduct(process.getCollectorServerName(), process.getInstanceServerName());
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
        // The machine name may be absent. Only a non-null value is used as the default below.
        String serverInstance = getParameters().getParameterValue("instance-server-machine-name", false);

        // The instance name defaults to the server machine name
        if (serverInstance != null) {
            // An instance name that is already set is kept. This runs before the parent load, so
            // the parent sees the default.
            getParameters().setParameterIfNotSet("instance-name", serverInstance);
        }

        super.loadSelfParameters(loadPasswords, blockByServerVersion);

        // The VMware registry values are read only after the parent parameters have been loaded,
        // and loadPasswords is passed through.
        RegisteredProductInsight.TYPE_VMWARE.registryLoad(this, loadPasswords);
    }

}
