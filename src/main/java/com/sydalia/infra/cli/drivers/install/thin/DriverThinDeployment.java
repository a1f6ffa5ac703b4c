/*
 * Builds a THIN deployment ZIP on an SSL server and copies it to a local output file, then
 * restarts that server's JVM. doWork runs three steps in a fixed order: checks on the main server,
 * creation and retrieval of the ZIP, and the restart. The SSL server is chosen from the stored
 * servers and the server and proxy arguments. It is resolved separately for the deployment and for
 * the restart. The deployment request carries the optional application and tier names and the
 * server's proxy id, and the reply gives the file's path on that server.
 */
package com.sydalia.infra.cli.drivers.install.thin;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.InstallerServerIndications;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * <pre>
 * This tool creates a ZIP file that contains the THIN deployment tool and restarts the SSL JVM.
 * 
 * Arguments
 * ------------------
 * environment-name - optional application name used in the deployment tool
 * apptier-name - optional application tier used in the deployment tool
 * proxy-alias <alias> - use specific alias in the deployment
 * server - optional SSL server name
 * 
 * output-file... optional
 */
public class DriverThinDeployment extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("output-file");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("environment-name");
		getArguments().addValidArgument("apptier-name");
		getArguments().addValidArgument("server");
		super.addValidArguments();
	}

	@Override
	public void doWork() throws PssInternalException {
		// Runs first, so a failed check throws before any request reaches an SSL server.
		sanityCheck();
		createDeployment();
		// Reached only when creating and copying the ZIP did not throw, so a failed deployment
		// skips the restart.
		restartSslJvm();
	}

	private void sanityCheck() throws PssInternalException {
		MainInformation.verifyMainServer();
		// In trial mode the tool stops with error 11310.
		if (ThinRegistrySettings.isTrial()) {
			throw new InfraException(11310, "not in trial mode");
		}
		DbServers consumers = DbServers.loadAll(true, false).filterByConsumer(true);
		if (consumers.size() == 0) {
			throw new InfraException(11289, "consumer not installed");
		}
	}

	private void createDeployment() throws PssInternalException {
		String application = getArguments().getArgument("environment-name", false);
		String tier = getArguments().getArgument("apptier-name", false);
		DbServer sslServer = getSslServer();
		String targetFile = getOutputFile("deployment_" + sslServer.getName(), ".zip", false);
		String remotePath = requestDeployment(sslServer, application, tier);
		// If the SSL server is the main server's own installed server, the file is already local
		// and is moved. Otherwise it is downloaded, then deleted from the remote path so no copy
		// stays on that server.
		if (RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().equals(sslServer)) {
			new LocalFilesUtility().moveFile(remotePath, targetFile);
		} else {
			FilesHandler handler = new FilesHandler(sslServer);
			handler.getFile(remotePath, targetFile);
			handler.deleteFile(remotePath);
		}
	}

	private DbServer getSslServer() throws PssInternalException {
		DbServers sslServers = DbServers.loadAll(true, false);
		sslServers = sslServers.filterBySsl(true);

		if (sslServers.size() == 0) {
			throw new InfraException(11292, "No SSL server defined.");
		}

		// With one SSL server, it is returned when no server argument is given or the name
		// matches. For example, with a single server "ssl1", server=ssl2 falls through to the
		// argument lookup below. With two or more SSL servers, the argument lookup always decides.
		if (sslServers.size() == 1) {
			DbServer server = sslServers.getFirst();
			String serverName = getArguments().getArgument("server", false);
			if (serverName == null || server.getName().equals(serverName)) {
				return server; // default or matching
			}
		}

		// Pick SSL details by specific server name or it's alias
		DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
		// The argument lookup can return a server without an SSL listener, which is rejected here.
		if (! server.getSsl()) {
			throw new InfraException(11293, "no ssl listener on the server");
		}
		return server;
	}

	/**
	 * Requests the SSL server to create the deployment file and returns its path there.
	 */
	private String requestDeployment(DbServer sslServer, String application, String tier) throws PssInternalException {
		// The root element only groups the request data: application and tier are added only when
		// given, but proxy is always sent.
		Element data = new Element("dummy");
		if (application != null) {
			data.addContent(new Element("application").setText(application));
		}
		if (tier != null) {
			data.addContent(new Element("tier").setText(tier));
		}
		String proxyId = Integer.toString(sslServer.getProxy().getId());
		data.addContent(new Element("proxy").setText(proxyId));

		Requestor requestor = new Requestor("in-thin-simple", sslServer);
		requestor.addRequest("thin-deployment", data);
		requestor.sendRequests();
		// The path child of the first response is the ZIP's location on the SSL server, used by
		// createDeployment to move or download it.
		return XmlUtility.getChildTextMandatory(requestor.getFirstResponse(), "path");
	}

	private void restartSslJvm() throws PssInternalException {
		// Resolves the server again from the same arguments, which picks the server used for the
		// deployment while the stored server list is unchanged.
		DbServer server = getSslServer();
		CliLogger.infoToScreen("Restarting SSL JVM on " + server.getName());
		InstallerServerIndications.restart(server);
		// Waits 5000 ms after asking for the restart, before the tool returns.
		EnhancedTime.sleep(5000L);
	}

}
