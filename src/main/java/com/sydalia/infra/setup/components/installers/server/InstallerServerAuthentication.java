/*
 * Updates the Windows service logon of a server machine during an edit. It reads the
 * authentication block from the machine's infra/setup.xml and compares it with the setup
 * parameters. If they differ, it sends a "change-authentication" request with the new settings to
 * the machine's in-services handler. The constructor resolves the ServerParameters, from a
 * synthesized name parameter in uninstall mode or from the process's server list otherwise.
 * Install and uninstall do nothing, and each time estimate is 0.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

/**
 * 
 * Description: Class for configuring service authentication method.
 * 
 */
public class InstallerServerAuthentication extends InstallerComponent
{
	/**
	 * Both fields are set once in the constructor and read by doEdit through isRequiredUpdate and
	 * sendRequestToReinstallServices.
	 */
	private ServerParameters m_parameters;
	private DbServer m_dbServer;

	public InstallerServerAuthentication(SetupProcess setupProcess, ComponentInstallation compInst) throws PssInternalException
	{
		super(setupProcess, compInst);

		m_dbServer = compInst.getServer();

		// Uninstall mode has no server entry in the process, so a "<name>-server-machine-name"
		// parameter is written first for the ServerParameters constructor to read.
		if (setupProcess.getMode() instanceof SetupModeUninstall)
		{
			//on uninstall, build the server parameters from the installed server's name
			setupProcess.getParameters().setParameter(m_dbServer.getName() + "-server-machine-name", m_dbServer.getName());
			m_parameters = new ServerParameters(setupProcess, m_dbServer.getName() + "-server-machine-name", false);
		}
		else
		{
			// Other modes take the parameters of the server with the same name from the process's
			// server list.
			m_parameters = setupProcess.getServers().getServerByName(m_dbServer.getName(), true).getParameters();
		}
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_HIGH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		//nothing to do
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		//nothing to do
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// The reinstall request is sent only when the remote settings differ from the parameters.
		if (isRequiredUpdate() == true)
		{
			sendRequestToReinstallServices();
		}
	}

	private void sendRequestToReinstallServices() throws PssInternalException
	{
		// Wraps the service configuration XML, built from mode, user, still-encrypted password and
		// domain, under a "root" element as the request content.
		Element requestParams = new ServiceConfiguration(
				m_parameters.getServiceAuthenticationMode().toString(),
				m_parameters.getServiceAuthenticationUser(),
				m_parameters.getServiceAuthenticationEncryptedPassword(),
				m_parameters.getServiceAuthenticationDomain()).toXml();

		Element requestContent = new Element("root");
		requestContent.addContent(requestParams);

		// Targets the in-services handler at the server's full name and port.
		Requestor requestor = new Requestor("in-services", m_dbServer.getFullName(), m_dbServer.getPort());
		requestor.addRequest("change-authentication", requestContent);
		requestor.sendRequests();
	}

	/**
	 * checks whether the service authentication on the server machine differs from the setup parameters
	 * @return true if the services need to be updated
	 * @throws PssInternalException
	 */
	private boolean isRequiredUpdate() throws PssInternalException
	{
		// Unix servers and runs with no authentication mode in the parameters never trigger an
		// update.
		if (m_dbServer.getOsType().equals(new OsFlavorUnix()))
		{
			//no authentication update on unix
			return false;
		}

		if (m_parameters.getServiceAuthenticationMode() == null)
		{
			return false;
		}

		Element setup = getSetupFileFromServer();

		// A missing authentication element or a missing mode means no update.
		Element authentication = setup.getChild("authentication");
		if (authentication != null)
		{
			String mode = authentication.getChildText("mode");
			String user = authentication.getChildText("user");
			String password = authentication.getChildText("password");
			String domain = authentication.getChildText("domain");
			if (mode != null)
			{
				// A differing mode alone is enough to require an update.
				if (m_parameters.getServiceAuthenticationMode().toString().equals(mode) == false)
				{
					return true;
				}

				// User credentials are compared only in USER mode and only when the file holds
				// user, password and domain; if any of the three is missing, no update follows.
				// Both passwords are decrypted before comparison.
				if (m_parameters.getServiceAuthenticationMode().equals(ServiceAuthenticationMode.USER) &&
						user != null &&
						password != null &&
						domain != null)
				{
					password = new I3Encrypt().decrypt(password);
					String passwordParameter = m_parameters.getServiceAuthenticationEncryptedPassword();
					passwordParameter = new I3Encrypt().decrypt(passwordParameter);

					if (m_parameters.getServiceAuthenticationUser().equals(user) == false ||
							passwordParameter.equals(password) == false ||
							m_parameters.getServiceAuthenticationDomain().equals(domain) == false)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads infra/setup.xml from the server machine at its full name and port and returns the
	 * parsed root element.
	 */
	private Element getSetupFileFromServer() throws PssInternalException
	{
		FilesHandler fh = new FilesHandler(m_dbServer.getFullName(), m_dbServer.getPort());
		return new XmlBuilder(fh.getFileInputStream("infra/setup.xml")).getRoot();
	}
}
