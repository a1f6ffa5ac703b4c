/*
 * Detects the single 'instance-name' parameter, which the instance detection fills from the
 * script's 'default-instance-name' field and the rowset entries connect directly.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDotNetInstanceName extends CollectionEntryDetectOneField {

    public EntryDotNetInstanceName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "instance-name";
    }

}
