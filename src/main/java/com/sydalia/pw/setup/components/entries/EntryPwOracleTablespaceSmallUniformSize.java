/*
 * Supplies EntryPwOracleDefault with two constant hooks, the default text and the parameter key.
 * The entry keeps no state of its own.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default 80 for dbms-tablespace-small-uniform-size, Oracle only. checkOraclePwParameters requires an
 * integer.
 */
public class EntryPwOracleTablespaceSmallUniformSize extends EntryPwOracleDefault {

    public EntryPwOracleTablespaceSmallUniformSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    /**
     * Returned as the text "80", so a new default must stay a plain integer string. This is the
     * smallest of the four uniform-size defaults.
     */
    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return "80";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-small-uniform-size";
    }
}
