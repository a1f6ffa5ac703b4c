/*
 * Runs only in install mode, at dependency priority, and reports a mismatch by throwing rather
 * than returning a response. Each run reads the warehouse state from a ProxyConfiguration built
 * from the setup process's current proxy, so a change to the proxy between runs is seen.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

/**
 * Refuses to install a component whose technology needs the performance warehouse on another
 * DBMS than the one the proxy's warehouse uses. A proxy without a warehouse is not limited.
 */
public class EntryFocalPwLimitation extends CollectionEntryVerifierNoResponse
{
    private ComponentInstallationType m_type;
    private DbType m_dbType;

    public EntryFocalPwLimitation(SetupProcess process, ComponentInstallationType type, DbType dbType) throws PssInternalException
    {
        super(process);
        addScope("detected-proxy-id");
        m_type = type;
        m_dbType = dbType;
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException
    {
        return mode instanceof SetupModeInstall;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.DEPENDENCIES;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        ProxyConfiguration configuration = new ProxyConfiguration(getSetupProcess().getProxy());
        if (!configuration.isPwInstalled())
        {
            return;
        }
        // Only the Oracle and SQL Server types can pass; any other DbType falls through to the
        // exception whenever a warehouse is installed. Example: an Oracle type on a SQL Server
        // warehouse matches neither check and throws.
        if (m_dbType instanceof DbTypeOracle && configuration.isOracleEnvironment())
        {
            return;
        }
        if (m_dbType instanceof DbTypeSqlServer && configuration.isSqlServerEnvironment())
        {
            return;
        }
        // The exception has no cause; the component and DBMS code go in both the message and the
        // named parameters.
        InfraException e = new InfraException(null, m_type + " requires the performance warehouse on " + m_dbType.getCode());
        e.setParameter("component", m_type.toString());
        e.setParameter("dbms", m_dbType.getCode());
        throw e;
    }
}
