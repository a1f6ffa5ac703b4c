/*
 * Pushes the password configuration from the main server to every registered server. After
 * confirming it runs on the main server, it loads all servers. For each one other than the main
 * one whose agent is up, it sends the ./infra/passwords files and, on servers with a JRE, asks the
 * services component to change its password encryption. Down servers and failed updates are
 * reported and skipped, so one bad server does not stop the loop.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;

public class DriverEncryptDistribute extends ScriptDriver
{
    @Override
    public void doWork() throws PssInternalException
    {
        MainInformation.verifyMainServer();

        DbServers allServers = DbServers.loadAll(true, false);
        for (DbServer dbServer : allServers)
        {
            handleServer(dbServer);
        }

        CliLogger.infoToScreen("Servers update done");
    }

    private void handleServer(DbServer dbServer) throws PssInternalException
    {
        // The main server is recognised by comparing the configured address with the server name,
        // so it is skipped only when the two strings are equal.
        String i3fpServer = new SiteConfigParms().getI3FPServerAddress();
        if (i3fpServer.equals(dbServer.getName()))
        {
            // don't bother main server.. .
            return;
        }

        CliLogger.infoToScreen("Updating server " + dbServer.getName());

        Verifier verifier = new Verifier();
        // A down agent is a warning, not an error: the user is told to start the listener, and the
        // loop moves on.
        if (!verifier.isAgentUp("/server_id/" + dbServer.getId()))
        {
            CliLogger.getLogger().warning("1001901", "failed updating server encryption",
                    new Object[] { dbServer.getName() });
            CliLogger.warnToScreenAndContiue("Server " + dbServer.getName()
                    + " is down. Start the listener on the server and retry the operation");
            return;
        }

        // update all
        sendUpdateToServer(dbServer, false);
        
    }

    /**
     * With throwException true, any failure is wrapped in an InfraException naming the server.
     * With false, it is logged and printed, and the method returns normally.
     */
    public static void sendUpdateToServer(DbServer dbServer, boolean throwException) throws PssInternalException
    {
        try
        {
            ConfigFilesUpdater updater = new ConfigFilesUpdater("./infra/passwords");
            updater.setTarget(dbServer);
            updater.handleServer("passwords");
            
            updateServicesAuthenticationOnServer(dbServer);
        }
        catch (Exception e)
        {
            if (throwException)
            {
                throw new InfraException(e, "failed updating " + dbServer.getName());
            }
            
            CliLogger.getLogger().warning("1001901", "failed updating server encryption",
                    new Object[] { dbServer.getName() }, e);

            CliLogger.warnToScreenAndContiue("Failed updating server " + dbServer.getName()
                    + ", cause: " + e.getMessage());
        }        
    }

    private static void updateServicesAuthenticationOnServer(DbServer dbServer)
            throws PssInternalException
    {
        // Servers without a JRE get only the password files. The rest also get the
        // change-password-encryption request sent to in-services.
        if (dbServer.getJre() == false)
        {
            return;
        }
        
        Requestor requestor = new Requestor("in-services", dbServer.getFullName(), dbServer.getPort());
        requestor.addRequest("change-password-encryption");
        requestor.sendRequests();
    }
}
