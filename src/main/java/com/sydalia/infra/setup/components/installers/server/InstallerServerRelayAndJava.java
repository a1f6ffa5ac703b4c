package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.communication.DirectRoutingIndication;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * 
 * Description: Class for configuring communication options.
 * 
 */
public class InstallerServerRelayAndJava extends InstallerComponent
{
	private static final int TIME = 20;

	/**
	 * Set only by the time-estimation methods and acted on by doInstall and doEdit. An estimate
	 * must therefore be computed before the matching do method runs, or nothing is done.
	 */
	private boolean m_installRelay;
	private boolean m_uninstallRelay;
	private boolean m_installJava;
	private boolean m_uninstallJava;

	private ServerParameters m_parameters;
	private SetupProcess m_process;
	private DbServer m_dbServer;

	public InstallerServerRelayAndJava(SetupProcess setupProcess, ComponentInstallation compInst) throws PssInternalException
	{
		super(setupProcess, compInst);

		m_dbServer = compInst.getServer();

		String serverName = m_dbServer.getName();
		if (setupProcess.getMode() instanceof SetupModeUninstall)
		{
			// on uninstall, build the server parameters from the installed server's name
			setupProcess.getParameters().setParameter(serverName + "-server-machine-name", serverName);
			m_parameters = new ServerParameters(setupProcess, serverName + "-server-machine-name", false);
		}
		else
		{
			m_parameters = setupProcess.getServers().getServerByName(serverName, true).getParameters();
		}

		m_process = setupProcess;
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_HIGH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Reset so that a repeated estimate does not keep flags from an earlier one.
		m_installRelay = false;
		m_uninstallRelay = false;
		m_installJava = false;
		m_uninstallJava = false;

		// check difference between component installation and its installation
		Boolean useRelay = m_parameters.getUseRelay(false);
		if (useRelay != null)
		{
			if (useRelay)
			{
				// check if the server had a relay
				if (relayInstalled() == false)
				{
					// need to install relay
					m_installRelay = true;
				}
			}
			else
			{
				// check if the server had a relay - need '!useRelay' to have a difference
				if (relayInstalled())
				{
					// need to uninstall relay
					m_uninstallRelay = true;
				}
			}
		}

		Boolean useJava = m_parameters.getUseJre(false);
		if (useJava != null)
		{
			if (useJava)
			{
				// check if the server had Java
				if (javaInstalled() == false)
				{
					// need to install java
					m_installJava = true;
				}
			}
			else
			{
				// check if the server had jre
				if (javaInstalled())
				{
					// need to uninstall java
					m_uninstallJava = true;
				}
			}
		}

		// Removing the relay without an explicit java removal switches the server to java when the
		// standard agent is supported.
		if (m_uninstallRelay == true && m_uninstallJava == false)
		{
			//relay is removed - install java instead if supported
			m_installJava = JreFiles.isStandardJreAgentSupported(m_dbServer);
		}

		//ensure no java and relay install/uninstall are processed in the same run
		if (m_installRelay)
		{
			// A relay install wins over both java actions, and a java install wins over relay
			// removal. For example, with a relay installed, useRelay false, useJava unset and java
			// supported, uninstallRelay and installJava both become true. uninstallRelay is then
			// cleared, so only installJava runs, and updateDbToJava clears the relay flag.
			m_installJava = false;
			m_uninstallJava = false;
		}
		else if (m_installJava)
		{
			m_uninstallRelay = false;
		}

		int time = 0;
		if (m_installRelay || m_uninstallRelay)
		{
			time += TIME;
		}
		if (m_installJava || m_uninstallJava)
		{
			time += TIME;
		}

		return time;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		// check if useRelay
		Boolean useRelay = m_parameters.getUseRelay(false);
		// Relay takes precedence; java is not checked when relay is requested.
		if (useRelay != null && useRelay)
		{
			m_installRelay = true;
			return TIME;
		}

		// check if useJava
		Boolean useJava = m_parameters.getUseJre(false);
		if (useJava != null && useJava)
		{
			m_installJava = true;
			return TIME;
		}

		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		// nothing to do
		return 0;
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// will be handled by the installation script
		handleInstallationScript();
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// nothing to do
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		handleInstallationScript();
	}

	private void handleInstallationScript() throws PssInternalException
	{
		// handle the installation script (for the actual work)
		if (m_installRelay)
		{
			installRelay();
			// Each completed action reports TIME, matching the estimate.
			getSetupProcess().progressReportCompleted(TIME, "relay install");
		}
		else if (m_uninstallRelay)
		{
			uninstallRelay();
			getSetupProcess().progressReportCompleted(TIME, "relay uninstall");
		}

		if (m_installJava)
		{
			installJava();
			getSetupProcess().progressReportCompleted(TIME, "java install");
		}
		else if (m_uninstallJava)
		{
			uninstallJava();
			getSetupProcess().progressReportCompleted(TIME, "java uninstall");
		}
	}

	private boolean relayInstalled() throws PssInternalException
	{
		return m_dbServer.getRelay();
	}

	private boolean javaInstalled() throws PssInternalException
	{
		return m_dbServer.getJre();
	}

