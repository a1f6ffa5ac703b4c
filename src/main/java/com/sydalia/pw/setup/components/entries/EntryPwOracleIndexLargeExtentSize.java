/*
 * Supplies the default for dbms-ind-large-extent-size when PW is installed on Oracle; otherwise
 * the inherited getValue returns null.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwOracleIndexLargeExtentSize extends EntryPwOracleDefault {

    public EntryPwOracleIndexLargeExtentSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // Returned as a string; the medium and small index extent sizes use the same 512.
        return "512";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-ind-large-extent-size";
    }
}
