package com.sydalia.sqlserver.setup.components.entries.siebel;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

import org.jdom.Element;

/**
 * Lists Siebel servers for the SQL Server product, and only in SQL Server environments.
 */
public class EntrySqlServerSiebelGetServers extends EntryGetServers
{

    public EntrySqlServerSiebelGetServers(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess, RegisteredProductSqlServer.TYPE_SIEBEL);

        addScope("detected-proxy-id");
    }

    @Override
    public Element invoke() throws PssInternalException
    {
        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

        if (!proxyConfiguration.isSqlServerEnvironment())
        {
            return null; // Only runs on SQL Server environments
        }

        return super.invoke();
    }

    /**
     * Mandatory only if the base entry requires it and the proxy reports a SQL Server environment.
     */
    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        if (!super.isMandatory())
        {
            return false;
        }

        ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
        return proxyConfiguration.isSqlServerEnvironment();
    }

}
