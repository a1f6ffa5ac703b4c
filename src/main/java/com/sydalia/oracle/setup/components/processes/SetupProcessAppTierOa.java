/*
 * Describes the remote app-tier setup for the OA technology: its one mandatory collector
 * component, the parameters it loads and the collection entries that gather and check input.
 * Loading takes the inherited values first, then the registry values read through
 * InstallerInstanceOa. It then builds a complex parameter that lists the Oracle instances the OA
 * instance depends on. The instance named by the oracle-instance-name and
 * collector-server-machine-name parameters is left out of that list. The collection entries add
 * the OA server and Oracle instance checks, the RAC instance list and its check, and then the
 * name, focal and framework checks.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstances;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstancesVerify;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOa;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessAppTierOa extends SetupProcessAppTierRemote {

    /**
     * Parameter keys; PARAMETER_OA_RAC_INSTANCES names a complex parameter whose rows use the two
     * sub-keys below.
     */
    public static final String PARAMETER_OA_FORM_MODE = "oa-form-mode";
    public static final String PARAMETER_OA_REAL_INSTANCE_NAME = "oa-real-instance-name";
    public static final String PARAMETER_ORACLE_INSTANCE_NAME = "oracle-instance-name";
    public static final String PARAMETER_J2EE_INSTANCE_NAME = "j2ee-instance-name";
    public static final String PARAMETER_ADDON_INSIGHT = "install-insight";
    public static final String PARAMETER_OA_RAC_INSTANCES = "oa-rac-instances";

    /**
     * Each RAC row is added with these keys in this order, so its values must come in the same
     * order: name, then server.
     */
    public static final String SUB_PARAMETER_OA_RAC_INSTANCE_NAME = "name";
    public static final String SUB_PARAMETER_OA_RAC_INSTANCE_SERVER = "server";

    @Override
    public TechnologyCode getInstanceTechnology() {
        return RegisteredProductOracle.TECHNOLOGY_OA;
    }

    @Override
    public ComponentInstallationType getCollectorType() throws PssInternalException {
        return RegisteredProductOracle.TYPE_OA;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        final ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        final FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        // produceMandatoryCollector creates the single OA collector; this process declares no
        // other component.
        final ComponentInstallation componentInstallation = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_OA);
        componentsInstallations.addComponentInstallation(componentInstallation);

        return componentsInstallations;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException {
        // No prerequisite processes are declared; the result is null rather than an empty
        // SetupProcesses.
        return null;
    }

    @Override
    protected void loadSelfParameters(final LoadPasswords passwords, final boolean blockByServerVersion) throws PssInternalException {
        // The RAC step runs last and reads oracle-instance-name and collector-server-machine-name,
        // so whatever sets those in the earlier loads must run before it.
        super.loadSelfParameters(passwords, blockByServerVersion);
        new InstallerInstanceOa(this).registryLoad();
        loadRacParameters();
    }

    private void loadRacParameters() throws PssInternalException {
        // Starts empty and gets one row for each qualifying dependent Oracle instance; if none
        // qualify, the empty complex parameter is still stored.
        final ComplexParameter complexParameter = new ComplexParameter(PARAMETER_OA_RAC_INSTANCES, "");
        final String[] paramNames = {SUB_PARAMETER_OA_RAC_INSTANCE_NAME, SUB_PARAMETER_OA_RAC_INSTANCE_SERVER};

        final DbInstance oaInstance = getDbInstance();
        // Only dependencies whose major technology is Oracle are walked; other major instances
        // never reach the list.
        for (final DbInstanceDependency oraDependency : oaInstance.getDependentMajorInstances()
                .filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
            final DbInstance oracle = oraDependency.getMajorInstance();
            // These two lookups do not depend on the loop variable, so each pass reads the same
            // values.
            final String firstDialogInstanceName = getParameters().getParameterValue(PARAMETER_ORACLE_INSTANCE_NAME, true);
            final String firstDialogInstanceServer = getParameters().getParameterValue("collector-server-machine-name", true);
            // Skips the instance chosen in the first dialog only when both name and server match.
            // With dependencies ORA1 on srvA and ORA2 on srvB, and the first dialog set to
            // ORA1/srvA, the list gets one row: ORA2, srvB. ORA1 on srvC would still be listed.
            if (oracle.getName().equals(firstDialogInstanceName) && oracle.getServer().getName().equals(firstDialogInstanceServer)) {
                continue;
            }
            complexParameter.addSubParameter(paramNames, oracle.getName(), oracle.getServer().getName());
        }
        getParameters().setParameter(complexParameter);
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // Adds to the inherited entries rather than replacing them; the OA entries are appended
        // after the base ones.
        final CollectionEntries entries = super.getCollectionEntries();
        entries.addEntry(new EntryOaInstanceServer(this));
        entries.addEntry(new EntryOaOracleInstance(this));
        entries.addEntry(new EntryOaOracleInstanceValidate(this));
        entries.addEntry(new EntryOaOracleInstanceServer(this));
        entries.addEntry(new EntryOaRacInstances(this));
        entries.addEntry(new EntryOaRacInstancesVerify(this));
        entries.addEntry(new EntryAppTierName(this));
        // The focal checks use the Oracle focal type, and both the focal-installed check and the
        // framework check are tied to the OA technology.
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductOracle.TYPE_FOCAL));
        entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_OA));
        entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductOracle.TECHNOLOGY_OA));
        return entries;
    }

}
