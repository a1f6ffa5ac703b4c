/*
 * Collects the "oracle-collapse-statements" flag as a single detected field, defaulting to true
 * and reporting edit changes as allowed.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleCollapseStatements  extends CollectionEntryDetectOneField {

    public EntryOracleCollapseStatements(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-collapse-statements";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
                // The default is the boolean true, and EntryOracleCollapseStatementsValidate later
                // checks the stored value as a boolean.
                getDefaults().setDefaultValue("oracle-collapse-statements", true);
    }
}
