package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Whether the PW database on SQL Server is reached with Windows authentication instead of the
 * DBA user and password. Defaults to false; checkSqlServerPwParameters requires a boolean.
 */
public class EntryPwSqlServerUseWinAuthentication extends EntryPwDefault {

    public EntryPwSqlServerUseWinAuthentication(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected boolean isPwParameterRelevant(DbType p_oDbType) throws PssInternalException {
        return (p_oDbType instanceof DbTypeSqlServer);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return Boolean.FALSE.toString();
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-use-win-authentication";
    }
}
