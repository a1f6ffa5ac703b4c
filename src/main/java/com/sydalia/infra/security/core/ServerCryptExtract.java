package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Asks a server to extract its encrypted private key from its setup file, over communication or
 * through AD on Windows or Unix.
 */
public class ServerCryptExtract
{
	private Integer m_serverId;
	private String m_serverAlias;
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_isInstallMode;


	public ServerCryptExtract(Integer p_serverId, String p_serverAlias, String p_serverFullName, int p_serverPort,
			boolean p_isInstallMode)
	{
		m_serverId = p_serverId;
		// Lowercased so the registry and folder paths match those built by ServerSecurity.
		m_serverAlias = EnhancedString.lower(p_serverAlias);
		m_serverFullName = EnhancedString.lower(p_serverFullName);
		m_serverPort = p_serverPort;
		m_isInstallMode = p_isInstallMode;
	}


	/**
	 * this function call extricate encrypted private key on server from the setup file,
	 * this method work for all server
	 * 
	 * @param p_telnetUser
	 *            - telnet user, used only for via AD server
	 * @param p_telnetClearPassword
	 *            - telnet clear password, used only for via AD server
	 * @param p_workingFolder
	 *            - working folder name on the server, used only for via AD server
	 * @param p_isSecured
	 *            - is server secured by AD
	 * @param p_serverOsFlavor
	 *            - the os flavor of the server, used only for via AD server
	 * @throws PssInternalException
	 */
	public void extricateCryptFromSetup(String p_telnetUser, String p_telnetClearPassword, String p_workingFolder, boolean p_isSecured,
			OsFlavor p_serverOsFlavor) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Extricate key files on server");
		Element l_request = new Element("root");
		l_request.addContent(new Element("operation").setText("decrypt-private-rsa-with-key"));
		// The key is settled before the request is built, because getting it may itself update the
		// server's setup file.
		String l_key = this.getSecurityPasswordDecrypted();
		l_request.addContent(new Element("key").setText(l_key));
		ServerSecurity l_serverSecurity = new ServerSecurity(m_serverId, m_serverAlias, m_serverFullName, m_serverPort,
				m_isInstallMode);
		// Unsecured servers get the XML request over communication. Windows gets the key on the
		// command line. Other systems get the request as stdin of the command.
		if (!p_isSecured)
		{
			l_serverSecurity.sendRequestViaCommunication(l_request);
		}
		else if (p_serverOsFlavor instanceof OsFlavorWindows)
		{
			// On Windows the key is a command argument and the XML request is not sent.
			String l_command = "infra\\bin\\psin_infra -manual-extricate-crypt " + l_key;
			l_serverSecurity.sendRequestViaAdWindows(p_telnetUser, p_telnetClearPassword, p_workingFolder, l_command);
		}
		else
		{
			String l_command = "./infra/bin/psin_infra -cryptupdate";
			l_serverSecurity.sendRequestViaAdUnix(p_telnetUser, p_telnetClearPassword, p_workingFolder, l_command, l_request);
		}
	}


	/**
	 * get i3fp security key, in decrypted format
	 * the decrypted key will try get from registry
	 * 
	 * @return - i3fp key
	 * @throws PssInternalException
	 */
	private String getSecurityPasswordDecrypted() throws PssInternalException
	{
		try
		{
			// If the registry read fails, the crypt files are encrypted with a stored or new key,
			// the server setup file is updated, and the registry is read again. A second failure
			// propagates.
			return this.getSecurityPasswordDecryptedFromRegistry();
		}
		catch (PssInternalException e)
		{
			// A null password makes ServerCryptFileEncryption reuse the registry key or generate
			// one, and store it.
			Element l_crypt = new ServerCryptFileEncryption(m_serverAlias, null).produceCryptParametersToSetupFile();
			ServerSecurity l_serverSecurity = new ServerSecurity(m_serverId, m_serverAlias, m_serverFullName, m_serverPort,
					m_isInstallMode);
			l_serverSecurity.updateServerSetupFile(l_crypt, m_isInstallMode);
			return this.getSecurityPasswordDecryptedFromRegistry();
		}
	}


	/**
	 * get security password in decrypted mode from registry
	 * 
	 * @return - password in decrypted mode
	 * @throws PssInternalException
	 */
	private String getSecurityPasswordDecryptedFromRegistry() throws PssInternalException
	{
		// The registry holds the key encrypted with I3Encrypt.
		String l_encryptedKey = QuickRegistry.getValue(new I3fpSecurityPath(m_serverAlias).getPasswordRegistryPath());
		return new I3Encrypt().decrypt(l_encryptedKey);
	}
}
