/*
 * Supplies EntryPwOracleDefault with two constant hooks, the default text and the parameter key.
 * The entry keeps no state of its own.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default 256 for dbms-tablespace-medium-uniform-size, Oracle only. checkOraclePwParameters requires an
 * integer.
 */
public class EntryPwOracleTablespaceMediumUniformSize extends EntryPwOracleDefault {

    public EntryPwOracleTablespaceMediumUniformSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    /**
     * Returned as the text "256", so a new default must stay a plain integer string. This sits
     * between the small uniform size of 80 and the large uniform size of 1024.
     */
    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return "256";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-tablespace-medium-uniform-size";
    }
}
