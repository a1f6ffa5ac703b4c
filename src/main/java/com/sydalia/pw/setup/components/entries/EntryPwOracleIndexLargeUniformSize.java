/*
 * Supplies the default for dbms-ind-large-uniform-size when PW is installed on Oracle; otherwise
 * the inherited getValue returns null.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwOracleIndexLargeUniformSize extends EntryPwOracleDefault {

    public EntryPwOracleIndexLargeUniformSize(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        // Uniform size defaults differ by index size: large 1024, medium 256, small 80.
        return "1024";
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-ind-large-uniform-size";
    }
}
