/*
 * Pushes a changed communication encryption to each selected remote server and then checks it. The
 * inherited scan calls handleServerWorker once for each server other than the local one and
 * reports the outcome. Here the worker checks the listener and, in secured mode, writes new crypt
 * parameters to the server's setup file: automatically over the connection, or through a file the
 * user copies by hand. It then pings the server, updates its crypt or restarts it, and finally
 * runs the shared crypt validation. An exception aborts only the current server.
 */
package com.sydalia.infra.cli.drivers.encrypt;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.I3fpSecurityPath;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.security.core.ServerKeysExtricator;
import com.sydalia.infra.security.core.ServerSecurity;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class DriverCommunicationEncryptionDistribute extends DriverCommunicationEncryptionScanServers
{
    @Override
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        // manual and secured are booleans that default to false; user-name and password are read
        // only on the secured paths.
        getArguments().addValidArgument("manual");
        getArguments().addValidArgument("secured");
        getArguments().addValidArgument("user-name");
        getArguments().addValidArgument("password");
    }

    @Override
    protected void handleServerWorker(DbServer dbServer) throws PssInternalException
    {
        boolean secured = getArguments().getArgumentAsBooleanWithDefault("secured", false);
        boolean manual = getArguments().getArgumentAsBooleanWithDefault("manual", false);

        new Verifier().verifyListener(dbServer.getFullName(), dbServer.getPort(), true, false);

        // update configuration files
        if (secured)
        {
            // The manual branch never returns normally. handleManualDistribution always throws its
            // instructions, so for secured manual runs the send and validate steps below are not
            // reached, and the scan shows the instructions as this server's failure message.
            if (manual)
            {
                handleManualDistribution(dbServer);
            }
            else
            {
                handleAutomaticDistribution(dbServer);
            }
        }

        // send to server
        sendToServer(dbServer, secured);

        validateServer(dbServer);
    }

    private void sendToServer(DbServer dbServer, boolean secured) throws PssInternalException
    {
    	NewServer newServer = new NewServer(dbServer.getName(),
                dbServer.getFullName(), dbServer.getPort(),
                false, null);
        // Pinging comes before any change. A connect failure and a failed ping are raised as
        // different exception types with separate error numbers, and both carry the server name.
        PingResult result = newServer.checkPingToServer();
        if (result.isConnectFailure())
        {
            CommunicationException e = new CommunicationException("connect failure", null);
            e.setErrorNumber(18003);
            e.setParameter("server", dbServer.getName());
            throw e;
        }
   	    if (!result.isPingOk())
        {
            UiMessage uiMessage = new UiMessage(18004);
            uiMessage.setParameter("server", dbServer.getName());
            throw new PssInternalException(uiMessage);
        }
        if (secured)
        {
            // In secured mode the server is restarted, and then this server's folder under the
            // security path's servers folder is deleted recursively.
            newServer.restartServer();
            I3fpSecurityPath serverFiles = new I3fpSecurityPath(dbServer.getName());
            new LocalFilesUtility().deleteFileRecursive(serverFiles.getServersFolder(), false);
        }
        else
        {
            newServer.updateServerCrypt();
        }
    }

	private void handleAutomaticDistribution(DbServer dbServer) throws PssInternalException
	{
		// Both credentials are required here, and the crypt parameters are produced with a null
		// password, unlike on the manual path.
		String user = getArguments().getArgument("user-name", true);
		String password = getArguments().getArgument("password", true);

		ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(dbServer.getName(), null);
		Element crypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();

		ServerSecurity serverSecurity = new ServerSecurity(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
		// The setup file is updated on the server itself. The RSA key files are then extracted
		// there using the supplied credentials, the server's installation folder and its OS
		// flavor.
		serverSecurity.updateServerSetupFile(crypt, false);
        
		ServerKeysExtricator serverRsaKeysExtricator = new ServerKeysExtricator(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
		serverRsaKeysExtricator.extricateRsaFilesOnServer(user, password, dbServer.getInstallationFolder(), true, dbServer.getOsFlavor());
	}

	private void handleManualDistribution(DbServer dbServer) throws PssInternalException
	{
        String password = getArguments().getArgument("password", true);
        // This password encrypts the configuration files and may be at most 8 characters, so a
        // 9-character password is rejected before anything is written.
        if (password.length() > 8)
        {
        	throw new InfraException(null, "max password length is 8 characters");
        }
		ServerCryptFileEncryption serverCryptFileEncryption = new ServerCryptFileEncryption(dbServer.getName(), password);
        Element crypt = serverCryptFileEncryption.produceCryptParametersToSetupFile();

        ServerSecurity serverSecurity = new ServerSecurity(dbServer.getId(), dbServer.getName(), dbServer.getFullName(), dbServer.getPort(), false);
        // Unlike the automatic path, the setup file is written to a local folder, and the user
        // copies it to the server.
        serverSecurity.updateServerSetupFileLocalFolder(crypt, false);

        OsFlavor os = dbServer.getOsFlavor();
        // Relative path of the binary the user runs on the remote server, built with that server's
        // separator and binary extension. For a flavor with separator / and no extension it reads
        // ./infra/bin/psin_infra.
        String processName = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_infra" + os.getBinaryExtension();
		String message = "You must perform the following steps to complete the communication encryption update of the " + dbServer.getName() + " server\n"
        + "1) Copy the " + serverSecurity.getServerLocalSetupFilePath() + "\n file from the Precise FocalPoint server to the ./infra/ folder located on the " + dbServer.getName()+ " server.\n"
        + "2) Log on to the " + dbServer.getName() + " server.\n"
        + "3) Run the following command from the installation root folder on the " + dbServer.getName() + " server:\n"
        + processName +" -manual-extricate-crypt <password> \n"
        + "Note: <password> should be replaced with the password supplied earlier to encrypt the configuration files.";
		// Always thrown: the exception message is how the copy-and-run steps reach the user.
		throw new InfraException(null, message);
	}
}
