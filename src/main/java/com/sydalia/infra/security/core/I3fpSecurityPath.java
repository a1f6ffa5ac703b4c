package com.sydalia.infra.security.core;

/**
 *
 * the I3FP security path and full names
 *
 */
public class I3fpSecurityPath
{
	/**
	 * Appended unchanged, so paths differ by alias case; ServerCryptExtract and ServerSecurity
	 * lowercase it first.
	 */
	private String m_serverAlias;


	public I3fpSecurityPath(String p_serverAlias)
	{
		m_serverAlias = p_serverAlias;
	}


	/**
	 * get the full servers folders
	 * 
	 * @return - servers folder path
	 */
	public String getServersFolder()
	{
		// Relative to the working folder, e.g. alias "srv1" gives
		// "./products/i3fp/security/servers/srv1".
		return "./products/i3fp/security/servers/" + m_serverAlias;
	}


	/**
	 * get servers crypt folder full name
	 * 
	 * @return - servers crypt folder path
	 */
	public String getServersCryptFolder()
	{
		return getServersFolder() + "/crypt";
	}


	/**
	 * get the registry full name of password
	 * 
	 * @return - password full path
	 */
	public String getPasswordRegistryPath()
	{
		// e.g. "/registry/products/infrastructure/security/servers/srv1/password".
		return getServerRegistryPath() + "/password";
	}


	/**
	 * get the registry path of server
	 * @return - registry path
	 */
	public String getServerRegistryPath()
	{
		return "/registry/products/infrastructure/security/servers/" + m_serverAlias;
	}

}
