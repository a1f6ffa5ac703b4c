package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;

/**
 * Setup process entry revolves around the Storage of the SqlServer product.
 * <p>
 * This entry class verifies the symmetric API path by running a verification script on the collector server.
 * </p>
 */
public class EntrySqlServerSymmetricVerify extends CollectionEntryVerifierNoResponse
{
    /**
     * Default constructor.
     * @param process
     *  The parent setup process.
     * @throws PssInternalException
     *  an unexpected failure.
     */
    public EntrySqlServerSymmetricVerify (SetupProcess process) throws PssInternalException
    {
        // Depends on the storage type and the file path, so changing either re-runs the
        // verification.
        super (process);
        addScope ("collector-server-machine-name");
        addScope ("install-storage-type"); 
        addScope ("install-symmetric-db-file");
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        // Mandatory only when the base class says so and symmetric mapping is the selected storage
        // type.
        if (!super.isMandatory()) return false;
        String type = getParameters().getParameterValue("install-storage-type", true);
        if (RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING.equals(type)) return true;
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // The cast assumes the entry runs inside a SqlServer app-tier setup process.
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess(); 
        String type = getParameters().getParameterValue("install-storage-type", true);
        // Other storage types have no API path to verify.
        if (!RegisteredProductSqlServer.TYPE_SYMMETRIC_MAPPING.equals(type)) return;
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // The symmetric DB file parameter is passed to the script under the key "emc-api-path".
        input.addLine("emc-api-path", getParameters().getParameterValue("install-symmetric-db-file", true));
        runScript(process, "sq-verify-emc", input, process.getCollectorDbServer());
    }
}
