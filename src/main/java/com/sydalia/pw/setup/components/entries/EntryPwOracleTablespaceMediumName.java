package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default is dbms-i3-user plus _TAB_MEDIUM, so user PW gives PW_TAB_MEDIUM. It must be non-empty.
 */
public class EntryPwOracleTablespaceMediumName extends EntryPwOracleDefault {

    public EntryPwOracleTablespaceMediumName(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return getTablespacePrefix() + "_TAB_MEDIUM";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-medium-name";
    }
}
