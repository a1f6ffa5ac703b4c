/*
 * Verifies an SDK instance in ARM mode by running the is-sdk-verify collection script against the
 * instance's database server. The constructor scopes the entry to five parameters and keeps the
 * technology code. isMandatory later reads that code, so the check is mandatory only for ARM
 * technology. execute builds the script input from the process and the instance parameters, then
 * invokes the script.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Verify the SDK instance in ARM mode.
 */
public class EntrySdkVerifyArmInstance extends CollectionEntryVerifierNoResponse {

    private TechnologyCodeSdk m_sdkTechnology;

    public EntrySdkVerifyArmInstance(SetupProcess p_process, TechnologyCode p_technologyCode) throws PssInternalException {
        super(p_process);
        addScope("detected-proxy-id");
        addScope("sdk-library-version");
        addScope("sdk-library-path");
        addScope("instance-server-machine-name");
        addScope("instance-name");

        // The cast requires a TechnologyCodeSdk; any other TechnologyCode fails here with a
        // ClassCastException while the entry is being built.
        m_sdkTechnology = (TechnologyCodeSdk)p_technologyCode;
    }

    @Override
    protected void execute() throws PssInternalException {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        ScriptInput scriptInput = getScriptInput(process);
        ScriptCollection script = new ScriptCollection(process, "is-sdk-verify", scriptInput, process.getInstanceDbServer());
        script.setOldStdoutFormat(true, false);
        script.invoke();
    }

    private ScriptInput getScriptInput(SetupProcessAppTier p_process) throws PssInternalException {
        // The server name comes from the process, while the instance name, library path and
        // version come from this entry's parameters.
        String instanceServer = p_process.getInstanceServerName();
        String instanceName = getParameters().getParameterValue("instance-name", true);
        String sdkLibrary = getParameters().getParameterValue("sdk-library-path",true);
        String sdkVersion = getParameters().getParameterValue("sdk-library-version",true);
        ScriptInput scriptInput = new ScriptInput();
        // Lines go in a fixed order: the mode line, the installation folder, then two key-value
        // lines. For server srv1 and instance inst1, the library line reads
        // /instances/sdk/srv1/inst1/sdk_dynamic_library followed by a space and the library path.
        scriptInput.addLineWithoutValue("sdk_mode ARM");
        scriptInput.addLineWithoutValue(p_process.getInstanceDbServer().getInstallationFolder());
        scriptInput.addLineWithoutValue("/instances/sdk/" + instanceServer + "/" + instanceName + "/sdk_dynamic_library " + sdkLibrary);
        scriptInput.addLineWithoutValue("/instances/sdk/" + instanceServer + "/" + instanceName + "/sdk_extension_version " + sdkVersion);
        return(scriptInput);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        // A non-ARM SDK technology makes this verification optional.
        return m_sdkTechnology.isArmTechnology();
    }
}
