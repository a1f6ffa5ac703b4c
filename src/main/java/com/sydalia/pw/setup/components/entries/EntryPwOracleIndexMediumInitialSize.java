/*
 * Supplies the default for dbms-ind-medium-initial-size when PW is installed on Oracle; otherwise
 * the inherited getValue returns null.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwOracleIndexMediumInitialSize extends EntryPwOracleDefault {

    public EntryPwOracleIndexMediumInitialSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // Matches the large and small index initial size defaults of 64.
        return "64";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-ind-medium-initial-size";
    }
}
