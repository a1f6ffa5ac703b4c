/*
 * Verifies the symmetric API path when storage is installed. It runs the ud-verify-emc script on
 * the collector DB server, with the path collected by EntryDb2SymmetricApiPath as its only input
 * line.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This entry is responsible for executing the ud-verify-emc script.
 * @see EntryDb2SymmetricApiPath
 */
public class EntryDb2SymmetricVerify extends CollectionEntryVerifierNoResponse
{

    /**
     * @param _process
     * @throws PssInternalException
     */
    public EntryDb2SymmetricVerify ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        // The scope holds the storage flag and the path, so the entry is linked to a change in
        // either one.
        addScope("install-storage");
        addScope("symmetric-api-path");
    }

    @Override
    public boolean isMandatory ( ) throws PssInternalException
    {
        // Both must hold: the base class must find it mandatory and install-storage must be true.
        if (!super.isMandatory())
        {
            return false;
        }
        if (getParameters().getParameterValueAsBoolean("install-storage", true))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void execute ( ) throws PssInternalException
    {
        // Without storage there is nothing to verify, so the method returns before casting the
        // process or building any script input.
        if (!getParameters().getParameterValueAsBoolean("install-storage", true))
        {
            return;
        }
        // The cast requires a DB2 app-tier process, which supplies getCollectorDbServer, the same
        // server EntryDb2SymmetricApiPath uses for detection.
        SetupProcessAppTierDb2 process = (SetupProcessAppTierDb2) getSetupProcess();
        ScriptInput input = new ScriptInput();
        // The path is read from the parameters, so it is the value the user accepted, which may
        // differ from the detected default.
        input.addLine("path", getParameters().getParameterValue("symmetric-api-path", true));
        runScript(getSetupProcess(), "ud-verify-emc", input, process.getCollectorDbServer());
    }
}
