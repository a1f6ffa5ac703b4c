/*
 * Points the one-field detector base at "sap-system", the value that EntrySapSystemFix upper-cases
 * and EntrySapSystemValidate checks.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This entry detects the sap system field.
 */
public class EntrySapSystem extends CollectionEntryDetectOneField {

    public EntrySapSystem(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        // This key is the only thing that ties the detector base to the SAP system parameter.
        return "sap-system";
    }

}
