package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default is dbms-i3-user plus _TEMP, so user PW gives PW_TEMP. It must be non-empty.
 */
public class EntryPwOracleTempTablespaceName extends EntryPwOracleDefault {

    public EntryPwOracleTempTablespaceName(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return getTablespacePrefix() + "_TEMP";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-temp-name";
    }
}
