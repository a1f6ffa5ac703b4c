/*
 * Sets up a remote VMware vCenter tier that has its own collector. It names the vCenter technology
 * and collector type and appends the vCenter entries to the inherited collection entries. It
 * declares two components on the same server: the mandatory vCenter collector and a VM component.
 * The VM component follows the process mode, except that an uninstall keeps it, in edit mode,
 * while other vCenter instances remain. Parameter loading first fills instance-name from the
 * server machine name, then runs the inherited load, then loads the collector's registry values
 * with the given password option. Static helpers build the registry key of an instance from its
 * collector and instance server names.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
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
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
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

public class SetupProcessTierVmware extends SetupProcessTierRemote
{
    /**
     * Parameter keys for the vCenter connection: port, user, encrypted password, excluded servers,
     * SSL and client-certificate options, and server type.
     */
    public static final String PARAMETER_VMWARE_CENTER_PORT                    = "vmware-center-port";
    public static final String PARAMETER_VMWARE_CENTER_USER                    = "vmware-center-user";
    public static final String PARAMETER_VMWARE_CENTER_ENCRYPTED_PASSWORD      = "vmware-center-encrypted-password";
    public static final String PARAMETER_VMWARE_CENTER_EXCLUDE_SERVERS         = "vmware-center-exclude-servers";
    public static final String PARAMETER_VMWARE_CENTER_USE_SSL_CONFIGURATION   = "vmware-center-use-ssl-configuration";
    public static final String PARAMETER_VMWARE_CENTER_SSL_USE_CLIENT_CERTIFICATION = "vmware-center-ssl-use-certificate";
    public static final String PARAMETER_SERVER_TYPE_VENDOR_VMWARE             = "vmware-center-server-type";

    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductInsight.TECHNOLOGY_VMWARE_CENTER;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations componentsInstallations=new ComponentsInstallations();

        FactoryComponentInstallation factoryComponent=new FactoryComponentInstallation();
        // The vCenter collector is produced first because the VM component below takes its server
        // from it.
        ComponentInstallation componentInstallationVc=factoryComponent.produceMandatoryCollector(this,RegisteredProductInsight.TYPE_VMWARE);
        componentsInstallations.addComponentInstallation(componentInstallationVc);

        // The VM component is placed on the same server as the vCenter collector; only its mode is
        // worked out separately.
        ComponentInstallation componentInstallationVm=new ComponentInstallation(RegisteredProductInsight.TYPE_VM,componentInstallationVc.getServer());
        componentInstallationVm.setMode(getVmMode(componentInstallationVc));
        componentsInstallations.addComponentInstallation(componentInstallationVm);

        return componentsInstallations;
    }

    // On uninstall the VM component is removed only together with the last vCenter instance
    private SetupMode getVmMode(ComponentInstallation componentInstallationVc) throws PssInternalException
    {
        // Any mode other than uninstall passes through unchanged, so install and edit apply to the
        // VM component exactly as to the collector.
        if (!getMode().equals(FactorySetupMode.UNINSTALL))
            return getMode();

        // Counts the instances recorded on the collector's installation; with one (this instance)
        // or none, the VM component goes too, while with two it is switched to EDIT so that the
        // remaining instance keeps it.
        if (componentInstallationVc.getDbInstallation(true,true).getInstallationInstances(true).size()<=1)
            return FactorySetupMode.UNINSTALL;

        return FactorySetupMode.EDIT;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        CollectionEntries collectionEntries=super.getCollectionEntries();

        // The server lookups and the tier name come before the focal checks, and the instance name
        // and its validation come before the connection settings and the final instance
        // verification.
        collectionEntries.addEntry(new EntryVmwareGetServers(this));
        collectionEntries.addEntry(new EntryVmwareGetServersInstance(this));
        collectionEntries.addEntry(new EntryTierName(this));
        collectionEntries.addEntry(new EntryVerifyFocalUp(this,RegisteredProductInsight.TYPE_FOCAL));

        // These focal checks and the framework requirement use the OS technology code, not the
        // vCenter code this process reports.
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,RegisteredProductInsight.TYPE_FOCAL,RegisteredProductInsight.TECHNOLOGY_OS));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductInsight.TECHNOLOGY_OS));

        collectionEntries.addEntry(new EntryVmwareInstanceName(this));
        collectionEntries.addEntry(new EntryVmwareInstanceNameValidate(this));

        collectionEntries.addEntry(new EntryVmwareEncryptedPassword(this));
        collectionEntries.addEntry(new EntryVmwarePort(this));
        collectionEntries.addEntry(new EntryVmwareUser(this));
        collectionEntries.addEntry(new EntryRemoteServerNameValidate(this));
        collectionEntries.addEntry(new EntryVmwareExcludeServers(this));
        collectionEntries.addEntry(new EntryVmwareUseSSL(this));
        collectionEntries.addEntry(new EntryVmwareUseSSLValidate(this));
        collectionEntries.addEntry(new EntryVmwareUseClientCertification(this));
        collectionEntries.addEntry(new EntryVmwareUseClientCertificationValidate(this));
        collectionEntries.addEntry(new EntryVmwareVerifyInstance(this));
        return collectionEntries;
    }

    @Override
    public ComponentInstallationType getCollectorType() throws PssInternalException
    {
        return RegisteredProductInsight.TYPE_VMWARE;
    }

    private static String getRegistryInstance(String collectorServerName,String instanceServerName)
    {
        // For collector "col1" and instance server "vc1" the key is
        // "/registry/instances/vcenter-server/col1/vc1/", ending with a slash so callers can
        // append a field name directly.
        String registryInstance="/registry/instances/vcenter-server/";
        registryInstance=registryInstance+collectorServerName+"/";
        registryInstance=registryInstance+instanceServerName+"/";
        return registryInstance;
    }

    public static String getRegistryInstance(SetupProcess setupProcess) throws PssInternalException
    {
        // The process must be a SetupProcessTierWithCollector; any other SetupProcess makes this
        // cast throw a ClassCastException.
        SetupProcessTierWithCollector setupProcessTierVmware=(SetupProcessTierWithCollector)setupProcess;
        return getRegistryInstance(setupProcessTierVmware.getCollectorServerName(),setupProcessTierVmware.getInstanceServerName());
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords,boolean blockByServerVersion) throws PssInternalException
    {
        // Passing false allows a missing value, hence the null check; the machine name is copied
        // to instance-name through setParameterIfNotSet, and this happens before the inherited
        // load so that load can use it.
        String serverInstance=getParameters().getParameterValue("instance-server-machine-name", false);
        if (serverInstance!=null)
            getParameters().setParameterIfNotSet("instance-name",serverInstance);
        super.loadSelfParameters(loadPasswords,blockByServerVersion);

        // After the inherited parameters are in place, the vCenter collector type loads this
        // instance's registry values, passing on the same password-loading option.
        RegisteredProductInsight.TYPE_VMWARE.registryLoad(this,loadPasswords);
    }
}
