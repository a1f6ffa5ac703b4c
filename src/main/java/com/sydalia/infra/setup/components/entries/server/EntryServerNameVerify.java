/*
 * Rejects installing a server name that is already taken. It runs only in install mode, and only
 * for a server setup process. First it checks whether a server of that name on the current proxy
 * already has a listener. Then it checks every server of the same name on other proxies and
 * rejects any whose version is below 9.0.0. Both failures throw an InfraException with an error
 * number and the name as a parameter.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryServerNameVerify extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerNameVerify(SetupProcess process, String prefix, String existsParameter) throws PssInternalException
    {
        super(process);

        addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(prefix, existsParameter);
        m_util.handleScope(this);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return m_util.isMandatory(this);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Other modes and non-server processes skip both checks entirely.
        if (!(getSetupProcess().getMode() instanceof SetupModeInstall))
        {
            return ;
        }
        if (!(getSetupProcess() instanceof SetupProcessServer))
        {
            return ;
        }

        DbProxy dbProxy = getSetupProcess().getProxy();
        String serverAlias = m_util.getServerName(this);

        // The current proxy is checked first. checkOldServers then skips that proxy, so each
        // server record is judged by only one of the two checks.
        checkExistsOnCurrentProxy(dbProxy, serverAlias);

        checkOldServers(dbProxy, serverAlias);
    }

    private void checkOldServers(DbProxy dbProxy, String serverAlias) throws PssInternalException
    {
        UpdateVersion minVersion = new UpdateVersion("9.0.0");
        ServersVersions versions = new ServersVersions();
        // Every server with this name, on any proxy, is examined.
        for (DbServer dbServer : DbServers.loadByName(serverAlias, true, false))
        {
            if (dbServer.getProxy().equals(dbProxy))
            {
                continue;
            }

            // E.g. a same-named server on another proxy whose version is below 9.0.0 fails with
            // error 11556. A version of 9.0.0 or higher is accepted.
            if (!versions.getServerVersion(dbServer).isHigherOrEqualThan(minVersion))
            {
                InfraException e = new InfraException(null, "old version server already installed in another proxy");
                e.setErrorNumber(11556);
                e.setParameter("name", serverAlias);
                throw e;
            }
        }
    }

    private void checkExistsOnCurrentProxy(DbProxy dbProxy, String serverAlias) throws PssInternalException
    {
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverAlias, false, false);
        // No server of this name on the proxy, so the name is free here.
        if (dbServer == null)
        {
            return ;
        }

        // A record alone does not block the install; only one that already has a listener raises
        // error 11555.
        if (RegisteredProductInfrastructure.containsListener(dbServer, false))
        {
            InfraException e = new InfraException(null, "server already installed");
            e.setErrorNumber(11555);
            e.setParameter("name", serverAlias);
            throw e;
        }
    }
}
