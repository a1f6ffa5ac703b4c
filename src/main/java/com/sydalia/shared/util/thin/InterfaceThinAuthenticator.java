package com.sydalia.shared.util.thin;

import com.sydalia.shared.exception.PssInternalException;

import javax.net.ssl.SSLSocket;

/**
 * Supplies the thin server's SSL key stores and accepts or refuses each incoming client.
 */
public interface InterfaceThinAuthenticator
{
	public String getServerKeystoreType() throws PssInternalException;

	public String getServerKeystorePath() throws PssInternalException;

	public String getServerKeystoreClearPassword() throws PssInternalException;

	public String getClientsKeystorePath() throws PssInternalException;

	public String getClientsKeystoreClearPassword() throws PssInternalException;

	/**
	 * Throws when the client at the given address may not connect.
	 */
	public void authenticate(String ip, SSLSocket client) throws PssInternalException;
}
