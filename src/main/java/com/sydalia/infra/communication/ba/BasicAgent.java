/*
 * Sends a restart message to a listener at a fixed host and port, then polls that listener until
 * it answers again or a one-minute deadline passes. `restart` runs the two steps in order:
 * `sendRestartCommand`, then `tryToConnectToServer`. `sendRestartCommand` logs and swallows every
 * failure, so only the polling step decides whether `restart` throws. The flag set by
 * `setNewServerMode` is read each time a requestor is built, so it must be set before `restart` to
 * take effect. `isRunning` makes one listener check without waiting.
 */
package com.sydalia.infra.communication.ba;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BasicAgent {
	
	/**
	 * One logger is shared by all agents, since it is a static field.
	 */
	static Logger logger = LogService
			.loadLogger("com.sydalia.shared.communication.server",null,
					"IN", "INBA", null, null, false, null);
	
	private String m_serverFullName;
	private int m_serverPort;
	/**
	 * The constructors set this to false; only `setNewServerMode` turns install-key mode on for
	 * later requests.
	 */
	private boolean m_newServerMode;
	
	public BasicAgent(String serverFullName, int serverPort){
		m_serverFullName = serverFullName;
		m_serverPort = serverPort;
		m_newServerMode = false;
		
	}
	
	public BasicAgent(DbServer dbServer) throws PssInternalException {
		this(dbServer.getFullName(), dbServer.getPort());
	}
	
	private void updateRequestor(ClientRequestor cr) {
		if (m_newServerMode) {
			cr.setInstallKeyMode(true);
		}
	}
	
	public void setNewServerMode(boolean newServer) {
		m_newServerMode = newServer;
	}
	
	public void restart() throws CommunicationException {
		restart(null);
	}
	
	public void restart(String alternativeEncryptionFolder) throws CommunicationException {
		SetupLogger.trace("restarting infra on server " + m_serverFullName);
		
		sendRestartCommand(alternativeEncryptionFolder);
		
		tryToConnectToServer();
	}
	
	/**
	 * Subclasses can override this to send a different message code through the same restart and
	 * polling steps.
	 */
	protected String getRestartMsgCode(){
		return "in-restart-ba";	
	}

	/**
	 * Sends a "PING" payload with a 30-second timeout, passing the encryption folder through even
	 * when it is null; any exception, including a dropped reply, is only logged at fine level,
	 * because the log text treats such failures as expected during a restart.
	 */
	public void sendRestartCommand(String alternativeEncryptionFolder) {
		try {
			ClientData cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
			
			ClientRequestor cr = new ClientRequestor(
					getRestartMsgCode(),
					m_serverFullName,
					m_serverPort);
			
			cr.setTimeout(30000);
			cr.setEncryptionFolder(alternativeEncryptionFolder);
			
			updateRequestor(cr);
				
			cd = cr.sendAndReceive(cd);
			
			InputStream ret = cd.getReturnedInputStream();
			
			// The reply is read fully into a string and discarded.
			new EnhancedInputStream(ret).loadToString();
		} catch(Exception e) {
			logger.fine("error in restart - this is expected", e);
		}
	}

	/**
	 * Each pass sleeps 5000 ms before checking, so the first check comes about 5 s after the
	 * command; with a 60000 ms deadline this gives at most about twelve checks before the
	 * CommunicationException.
	 */
	private void tryToConnectToServer() throws CommunicationException {
		long untilTime = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < untilTime) {
			EnhancedTime.sleep(5000);
			
			try {
				new CommunicationVerifier().verifyListener(m_serverFullName, m_serverPort);
				
				return;
			} catch (Exception e) {
				logger.fine("error in wait to restart ba - this is expected", e);
			}
		}
		
		throw new CommunicationException("listener on server (" 
				+ m_serverFullName
				+ ") did not restart, check server logs");
	}
	
	/**
	 * Only `PssInternalException` counts as not running; any other exception from the verifier
	 * propagates to the caller.
	 */
	public boolean isRunning() {
		try {
			new CommunicationVerifier().verifyListener(m_serverFullName, m_serverPort);
		} catch (PssInternalException e) {
			return false;
		}
		
		return true;
	}
}
