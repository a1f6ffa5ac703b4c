/*
 * Supplies EntryPwOracleDefault with two constant hooks, the default text and the parameter key.
 * The entry keeps no state of its own.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default 64 for dbms-tablespace-sts-initial-size, Oracle only. checkOraclePwParameters requires an
 * integer.
 */
public class EntryPwOracleTablespaceStsInitialSize extends EntryPwOracleDefault {

    public EntryPwOracleTablespaceStsInitialSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    /**
     * Returned as the text "64", so a new default must stay a plain integer string. The large,
     * medium and small initial sizes use the same value.
     */
    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return "64";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-sts-initial-size";
    }
}
