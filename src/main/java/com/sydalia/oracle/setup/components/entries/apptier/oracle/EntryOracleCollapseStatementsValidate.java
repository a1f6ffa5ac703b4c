/*
 * Checks that "oracle-collapse-statements" holds a boolean value, without asking the user for a
 * response.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleCollapseStatementsValidate extends CollectionEntryNoResponse {

    public EntryOracleCollapseStatementsValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("oracle-collapse-statements");
    }

    /**
     * Reports SYNTAX priority, since the check looks only at the form of this one value.
     */
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        getParameters().validateBoolean("oracle-collapse-statements", true);
    }
}
