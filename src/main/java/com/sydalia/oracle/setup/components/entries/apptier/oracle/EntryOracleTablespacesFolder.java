package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Field for the tablespaces folder, defaulted to the Oracle home.
 */
public class EntryOracleTablespacesFolder extends CollectionEntryDetectOneField
{
    public EntryOracleTablespacesFolder(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        
        addScope("oracle-home");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-tablespaces-folder";
    }

    @Override
    protected boolean runIfScopeExists() throws PssInternalException
    {
        return true;
    }
    
    
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        // The cast requires a SetupProcessAppTierOracle; any other process type throws
        // ClassCastException.
        SetupProcessAppTierOracle setupProcess = (SetupProcessAppTierOracle) getSetupProcess();
        
        String oracleHome = setupProcess.getParameters().getParameterValue("oracle-home", true);
        // The default is the oracle-home value itself, with no subfolder appended.
        getDefaults().setDefaultValue("oracle-tablespaces-folder", oracleHome);
    }
}
