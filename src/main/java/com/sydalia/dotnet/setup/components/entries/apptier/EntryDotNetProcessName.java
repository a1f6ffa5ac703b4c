/*
 * Detects the 'process-name' parameter and allows the user to edit it only when the chosen
 * instance type is general.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetProcessName extends CollectionEntryDetectOneField {

    public EntryDotNetProcessName(SetupProcess setupProcess) throws PssInternalException {
        super (setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "process-name";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        // Any type other than general, including an empty or unset one, turns editing off.
        String type = getParameters().getParameterValue("type", true);

        if (DotNetInstanceType.GENERAL.equals(type)) {
            return true;
        }

        return false;
    }
}
