/*
 * Holds the two parameter keys of the DBA account and reads their values back from a setup
 * process's parameters.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The DBA account the Oracle scripts connect with, as the DBA entries collected it
 * ("oracle-dba-user", "oracle-dba-encrypted-password").
 */
public class OracleDbaUser {
    /**
     * Also the scope and length-check key of EntryOracleDbaUserText, which rejects names over 30
     * characters.
     */
    public static final String PARAMETER_DBA_USER = "oracle-dba-user";
    public static final String PARAMETER_DBA_ENCRYPTED_PASSWORD = "oracle-dba-encrypted-password";

    /**
     * Each getter passes true as the second argument, as the entries do when reading these keys.
     */
    public static String getDbaUser(SetupProcess process) throws PssInternalException {
        return process.getParameters().getParameterValue(PARAMETER_DBA_USER, true);
    }

    public static String getDbaEncryptedPassword(SetupProcess process) throws PssInternalException {
        return process.getParameters().getParameterValue(PARAMETER_DBA_ENCRYPTED_PASSWORD, true);
    }
}