	private void installRelay() throws PssInternalException
	{
		SetupLogger.trace("installing relay on " + m_parameters.getName());

		launchSync(m_process.getProxy().getId());// sync the proxy before updating the server

		// update archiever
		sendUpdateRelayRequest(true);

		// The DB entry is updated only after the proxy request has been sent.
		updateToRelay(true);
	}

	private void uninstallRelay() throws PssInternalException
	{
		SetupLogger.trace("uninstalling relay on " + m_parameters.getName());

		launchSync(m_process.getProxy().getId());// sync the proxy before updating the server

		// update archiever
		sendUpdateRelayRequest(false);

		// The i3fp file is rewritten after the proxy stops relaying and before the DB relay flag
		// is cleared.
		updateI3fpXml();

		updateToRelay(false);
	}

	private void installJava() throws PssInternalException
	{
		SetupLogger.trace("installing java listener on " + m_parameters.getName());

		// The progress message is shown before the checks, even if the install is then skipped.
		UiMessage uim = new UiMessage(17554);
		uim.setParameter("server", m_parameters.getName());
		GuiApiProgress.updateProgressMessage(getSetupProcess().getGuiApi(), uim);

		// A skipped install leaves the DB entry unchanged, so the server keeps its current flags.
		if (m_dbServer.getMonitored() == false)
		{
			//skip on unmonitored server
			SetupLogger.trace("server is umonitored (" + m_parameters.getName() + "), will not install listener");
			return;
		}

		if (JreFiles.isStandardJreAgentSupported(m_dbServer) == false)
		{
			// standard java agent not supported - skip
			SetupLogger.trace("java is not supported for server (" + m_parameters.getName() + "), installing C listener");
			return;
		}

		launchSync(m_process.getProxy().getId());// sync the proxy before updating the server

		// The i3fp file on the server is updated before the proxy is asked to switch to java.
		updateI3fpXml();

		// update archiever
		sendUpdateJavaRequest(true);

		// update db server entry
		updateDbToJava(true);
	}

	private void updateI3fpXml() throws PssInternalException
	{
		new I3FocalPointFile(m_parameters, getSetupProcess().getProxy()).updateFileOnServer();
	}

	private void uninstallJava() throws PssInternalException
	{
		SetupLogger.trace("uninstalling java listener on " + m_parameters.getName());

		launchSync(m_process.getProxy().getId());// sync the proxy before updating the server

		// update archiever
		sendUpdateJavaRequest(false);

		// update db server entry
		updateDbToJava(false);
	}

	private void sendUpdateJavaRequest(boolean installJava) throws PssInternalException
	{
		Element content = new Element("dummy");
		content.addContent(new Element("server-id").setText(Integer.toString(m_dbServer.getId())));
		content.addContent(new Element("install-java").setText(Boolean.toString(installJava)));

		Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_process.getProxy().getId());
		requestor.addRequest("i3fp-install-java", content);
		requestor.sendRequests();

		// The direct-routing indication is removed only on java install; java removal leaves it as
		// it is.
		if (installJava)
		{
			updateDisableDirectIndication(m_dbServer.getFullName(), m_dbServer.getPort(), false);
		}
	}

	private void sendUpdateRelayRequest(boolean installRelay) throws PssInternalException
	{
		Element content = new Element("dummy");
		content.addContent(new Element("server-id").setText(Integer.toString(m_dbServer.getId())));
		content.addContent(new Element("install-relay").setText(Boolean.toString(installRelay)));

		Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + m_process.getProxy().getId());
		requestor.addRequest("i3fp-relay", content);
		requestor.setTimeout(SetupRegistrySettings.getInstance().getSettingInt("convert-listener-request-timeout"));
		requestor.sendRequests();

		// The indication follows the relay state: it is created on relay install and deleted on
		// relay removal.
		updateDisableDirectIndication(m_dbServer.getFullName(), m_dbServer.getPort(), installRelay);
	}

	private void updateToRelay(boolean mode) throws PssInternalException
	{
		m_dbServer.setRelay(mode);
		// Reads the field rather than mode, so a relay install also marks the server as having a
		// JRE.
		if (m_installRelay)
		{
			m_dbServer.setJre(true);
		}
		m_dbServer.update();
	}

	private void updateDbToJava(boolean java) throws PssInternalException
	{
		m_dbServer.setJre(java);
		if (java)
		{
			m_dbServer.setRelay(false); // shouldn't be relay if it is java
		}
		m_dbServer.update();
	}

	/**
	 * creates the direct routing indication for the server when relay is true, deletes it otherwise
	 * @param serverFullName server full name
	 * @param serverPort server port
	 * @param relay whether to create the indication
	 * @throws PssInternalException
	 */
	public static void updateDisableDirectIndication(String serverFullName, int serverPort, boolean relay)
			throws PssInternalException
	{
		// Public and static so that InstallerServerActionItems can also create the indication when
		// the i3fp cannot be reached.
		if (relay)
		{
			new DirectRoutingIndication(serverFullName, serverPort).createIndication();
		}
		else
		{
			new DirectRoutingIndication(serverFullName, serverPort).deleteIndication();
		}
	}

	private void launchSync(int proxyID) throws PssInternalException
	{
		SyncProxy.syncToProxyStandard(proxyID);
	}
}
