/*
 * Runs install-time checks and updates against one server given by host and port. The new-server
 * flag goes to each requestor, distributer, updater or agent it creates. The ping sends "PING"
 * over the in-ping-pong service and expects a reply starting with "PONG". checkPingToServer turns
 * any exception into a connect or communication failure result. updateServerCrypt hands crypt
 * distribution to ServerCryptDistributer, verifyServerCrypt compares the local crypt folder with
 * the server, and restartServer asks the server's agent to restart.
 */
package com.sydalia.infra.communication.core.streams.crypt.install;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.security.core.ServerCryptDistributer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;

public class NewServer {

	static Logger logger =
			LogService
					.loadLogger(
							"com.sydalia.shared.communication.streams.crypt.install",
							null, "IN", "INBA", null,
							null, false, null);
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_newServerMode;
	private String m_encryptionFolder;

	public NewServer(String serverAlias, String serverFullName, int port, boolean newServer, String encryptionFolder) {
		
		m_serverFullName = serverFullName;
		m_serverPort = port;
		m_newServerMode = newServer;
		m_encryptionFolder = encryptionFolder;
	}
	private void updateRequestor(ClientRequestor cr) {
		// Install key mode is only switched on, never off, so outside new-server mode the
		// requestor keeps its default.
		if (m_newServerMode) cr.setInstallKeyMode(true);
	}
	
	/**
	 * A successful connection means something is listening, so the port is reported busy. Only a
	 * ConnectException reports it free, and other failures, such as an unknown host, propagate.
	 */
	public boolean isPortFree(String host, int port) throws Exception {
		try {
			Socket sctmp = new Socket(host, port);
			try {sctmp.close();} catch (Exception e) {}
			return false;
		}
		catch (ConnectException ex) {
			return true;
		}
		
	}

	public PingResult verifyPingToServer() throws PssInternalException {
		
		PingResult pingResult = new PingResult();
		ClientData cd;
		try {
			cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new CommunicationException("encoding error",e);
		}
		ClientRequestor cr = new ClientRequestor("in-ping-pong",
				m_serverFullName, m_serverPort);
		cr.setTimeout(30*1000);
		updateRequestor(cr);
		cd = cr.sendAndReceive(cd);
		InputStream ret = cd.getReturnedInputStream();
		String result;
		try {
			result = (new EnhancedInputStream(ret)).loadToString();
		} catch (PssInternalException e) {
			throw new CommunicationException("error getting result from server",e);
		}
		if (result.startsWith("PONG")) {
			// Everything after the four-character prefix is passed on, so "PONGxyz" gives "xyz".
			pingResult.setSuccess(result.substring(4));
		} else {
			logger.fine("result from ping is ("+result+")");
			pingResult.setCommunicationFailure();
		}
		return pingResult;

	}

	public PingResult checkPingToServer() {
		PingResult pingResult = new PingResult();
		
		try {
			pingResult = verifyPingToServer();
		} catch (Exception e) {
			// A connection-level error is kept apart from other failures, so callers can tell an
			// unreachable server from a bad exchange.
			if (CommunicationConnectException.isConnectError(e)) {
				logger.fine("error in ping check is",e);
				pingResult.setConnectFailure();
			}
			else {
				logger.fine("error in ping check is",e);
				pingResult.setCommunicationFailure();
			}
			
		}
		return pingResult;
	}
	
	public void updateServerCrypt() throws PssInternalException {
		ServerCryptDistributer serverCryptDistributer = new ServerCryptDistributer(
				this.m_serverFullName, this.m_serverPort, m_newServerMode,m_encryptionFolder);		
		serverCryptDistributer.distribute();
	}

	public void verifyServerCrypt() throws PssInternalException {
		try {
		String cryptFolder = "./infra/listener/etc/crypt";
		ConfigFilesUpdater updater = new ConfigFilesUpdater(cryptFolder,
				true, true);
		updater.setInstallMode(m_newServerMode);
		updater.setIgnoreErrors(false);
		updater.setTarget(m_serverFullName, m_serverPort);
		updater.handleServer("communication");
		}
		catch (PssInternalException e) {
			// Error 18011 from the updater is rethrown as communication error 18012 carrying the
			// server name. Any other error passes through unchanged.
			if (e.getErrorNumber()==18011) {
				CommunicationException communicationException = new CommunicationException("files do not match",e);
				communicationException.setErrorNumber(18012);
				communicationException.setParameter("server", m_serverFullName);
				throw communicationException;
			}
			throw e;
		}
	}
	public void restartServer() throws CommunicationException {
		BasicAgent server = new BasicAgent(m_serverFullName,m_serverPort);
		server.setNewServerMode(m_newServerMode);
		server.restart();
	}
	
}
