package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Default file group of the PW database on SQL Server: PRIMARY, the one every SQL Server database
 * has. The one value is stored for each kind of PW table. checkSqlServerPwParameters requires it
 * non-empty.
 */
public class EntryPwSqlServerFileGroups extends EntryPwDefault {

    public static final String DEFAULT_FILE_GROUP = "PRIMARY";

    public EntryPwSqlServerFileGroups(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    @Override
    protected boolean isPwParameterRelevant(DbType p_oDbType) throws PssInternalException {
        return (p_oDbType instanceof DbTypeSqlServer);
    }

    @Override
    protected String getPwParameterDefaultValue() throws PssInternalException {
        return DEFAULT_FILE_GROUP;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "dbms-file-groups";
    }
}
