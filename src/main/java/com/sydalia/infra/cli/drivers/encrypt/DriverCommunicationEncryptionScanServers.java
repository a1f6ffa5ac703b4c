/*
 * Shared base for command-line drivers that run an action against a set of remote servers from the
 * main JVM. The servers come from the proxy-alias, servers or all-servers arguments. Each server
 * other than the local database server is passed to the subclass's handleServerWorker, and a
 * failure on one server is logged and printed without stopping the rest. validateServer is a
 * helper that subclasses call to ping a server and verify its crypt.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public abstract class DriverCommunicationEncryptionScanServers extends DriverRunThroughMainLocally
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("proxy-alias");
        getArguments().addValidArgument("servers");
        getArguments().addValidArgument("all-servers");
    }

    @Override
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        scanServers(getArguments().getDbServers(false));
    }

    protected abstract void handleServerWorker(DbServer dbServer) throws PssInternalException;

    private void scanServers(DbServers dbServers) throws PssInternalException
    {
        // The local database server from the site configuration is skipped by equals, so only the
        // other servers are handled.
        DbServer mainServer = new SiteConfigParms().getLocalDbServer();

        for (DbServer dbServer : dbServers)
        {
            if (mainServer.equals(dbServer))
            {
                continue;
            }
            handleServer(dbServer);
        }
    }

    private void handleServer(DbServer dbServer) throws PssInternalException
    {
        try
        {
            handleServerWorker(dbServer);
            CliLogger.infoToScreen("Server " + dbServer.getName() + " ok");
        }
        catch (Exception e)
        {
            CliLogger.getLogger().warning("1000010", "error in server crypt", new Object[] { dbServer.getName() }, e);
            CliLogger.warnToScreen("Server " + dbServer.getName() + " failure: " + e.getMessage());
        }
    }

    protected void validateServer(DbServer dbServer) throws PssInternalException
    {
        // connect to newly configured server and verify crypt is ok from new
        // key
        NewServer newServer = new NewServer(dbServer.getName(),
                dbServer.getFullName(), dbServer.getPort(), false, null);
        PingResult result = newServer.checkPingToServer();
        // Both failures raise InfraException with the server name as a parameter, differing only
        // in message and error number. Crypt verification runs only after a successful ping.
        if (result.isConnectFailure())
        {
            InfraException e = new InfraException(null, "connect failure");
            e.setErrorNumber(18003);
            e.setParameter("server", dbServer.getName());
            throw e;
        }
   	    if (!result.isPingOk())
        {
            InfraException e = new InfraException(null, "ping error");
            e.setErrorNumber(18004);
            e.setParameter("server", dbServer.getName());
            throw e;
        }

        // send encrypted data and verify its correctly encrypted
        newServer.verifyServerCrypt();
    }
}
