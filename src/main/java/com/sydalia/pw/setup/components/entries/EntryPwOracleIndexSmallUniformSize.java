/*
 * Supplies the default for dbms-ind-small-uniform-size when PW is installed on Oracle; otherwise
 * the inherited getValue returns null.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwOracleIndexSmallUniformSize extends EntryPwOracleDefault {

    public EntryPwOracleIndexSmallUniformSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // Smallest of the index uniform size defaults, below medium 256 and large 1024.
        return "80";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-ind-small-uniform-size";
    }
}
