/*
 * Exposes the detected cluster type as a one-field entry whose default is the current value of
 * "detected-oracle-cluster-type".
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleClusterType extends CollectionEntryDetectOneField {

    public EntryOracleClusterType(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);

        addScope("detected-oracle-cluster-type");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "detected-oracle-cluster-type";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // The field and its default source are the same parameter, so the proposed default is the
        // value already detected.
        getDefaults().setDefaultValue("detected-oracle-cluster-type", getParameters().getParameterValue("detected-oracle-cluster-type", true));
    }
}
