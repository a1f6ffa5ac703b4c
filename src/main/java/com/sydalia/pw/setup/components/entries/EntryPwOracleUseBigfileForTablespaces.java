package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Whether the PW tablespaces on Oracle are created as BIGFILE tablespaces. Defaults to true, the
 * value the v9.5 upgrade also writes for an existing PW.
 */
public class EntryPwOracleUseBigfileForTablespaces extends EntryPwOracleDefault {

    public static final String DEFAULT_VALUE = Boolean.TRUE.toString();

    public EntryPwOracleUseBigfileForTablespaces(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return DEFAULT_VALUE;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-use-bigfile-for-tablespaces";
    }
}
