/*
 * Sets up a Tuxedo application-tier instance on the local machine. It names the Tuxedo technology
 * and adds the Tuxedo collection entries after the base ones. It loads the instance's registry
 * values after the inherited parameters and declares a single mandatory Tuxedo collector
 * component. getTuxedoScriptInput turns the instance's database server, instance name and three
 * stored Tuxedo parameters into an ordered script input.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.db.DbServer;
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
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntrySetDynamicPort;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoConfigFile;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoDirectory;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoGetServers;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceSyntax;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoServer;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVerifyInstance;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVersion;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVersionSyntax;
import com.sydalia.insight.setup.components.installers.apptiers.InstallerInstanceTuxedo;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierTuxedo extends SetupProcessAppTierLocal {
    /**
     * Parameter keys for the Tuxedo settings; getTuxedoScriptInput reads the version, directory
     * and config-file keys from the process parameters.
     */
    public static final String PARAMETER_TUXEDO_DIRECTORY    = "tuxedo-directory";
    public static final String PARAMETER_TUXEDO_VERSION      = "tuxedo-version";
    public static final String PARAMETER_TUXEDO_CONFIG_FILE  = "tuxedo-config-file";
    public static final String PARAMETER_TUXEDO_DOMAIN       = "tuxedo-domain";
    public static final String PARAMETER_TUXEDO_USER_ID      = "tuxedo-user-id";

    @Override
    public TechnologyCode getInstanceTechnology() {
        return RegisteredProductInsight.TECHNOLOGY_TUXEDO;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        return null;
    }

    public ScriptInput getTuxedoScriptInput() throws PssInternalException {
        DbServer dbServer=getInstanceDbServer();
        // Registry key of this instance, built from the database server name and the instance
        // name; for server "db1" and instance "inst1" it is
        // "/registry/instances/tuxedo/db1/inst1", with no trailing slash, so the lines below
        // append "/tux_..." directly.
        String registryInstance="/registry/instances/tuxedo/"+dbServer.getName()+"/"+getInstanceName();

        ScriptInput scriptInput=new ScriptInput();
        // Auto input is switched off before any line is added; the lines follow in a fixed order:
        // installation folder, the instance key, then one key-and-value line each for version,
        // directory and config file.
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(dbServer.getInstallationFolder());
        scriptInput.addLineWithoutValue(registryInstance);
        // Each of these lines is the registry key, a single space, then the parameter value, e.g.
        // "/registry/instances/tuxedo/db1/inst1/tux_version <version>".
        scriptInput.addLineWithoutValue(registryInstance+"/tux_version "+getParameters().getParameterValue(SetupProcessAppTierTuxedo.PARAMETER_TUXEDO_VERSION,true));
        scriptInput.addLineWithoutValue(registryInstance+"/tux_dir "+getParameters().getParameterValue(SetupProcessAppTierTuxedo.PARAMETER_TUXEDO_DIRECTORY,true));
        scriptInput.addLineWithoutValue(registryInstance+"/tux_config "+getParameters().getParameterValue(SetupProcessAppTierTuxedo.PARAMETER_TUXEDO_CONFIG_FILE,true));
        return scriptInput;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Starts from the inherited entries and appends the Tuxedo ones in the order listed, so
        // the two syntax checks come before the entries that fetch servers and versions.
        CollectionEntries collectionEntries=super.getCollectionEntries();

        collectionEntries.addEntry(new EntryTuxedoVersionSyntax(this));
        collectionEntries.addEntry(new EntryTuxedoInstanceSyntax(this));
        collectionEntries.addEntry(new EntryTuxedoGetServers(this));
        collectionEntries.addEntry(new EntryTuxedoVersion(this));
        collectionEntries.addEntry(new EntryTuxedoServer(this));
        collectionEntries.addEntry(new EntrySetDynamicPort(this));
        collectionEntries.addEntry(new EntryTuxedoVerifyInstance(this));
        collectionEntries.addEntry(new EntryTuxedoInstanceName(this));
        collectionEntries.addEntry(new EntryTuxedoInstanceNameValidate(this));
        collectionEntries.addEntry(new EntryTuxedoDirectory(this));
        collectionEntries.addEntry(new EntryTuxedoConfigFile(this));
        collectionEntries.addEntry(new EntryAppTierName(this));
        // The focal checks and the framework requirement are all tied to the Tuxedo technology
        // code.
        collectionEntries.addEntry(new EntryVerifyFocalUp(this,RegisteredProductInsight.TYPE_FOCAL));
        collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,RegisteredProductInsight.TYPE_FOCAL,RegisteredProductInsight.TECHNOLOGY_TUXEDO));
        collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductInsight.TECHNOLOGY_TUXEDO));

        return collectionEntries;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords,boolean blockByServerVersion) throws PssInternalException {
        // The inherited parameters are loaded first, and the Tuxedo installer is then given this
        // process to read the instance's registry values.
        super.loadSelfParameters(loadPasswords,blockByServerVersion);

        new InstallerInstanceTuxedo(this).registryLoad();
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        ComponentsInstallations componentsInstallations=new ComponentsInstallations();

        FactoryComponentInstallation factoryComponent=new FactoryComponentInstallation();
        // The Tuxedo collector is the only component this process installs.
        ComponentInstallation componentInstallationTuxedo=factoryComponent.produceMandatoryCollector(this,RegisteredProductInsight.TYPE_TUXEDO);
        componentsInstallations.addComponentInstallation(componentInstallationTuxedo);

        return componentsInstallations;
    }
}
