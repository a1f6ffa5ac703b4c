/*
 * Restricts the PW defaults to Oracle: a parameter counts as relevant only for an Oracle DB type.
 * The name subclasses build their defaults from getTablespacePrefix, which reads dbms-i3-user.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.exception.PssInternalException;

public abstract class EntryPwOracleDefault extends EntryPwDefault {

    public EntryPwOracleDefault(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException {
        if (!super.isScopeExist(forceMandatory)) {
            return false;
        }
        if (getParameters().getParameterValueAsBoolean("install-pw", true)) {
            SetupProcessFramework processFw = (SetupProcessFramework) getSetupProcess();
            // dbms-i3-user joins the scope only when the parameter is relevant, so it becomes a
            // dependency only for Oracle.
            if (isPwParameterRelevant(processFw.getDbType())) {
                addScope("dbms-i3-user");
            }
        }
        return super.isScopeExist(forceMandatory);
    }

    protected boolean isPwParameterRelevant(DbType p_oDbType) throws PssInternalException {
        return (p_oDbType instanceof DbTypeOracle);
    }

    protected String getTablespacePrefix() throws PssInternalException {
        // Example: a value X gives the name default X_IND_LARGE in EntryPwOracleIndexLargeName.
        return getParameters().getParameterValue("dbms-i3-user", true);
    }
}
