package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

/**
 * Collects the login the collector uses under SQL Server authentication. Under Windows
 * authentication the service account logs in, so the entry is disabled.
 */
public class EntrySqlServerI3User extends CollectionEntryDetectOneField
{
    public EntrySqlServerI3User(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("sqlserver-authentication");
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "sqlserver-i3-user";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException
    {
        return isSqlAuthentication(this);
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    /**
     * @return true when "sqlserver-authentication" (parameter or default) names SQL Server
     *         authentication
     */
    static boolean isSqlAuthentication(CollectionEntryDetectOneField entry) throws PssInternalException
    {
        String authentication = entry.getFromDefaultsOrParameters("sqlserver-authentication", false);
        return new SqlServerAuthenticationSql().equals(authentication);
    }
}
