package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The field of the collection entry is symmetric-api-path. See method {@link #getRequiredField()}.<br>
 * When storage is installed, the default value is detected by the ud-detect-emc script.
 */
public class EntryDb2SymmetricApiPath extends CollectionEntryDetectOneField
{
    /**
     * @param _process
     * @throws PssInternalException
     */
    public EntryDb2SymmetricApiPath ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
    }

    /**
     * @see CollectionEntryDetectOneField#getRequiredField()
     */
    @Override
    protected String getRequiredField ( ) throws PssInternalException
    {
        return "symmetric-api-path";
    }

    @Override
    protected void handleDefaults ( ) throws PssInternalException
    {
        // Detection runs only when storage is installed. Otherwise this method sets no default.
        if (getFromDefaultsOrParametersAsBoolean("install-storage", true))
        {
            getDefaults().setDefaultValue(getRequiredField(), getDetectedPath());
        }
    }

    /**
     * This method invokes the ud-detect-emc script on the collector server.
     * @return the first detected value, or an empty string if nothing was detected
     * @throws PssInternalException
     */
    private String getDetectedPath ( ) throws PssInternalException
    {
        SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector) getSetupProcess();
        ScriptInput input = new ScriptInput();
        // Automatic input is off, so the script receives only the line added below.
        input.setAutoInput(false);
        input.addLineWithoutValue("/products/i3fp/install/properties/results/");
        ScriptCollection script = new ScriptCollection(process, "ud-detect-emc", input, process.getCollectorDbServer());
        // The detection is optional, and an empty result returns an empty path below.
        script.setOptionalDetection(true);
        script.invoke();
        if (script.getScriptResults().size() == 0)
        {
            return "";
        }
        // Only the first result is used, and it is read as a detect result.
        ScriptResultDetect detect = (ScriptResultDetect) script.getScriptResults().getFirst();
        return detect.getDetectedValue();
    }

    @Override
    protected boolean isEnabled ( ) throws PssInternalException
    {
        return true;
    }
}
