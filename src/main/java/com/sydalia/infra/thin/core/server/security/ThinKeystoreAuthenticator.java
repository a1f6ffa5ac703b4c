package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.thin.core.ThinKeysCommand;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceThinAuthenticator;

import javax.net.ssl.SSLSocket;

/**
 * The default authenticator of the SSL listener: the key stores ThinKeysCommand creates under
 * ./infra/thin. The listener store holds the listener's key; the clients store holds the
 * certificate of every client package, so only those clients pass the handshake.
 */
public class ThinKeystoreAuthenticator implements InterfaceThinAuthenticator {
	@Override
	public String getServerKeystoreType() throws PssInternalException {
		return ThinKeysCommand.SERVER_STORE_TYPE;
	}

	@Override
	public String getServerKeystorePath() throws PssInternalException {
		return ThinKeysCommand.SERVER_STORE_LISTENER;
	}

	@Override
	public String getServerKeystoreClearPassword() throws PssInternalException {
		return ThinKeysCommand.SERVER_PASSWORD;
	}

	@Override
	public String getClientsKeystorePath() throws PssInternalException {
		return ThinKeysCommand.SERVER_STORE_CLIENTS;
	}

	@Override
	public String getClientsKeystoreClearPassword() throws PssInternalException {
		return ThinKeysCommand.SERVER_PASSWORD;
	}

	/**
	 * Outside trial mode the client must have shown a certificate of the clients store. Reading
	 * the peer certificates runs the handshake if it has not run yet, and fails when the client
	 * showed none. Trial clients carry no certificate; their packages are checked by user and
	 * token instead (ThinAuthenticator).
	 */
	@Override
	public void authenticate(String ip, SSLSocket client) throws PssInternalException {
		if (ThinRegistrySettings.isTrial()) {
			return;
		}

		try {
			client.getSession().getPeerCertificates();
		}
		catch (Exception e) {
			throw new InfraException(e, "client " + ip + " is not authenticated");
		}
	}
}
