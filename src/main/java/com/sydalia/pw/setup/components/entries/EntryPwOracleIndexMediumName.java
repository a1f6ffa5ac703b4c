/*
 * Supplies the default for dbms-ind-medium-name when PW is installed on Oracle; otherwise the
 * inherited getValue returns null.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwOracleIndexMediumName extends EntryPwOracleDefault {

    public EntryPwOracleIndexMediumName(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // With dbms-i3-user set to X, this yields X_IND_MEDIUM.
        return getTablespacePrefix() + "_IND_MEDIUM";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-ind-medium-name";
    }
}
