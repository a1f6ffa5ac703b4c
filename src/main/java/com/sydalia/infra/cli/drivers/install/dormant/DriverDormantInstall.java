/*
 * Installs a dormant server on the local machine without logging in first. It restores setup.xml
 * if needed and fixes the server alias, full name and port from override values or local defaults.
 * It then points the site configuration at the proxy, starts a listener, sets up encryption and
 * refreshes the communication cache. Only after that does it authenticate and send one
 * dormant-install request. The three fields are filled by getServerAlias, getServerFullName and
 * handlePort, in that order, and are read when the request is built. The outcome is recorded as
 * indicator files under infra/dormant.
 */
package com.sydalia.infra.cli.drivers.install.dormant;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.install.DriverServer;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.dormant.DormantOverride;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jdom.Element;

public class DriverDormantInstall extends ScriptDriver {

	private String m_serverAlias;
	private String m_serverFullName;
	private int m_port;

	@Override
	protected boolean isAuthenticationRequired() throws PssInternalException {
		// Authentication is skipped at startup because doWorkWrapped calls
		// authenticateAndCheckPermissions itself, once the listener, crypt and communication cache
		// are set up.
		return false;
	}

	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;
	}

	@Override
	public void doWork() throws PssInternalException {

		// mark the outcome with indicator files
		try {
			// Any earlier failure marker is removed first, and complete.ind is written only if
			// doWorkWrapped returns normally.
			new File("./infra/dormant/fail.ind").delete();
			doWorkWrapped();
			new EnhancedFile("./infra/dormant/complete.ind").createWithTimestampData();
		} catch (Throwable e) {
			new EnhancedFile("./infra/dormant/fail.ind").createWithTimestampData();
			throw new InfraException(e, "installation failed");
		}
	}

	private void doWorkWrapped() throws PssInternalException {

		// handle rerun
		handleRerun();

		// load initial data
		DormantOverride override = new DormantOverride();
		getServerAlias(override);
		getServerFullName(override);

		handlePort(override);

		DormantSettings settings = new DormantSettings();
		// The proxy address, port and alias are pushed into the site configuration here, and the
		// same update is repeated after the communication cache update. The alias must already be
		// set, which is why getServerAlias runs earlier.
		updateProxyAddress(settings);

		DriverServer.installListenerAndWait();
		handleCrypt();
		new CacheUpdate().updateCommunication(true);
		updateProxyAddress(settings);

		// authenticate
		authenticateAndCheckPermissions();

		sendDormantInstall(override, settings);
	}

	/**
	 * Takes the clear-text counterpart of the template listener's encrypted password parameter
	 * from the command-line arguments, falls back to the "PASSWORD_PLACEHOLDER" literal when it is
	 * absent, and passes the result to DriverServer.extricateCrypt.
	 */
	private void handleCrypt() throws PssInternalException {
		SetupParameters parameters = new CliParameters(getArguments()).toSetupParameters();
		String encrtypedParameterName = "server-machine-security-encrypted-password-template-listener";
		String clearParameterName = SetupParameters.getClearParameterName(encrtypedParameterName);
		String clearPassword = parameters.getParameterValueWithDefault(clearParameterName, "PASSWORD_PLACEHOLDER");
		DriverServer.extricateCrypt(clearPassword);
	}

	/**
	 * A setup.xml already in the working directory is used as it is. Otherwise the copy under
	 * infra is copied up. If neither file exists, the install stops.
	 */
	private void handleRerun() throws PssInternalException {
		if (new File("setup.xml").exists()) {
			return;
		}
		if (!new File("infra/setup.xml").exists()) {
			throw new InfraException(null, "setup.xml file is missing");
		}
		new LocalFilesUtility().copyFile("infra/setup.xml", "setup.xml");
	}

	private void updateProxyAddress(DormantSettings settings) {
		SiteConfigParms.manualUpdate(settings.getProxyAddress(), settings.getProxyPort(),
				m_serverAlias);
	}

	private void sendDormantInstall(DormantOverride override, DormantSettings settings)
			throws PssInternalException {

		Requestor requestor = new Requestor("in-setup-simple");
		requestor.addRequest("dormant-install", getRequestContent(override, settings));

		// send while not flagged as the main thread
		MainThread.setMainThread(false);
		try {
			requestor.sendRequests();
		} finally {
			MainThread.setMainThread(true);
		}

		Element response = requestor.getFirstResponse();
		// The response must hold a boolean action-items-exist child; when it is true, the user is
		// told that action items were issued.
		boolean actionItems = XMLUtility.getChildTextMandatoryAsBoolean(response, "action-items-exist");
		if (actionItems) {
			CliLogger.infoActionItemsWereIssued();
		}
	}

	private Element getRequestContent(DormantOverride override, DormantSettings settings)
			throws PssInternalException {

		Element root = new Element("root");
		// The body carries the override and settings contents, then the user id, alias, full name
		// and port as text elements.
		root.addContent(override.getAllFile());
		root.addContent(settings.getAllFile());

		root.addContent(new Element("user-id").setText(getUserId()));
		root.addContent(new Element("server-alias").setText(m_serverAlias));
		root.addContent(new Element("server-full-name").setText(m_serverFullName));
		root.addContent(new Element("server-port").setText(Integer.toString(m_port)));

		return root;
	}

	private void handlePort(DormantOverride override) throws PssInternalException {

		SetupFile setupFile = new SetupFile("setup.xml");

		// Without an override port, the port is read from setup.xml. With one, it is written into
		// setup.xml and the file is recreated, so later reads of setup.xml see the overriding
		// port.
		if (override.getServerPort() == null) {
			m_port = setupFile.getPort();
		} else {

			// write the overriding port back to the setup file
			m_port = override.getServerPort();
			setupFile.setPort(m_port);
			setupFile.create("setup.xml");
		}
	}

	private void getServerAlias(DormantOverride override) throws PssInternalException {

		// fall back to the local host name
		m_serverAlias = override.getServerAlias();
		if (m_serverAlias == null) {
			try {
				m_serverAlias = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				throw new InfraException(e, "unable to get local host name");
			}
		}

		// The alias is lower-cased whether it came from the override or from the host name, so
		// "Host-A" becomes "host-a".
		m_serverAlias = EnhancedString.lower(m_serverAlias);
	}

	private void getServerFullName(DormantOverride override) throws PssInternalException {

		// fall back to the server alias
		m_serverFullName = override.getServerFullName();
		if (m_serverFullName == null) {
			// The fallback is the alias, which is already lower-cased, so getServerAlias must run
			// before this method.
			m_serverFullName = m_serverAlias;
		}

		m_serverFullName = EnhancedString.lower(m_serverFullName);

	}

}
