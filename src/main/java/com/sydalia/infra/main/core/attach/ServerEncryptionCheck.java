package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

/**
 * Checks whether the given server uses the default encryption or the encryption folder supplied by the user.
 */
public class ServerEncryptionCheck extends GuiInteractiveWrapperStandardLog
    {
    private String m_serverFullName;
    private int m_serverPort;
    private String m_alternativeEncryptionFolder;
    private String m_usedEncryptionFolder;
    private boolean m_showCopyMessage;

    public ServerEncryptionCheck(GuiApi gui, String serverFullName, int serverPort, String alternativeEncryptionFolder, boolean showCopyMessage)
	{
	super(gui, MainLogger.getLogger());

	setIncludeIgnore(false);
	m_serverFullName = serverFullName;
	m_serverPort = serverPort;
	m_alternativeEncryptionFolder = alternativeEncryptionFolder;
	m_showCopyMessage = showCopyMessage;
	}

    public void verifyServerUp() throws PssInternalException
	{
	// verify the server is up, not caring about the folder
	Verifier verifier = new Verifier();
	verifier.verifyListener(m_serverFullName, m_serverPort, true, false);
	}

    /**
     * Returns what detectFolder last set: null when default encryption works, or the alternative
     * folder when only that one works.
     */
    public String getUsedEncryption() throws PssInternalException
	{
	invoke();
	return m_usedEncryptionFolder;
	}

    @Override
    protected void doUnsafeProcess() throws PssInternalException
	{
	try
	    {
	    detectFolder();
	    }
	catch (PssInternalException e)
	    {
	    // if we should not show the copy message, just throw the returned exception
	    if (!m_showCopyMessage)
		throw e;

	    // we have a copy message, create a proper exception for this
	    DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
	    // The original exception is kept as the cause. The main server name and root are added so
	    // the message can say where to copy the folder from.
	    InfraException primary = new InfraException(e, "need to copy encryption folder");
	    primary.setErrorNumber(11725);
	    primary.setParameter("server", m_serverFullName);
	    primary.setParameter("folder", m_alternativeEncryptionFolder);
	    primary.setParameter("main-root", mainServer.getInstallationFolder());
	    primary.setParameter("main-server", mainServer.getName());

	    throw primary;
	    }
	}

    private void detectFolder() throws PssInternalException
	{
	// The stream cache is cleared so the probe does not reuse streams built with an earlier
	// folder. The result is reset so an earlier detection cannot leak into this one.
	CryptStreamFactory.clearCache();
	m_usedEncryptionFolder = null;

	// start by checking if the basic encryption will work
	Verifier verifier = new Verifier();
	try
	    {
	    // Login with default encryption succeeded, so the result stays null.
	    verifier.verifyListener(m_serverFullName, m_serverPort, true, true);
	    return;
	    }
	catch (Exception e)
	    {
	    // if there was an exception getting in, we should check if the exception was due to encryption issues
	    // if not, we need to stop here
	    if (CommunicationConnectException.isConnectError(e))
		throw new InfraException(e, "listener on server " + m_serverFullName + " port " + m_serverPort + " is down");
	    }

	// if we reached this place, an exception was found. we have a connection so we know the server is up, but we were unable to login
	// this probably means that we need to use the alternative encryption
	m_usedEncryptionFolder = m_alternativeEncryptionFolder;
	verifier.setEncrytionFolder(m_usedEncryptionFolder);
	// If the alternative folder also fails, the exception reaches doUnsafeProcess.
	verifier.verifyListener(m_serverFullName, m_serverPort, true, true);
	}

    @Override
    protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
	{
	// nothing to do
	}
    }
