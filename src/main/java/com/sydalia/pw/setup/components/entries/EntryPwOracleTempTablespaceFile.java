package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Data file of the temporary tablespace, created in dbms-tablespaces-folder; default is
 * dbms-i3-user plus _TEMP.dbf, so user PW gives PW_TEMP.dbf. It must be non-empty.
 */
public class EntryPwOracleTempTablespaceFile extends EntryPwOracleDefault {

    public EntryPwOracleTempTablespaceFile(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return getTablespacePrefix() + "_TEMP.dbf";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-temp-file";
    }
}
