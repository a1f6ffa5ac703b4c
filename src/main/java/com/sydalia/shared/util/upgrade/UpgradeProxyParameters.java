/*
 * Gathers the connection settings for the main host once, at construction: Tomcat host and port,
 * listener port, the admin user's name and stored password, and a Tomcat URL. The constructor runs
 * init, which fetches infra/setup.xml from the main host through FilesHandler and then reads the
 * registry and the database. The getters only return these cached values, so later changes to any
 * of those sources are not seen by an existing instance.
 */
package com.sydalia.shared.util.upgrade;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class UpgradeProxyParameters
{
	private String m_mainTomcatHost;
	private int m_mainTomcatPort;
	private int m_mainListenerPort;
	private String m_loginUser;
	private String m_loginEncryptedPassword;
	private String m_tomcatUrl;

	public UpgradeProxyParameters() throws PssInternalException
	{
		init();
	}

	private void init() throws PssInternalException
	{
		// If setup.xml is absent, the element has no tomcat-port child, so getChildText returns
		// null and Integer.parseInt throws NumberFormatException rather than PssInternalException.
		Element setup = getSetupFileFromServer();
		m_mainTomcatPort = Integer.parseInt(setup.getChildText("tomcat-port"));
		m_mainTomcatHost = MainRegistryDetails.getInstance().getMainHost();
		m_mainListenerPort = MainRegistryDetails.getInstance().getMainPort();

		// The admin user's key is a numeric string, turned into the DbUser id; the password kept
		// is the value as stored on that DbUser.
		String adminUserId = Users.loadUserByName("admin", true).getKey();
		DbUser dbUser = DbUser.loadById(Integer.valueOf(adminUserId), true);
		m_loginUser = dbUser.getName();
		m_loginEncryptedPassword = dbUser.getPassword();

		m_tomcatUrl = RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getUrl();
	}

	private Element getSetupFileFromServer() throws PssInternalException
	{
		String mainHost = MainRegistryDetails.getInstance().getMainHost();
		int mainPort = MainRegistryDetails.getInstance().getMainPort();
		FilesHandler handler = new FilesHandler(mainHost, mainPort);
		// This empty setup root is returned unchanged when the file does not exist on the main
		// host.
		Element setup = new Element("setup");
		if (handler.fileExists("infra/setup.xml"))
		{
			setup = (new XmlBuilder(handler.getFileInputStream("infra/setup.xml"))).getRoot();
		}

		return setup;
	}

	public String getTomcatHost()
	{
		return m_mainTomcatHost;
	}

	public int getTomcatPort()
	{
		return m_mainTomcatPort;
	}

	public int getListenerPort()
	{
		return m_mainListenerPort;
	}

	public String getLoginUser()
	{
		return m_loginUser;
	}

	public String getLoginEncryptedPassword()
	{
		return m_loginEncryptedPassword;
	}

	public String getTomcatUrl()
	{
		return m_tomcatUrl;
	}

}
