package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Syntax check of the DBA user name as typed: an extricated setup carries the "should be updated"
 * note in place of the user, which must be replaced before the setup runs, and an Oracle user
 * name has at most 30 characters.
 */
public class EntryOracleDbaUserText extends CollectionEntryNoResponse {
    public EntryOracleDbaUserText(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope(OracleDbaUser.PARAMETER_DBA_USER);
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        String dbaUser = getParameters().getParameterValue(OracleDbaUser.PARAMETER_DBA_USER, true);
        if (SetupParameters.NEED_TO_FILL.equals(dbaUser)) {
            throw new InfraException(null, OracleDbaUser.PARAMETER_DBA_USER + " was not updated: " + dbaUser);
        }
        getParameters().validateLength(OracleDbaUser.PARAMETER_DBA_USER, true, 30);
    }
}
