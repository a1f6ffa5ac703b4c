/*
 * Verifies a Tuxedo instance, then records its Tuxedo user id. execute first runs is-tuxedo-verify
 * on the collector database server with the process's Tuxedo script input. setTuxedoUserId then
 * runs is-tuxedo-detect and stores the detected tux_uid value as tuxedo-user-id. The user id step
 * runs only after verification, because invoke would throw first if verification fails.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoVerifyInstance extends CollectionEntryVerifierNoResponse {

    public EntryTuxedoVerifyInstance(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
        addScope("detected-proxy-id");
        addScope("collector-server-machine-name");
        addScope("tuxedo-domain");
        addScope("instance-name");
        addScope("tuxedo-config-file");
        addScope("tuxedo-directory");
        addScope("tuxedo-version");
    }

    @Override
    protected void execute() throws PssInternalException {
        SetupProcessAppTierTuxedo process = (SetupProcessAppTierTuxedo)getSetupProcess();
        ScriptInput scriptInput = process.getTuxedoScriptInput();
        ScriptCollection script = new ScriptCollection(process, "is-tuxedo-verify", scriptInput, process.getCollectorDbServer());
        script.setOldStdoutFormat(true, false);
        script.invoke();

        // This always runs after a verification that did not throw, so tuxedo-user-id is set on
        // every successful pass.
        setTuxedoUserId(process);
    }

    private void setTuxedoUserId(SetupProcessAppTierTuxedo p_process) throws PssInternalException {
        DbServer dbServer = p_process.getInstanceDbServer();
        // For server host1 and instance dom1, the prefix is /registry/instances/tuxedo/host1/dom1.
        String prefix = "/registry/instances/tuxedo/" + dbServer.getName() + "/" + p_process.getInstanceName();
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.addLineWithoutValue(p_process.getInstanceDbServer().getInstallationFolder());
        scriptInput.addLineWithoutValue(prefix);
        // This line pairs the prefix plus /tux_config with the current tuxedo-config-file value,
        // separated by a space.
        scriptInput.addLineWithoutValue(prefix + "/tux_config " + getParameters().getParameterValue("tuxedo-config-file", true));
        scriptInput.setAutoInput(false);
        ScriptCollection script = new ScriptCollection(p_process, "is-tuxedo-detect", scriptInput, p_process.getCollectorDbServer());
        script.setOldStdoutFormat(true, true);
        script.invoke();
        // When the script really ran, the user id must come from its results. Otherwise the fixed
        // value tuxedo_user is stored.
        if (script.isRunScriptRequired()) {
            boolean userIdSet = false;
            for (ScriptResult result : script.getScriptResults()) {
                if (result instanceof ScriptResultDetect) {
                    String name = ((ScriptResultDetect) result).getDetectedName();
                    String value = ((ScriptResultDetect)result).getDetectedValue();
                    // endsWith matches any detected name with the suffix tux_uid, such as the
                    // prefix plus /tux_uid. The loop stops at the first match, so later matches
                    // are ignored.
                    if (name.endsWith("tux_uid")) {
                        getParameters().setParameter("tuxedo-user-id", value);
                        userIdSet = true;
                        break;
                    }
                }
            }
            if (!userIdSet) {
                // If the script ran but produced no tux_uid detection, the entry fails instead of
                // leaving tuxedo-user-id unset.
                throw new InfraException(null, "could not find Tuxedo user id in script results");
            }
        }
        else {
            getParameters().setParameter("tuxedo-user-id", "tuxedo_user");
        }
    }
}
