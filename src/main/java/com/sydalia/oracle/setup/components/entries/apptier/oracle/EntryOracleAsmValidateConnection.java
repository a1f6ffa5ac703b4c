/*
 * Verifies the ASM connection details by running the "or-verify-asm" script against the database
 * server of the collector server. Its scopes grow in stages. The base scopes come first,
 * "install-asm" is added only for symmetric storage, and the five ASM connection parameters are
 * added only once ASM is on, so the verifier waits only for the parameters its branch needs. When
 * storage is not symmetric or ASM is off, execute returns without running anything.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmValidateConnection extends CollectionEntryVerifierNoResponse {

    public EntryOracleAsmValidateConnection(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("collector-server-machine-name");
        addScope("install-storage-type");
    }

    /**
     * Each call first removes the conditional scopes and then rebuilds them, so switching from ASM
     * to non-ASM leaves no stale scopes demanding ASM parameters. The checks run in stages because
     * isSymetric and isAsm read parameters whose scopes must already exist.
     */
    @Override
    protected boolean isScopeExist(boolean logError) throws PssInternalException {
        // the ASM scopes are only required when symmetric storage with ASM is selected
        removeScope("install-asm");
        removeScope("oracle-home");
        removeScope("oracle-asm-instance");
        removeScope("oracle-asm-port");
        removeScope("oracle-asm-user");
        removeScope("oracle-asm-encrypted-password");

        if (!super.isScopeExist(logError)) {
            return false;
        }

        if (isSymetric()) {
            addScope("install-asm");
            if (!super.isScopeExist(logError)) {
                return false;
            }

            if (isAsm()) {
                addScope("oracle-home");
                addScope("oracle-asm-instance");
                addScope("oracle-asm-port");
                addScope("oracle-asm-user");
                addScope("oracle-asm-encrypted-password");
            }
        }
        return super.isScopeExist(logError);
    }

    private boolean isAsm() throws PssInternalException {
        if (!isSymetric()) {
            return false;
        }

        // Read without a default, unlike the other ASM entries. isScopeExist reaches this only
        // after confirming that the "install-asm" scope exists.
        return getParameters().getParameterValueAsBoolean("install-asm", true);
    }

    private boolean isSymetric() throws PssInternalException {
        String type = getParameters().getParameterValue("install-storage-type", true);
        if (RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(type)) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        return true;
    }

    @Override
    protected void execute() throws PssInternalException {
        if (!isAsm()) {
            return;
        }

        DbServer dbServer = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true).getDbServer();
        ScriptInput input = new ScriptInput();
        // The lines reach the script in the order they are added here: installation folder, then
        // instance, port, user, encrypted password and Oracle home.
        input.addLineWithoutValue(dbServer.getInstallationFolder());
        input.addLineDirect("oracle-asm-instance", getParameters());
        input.addLineDirect("oracle-asm-port", getParameters());
        input.addLineDirect("oracle-asm-user", getParameters());
        input.addLineDirect("oracle-asm-encrypted-password", getParameters());
        input.addLineDirect("oracle-home", getParameters());
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-asm", input, dbServer);
        script.setOldStdoutFormat(true, false);
        script.invoke();

    }

}
