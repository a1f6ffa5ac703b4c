/*
 * Script driver that relocates the local installation root: it checks that it is run from the
 * folder named by new-path, installs and starts the local infra agent, then sends a relocate-root
 * request naming the new path, proxy alias, local database server and user id. installInfra is
 * public and static, and DriverMoveFocal calls it for its own reinstall step.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class DriverRelocateI3Root extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("new-path");
		getArguments().addValidArgument("proxy-alias");
	}

	@Override
	public void doWork() throws PssInternalException {
		String newPath = getArguments().getArgument("new-path", true);
		sanityTests(newPath);
		// After the check the path is replaced by the JVM working directory, so the message and
		// the request carry that folder as the system reports it, not the standardized form
		// compared in sanityTests.
		newPath = System.getProperty("user.dir");
		UiMessage message = new UiMessage(17927);
		message.setParameter("new-path", newPath);
		CliLogger.infoToScreen(message.getText());
		installInfra();
		// The server named in the request is the local database server from SiteConfigParms, not
		// one taken from the arguments.
		DbServer dbServer = new SiteConfigParms().getLocalDbServer();
		sendRequestForRelocate(dbServer.getName(), newPath);
	}

	private void sendRequestForRelocate(String serverName, String newPath) throws PssInternalException {
		Element data = new Element("dummy");
		data.addContent(new Element("new-path").setText(newPath));
		data.addContent(new Element("proxy-alias").setText(getArguments().getProxy().getAlias()));
		data.addContent(new Element("server").setText(serverName));
		data.addContent(new Element("user-id").setText(getUserId()));
		Requestor requestor = new Requestor("in-rename-move-simple");
		requestor.addRequest("relocate-root", data);
		requestor.sendRequests();
	}

	/**
	 * Both paths go through EnhancedFile.getStandardName and are compared with equalsIgnoreCase,
	 * so standardized forms that differ only in letter case match; a mismatch throws error 17926
	 * with both standardized paths as parameters.
	 */
	private void sanityTests(String newPath) throws PssInternalException {
		String currentFolder = System.getProperty("user.dir");
		currentFolder = new EnhancedFile(currentFolder).getStandardName(false, true);
		newPath = new EnhancedFile(newPath).getStandardName(false, true);
		if (! currentFolder.equalsIgnoreCase(newPath)) {
			InfraException e = new InfraException(null, "must run from new folder");
			e.setErrorNumber(17926);
			e.setParameter("new-path", newPath);
			e.setParameter("current", currentFolder);
			throw e;
		}
	}

	public static void installInfra() throws PssInternalException {
		LocalInfraAgent infraAgent = new LocalInfraAgent();
		// The agent is installed first and then started, with startAndWait given 0 and true.
		infraAgent.install();
		infraAgent.startAndWait(0, true);
	}

}
