/*
 * Defines the setup process for a remote application tier of the OA technology. It reports its
 * technology and collector type, and builds a single mandatory collector component. It loads its
 * parameters in a fixed order: first the inherited load, then the InstallerInstanceOa registry
 * load, then a RAC instance list built from the Oracle instances this OA instance depends on.
 * getCollectionEntries appends the OA-specific entries after the inherited ones, followed by
 * tier-name, focal and framework checks.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceServer;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaOracleInstanceValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstances;
import com.sydalia.oracle.setup.components.entries.apptier.oa.EntryOaRacInstancesVerify;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOa;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessTierOa extends SetupProcessTierRemote
{
    //parameters
    public static final String PARAMETER_OA_FORM_MODE = "oa-form-mode";

    //hidden parameters
    public static final String PARAMETER_OA_REAL_INSTANCE_NAME = "oa-real-instance-name";
    
    /**
     * oracle-instance-name is read in loadRacParameters, together with
     * collector-server-machine-name, to recognise the node chosen in the first dialog.
     */
    public static final String PARAMETER_ORACLE_INSTANCE_NAME = "oracle-instance-name";
    public static final String PARAMETER_J2EE_INSTANCE_NAME = "j2ee-instance-name";
    public static final String PARAMETER_ADDON_INSIGHT = "install-insight";


	//RAC Multi-Instance
	public static final String PARAMETER_OA_RAC_INSTANCES = "oa-rac-instances";
	
	/**
	 * These sub-parameter names are passed together as one names array, so each added RAC row
	 * pairs an instance name with its server name.
	 */
	public static final String SUB_PARAMETER_OA_RAC_INSTANCE_NAME = "name";
	public static final String SUB_PARAMETER_OA_RAC_INSTANCE_SERVER = "server";
    
    @Override
    public TechnologyCode getInstanceTechnology()
    {
        return RegisteredProductOracle.TECHNOLOGY_OA;
    }

    @Override
    public ComponentInstallationType getCollectorType() throws PssInternalException
    {
        return RegisteredProductOracle.TYPE_OA;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException
    {
        ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        FactoryComponentInstallation factory = new FactoryComponentInstallation();
        
        // The factory is given this process and the OA type, and its result is the only component
        // in the returned collection.
        ComponentInstallation componentInstallation = factory.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_OA);
        componentsInstallations.addComponentInstallation(componentInstallation);

        return componentsInstallations;
    }

    @Override
    protected SetupProcesses getRequiredProcesses() throws PssInternalException
    {
        return null;
    }

    @Override
    protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
    {
        // loadRacParameters reads values through getParameters(), so it runs last, after the
        // inherited and registry loads have had their chance to set them.
        super.loadSelfParameters(loadPasswords, blockByServerVersion);
        new InstallerInstanceOa(this).registryLoad();
        
        loadRacParameters();
        
    }

    /**
     * Fills the oa-rac-instances complex parameter with one name/server row for each Oracle
     * instance this OA instance depends on, skipping the node already chosen in the first dialog.
     */
    private void loadRacParameters() throws PssInternalException
	{

        // The parameter starts empty and is stored even if no row gets added, for example when
        // there is no Oracle dependency or the only one is the first-dialog node.
        ComplexParameter rac = new ComplexParameter(PARAMETER_OA_RAC_INSTANCES, "");

        String[] names = { SUB_PARAMETER_OA_RAC_INSTANCE_NAME, SUB_PARAMETER_OA_RAC_INSTANCE_SERVER };
        
        DbInstance oaInstance = getDbInstance();

        // Only dependencies whose major instance uses the Oracle technology are visited.
        for (DbInstanceDependency dbInstanceDependency : oaInstance.getDependentMajorInstances()
                .filterByMajorTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE))
		{
			DbInstance oracleInstance = dbInstanceDependency.getMajorInstance();
			
			// Both values are read again on each pass, but nothing in the loop changes them.
			String firstDialogInstanceName = getParameters().getParameterValue(PARAMETER_ORACLE_INSTANCE_NAME, true);
			String firstDialogInstanceServer = getParameters().getParameterValue("collector-server-machine-name", true);
			
			// Both name and server must match to skip. For example, with ORCL1 on srvA chosen
			// first, the dependencies ORCL1@srvA and ORCL2@srvB give the single row (ORCL2, srvB).
			// ORCL1 on some other server would still be added. If either value is null,
			// String.equals returns false and every instance is added.
			if (oracleInstance.getName().equals(firstDialogInstanceName) 
					&& oracleInstance.getServer().getName().equals(firstDialogInstanceServer))
			{
				// the first node was selected in the first dialog, there is no need to add it to the sub parameter
			}
			else
			{
				rac.addSubParameter(names, oracleInstance.getName(), oracleInstance.getServer().getName());
			}
		}

		getParameters().setParameter(rac);
	}

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException
    {
        // The inherited entries come first, and each validate entry is added right after the entry
        // it checks.
        CollectionEntries entries = super.getCollectionEntries();
        
        entries.addEntry(new EntryOaInstanceServer(this));
        entries.addEntry(new EntryOaOracleInstance(this));
        entries.addEntry(new EntryOaOracleInstanceValidate(this));
        entries.addEntry(new EntryOaOracleInstanceServer(this));
        entries.addEntry(new EntryOaOracleInstanceServerValidate(this));
        
        // The RAC list entry is followed by its verify entry, matching the instance/validate pairs
        // above.
        entries.addEntry(new EntryOaRacInstances(this));
        entries.addEntry(new EntryOaRacInstancesVerify(this));
        
        entries.addEntry(new EntryTierName(this));
        
        // Both focal checks use the focal type; the install check and the framework check are
        // scoped to the OA technology.
        entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductOracle.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_OA));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductOracle.TECHNOLOGY_OA));
        
        return entries;
    }

}
