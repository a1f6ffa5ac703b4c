/*
 * Script driver that moves a product from an old server name to a new one and refuses to run
 * unless SiteConfigParms reports an i3fp machine. When the product is the infrastructure product
 * it first redoes the local setup: it deletes agent and install-shield files, updates the JVM init
 * through psin_infra, renames the server, reinstalls and starts the infra agent and checks the
 * proxy relay, uninstalling the agent again if that check fails. It then sends a move-focal
 * request carrying the servers, product, proxy id, user id and setup parameters. For the
 * infrastructure product, authentication and permission checks are skipped.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.LocalInfraAgent;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

public class DriverMoveFocal extends ScriptDriver {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("installation-cd-path");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("product");
		getArguments().addValidArgument("old-server");
		getArguments().addValidArgument("new-server");
		getArguments().addValidArgument("parameter");
		getArguments().addValidArgument("parametersfile");
	}

	/**
	 * This and isAuthenticationRequired both return false only for the infrastructure product, so
	 * that move skips the ADMINISTRATE_INSTALL permission that other products need.
	 */
	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return !isInfraProduct();
	}
	
	@Override
	protected boolean isAuthenticationRequired() throws PssInternalException {
		return !isInfraProduct();
	}

	/**
	 * Re-reads the product argument on each call and compares it with
	 * RegisteredProductInfrastructure.PRODUCT_CODE; equals is called on the constant, so a null
	 * argument yields false instead of throwing.
	 */
	private boolean isInfraProduct() throws PssInternalException {
		String product = getArguments().getArgument("product", true);
		return RegisteredProductInfrastructure.PRODUCT_CODE.equals(product);
	}

	@Override
	public void doWork() throws PssInternalException {
		String product = getArguments().getArgument("product", true);
		String oldServer = getArguments().getArgument("old-server", true);
		String newServer = getArguments().getArgument("new-server", true);
		String cdPath = getArguments().getArgument("installation-cd-path", false);
		SiteConfigParms config = new SiteConfigParms();
		// The machine check comes before any file, server or request is touched, so a run on
		// another machine fails with error 17939 and changes nothing.
		if (!config.isI3fpMachine()) {
			InfraException e = new InfraException(null, "run only on i3fp machine");
			e.setErrorNumber(17939);
			throw e;
		}
		// The hotfix notice is printed on every run that passes the machine check, before any work
		// starts.
		CliLogger.infoToScreen(new UiMessage(17932, "reapply of hotfix might be required").getText());
		// The local i3fp move runs only for the infrastructure product and always before the
		// request, so if it throws, the move-focal request is never sent.
		if (isInfraProduct()) {
			i3fpMove(oldServer, newServer);
		}
		sendRequestForMove(newServer, oldServer, product, cdPath);
	}

	private void sendRequestForMove(String newServer, String oldServer, String product, String cdPath) throws PssInternalException {
		DbProxy dbProxy = getProxy(newServer, oldServer);
		Element data = new Element("dummy");
		// The cd-path element is added only when cdPath is neither empty nor null; all other
		// elements are always present.
		if (! new EnhancedString(cdPath).isEmptyOrNull()) {
			data.addContent(new Element("cd-path").setText(cdPath));
		}
		data.addContent(new Element("new-server").setText(newServer));
		data.addContent(new Element("old-server").setText(oldServer));
		data.addContent(new Element("product").setText(product));
		// The proxy is sent as its numeric id in text form, so id 3 becomes "3".
		data.addContent(new Element("proxy").setText(Integer.toString(dbProxy.getId())));
		data.addContent(new Element("user-id").setText(getUserId()));
		data.addContent(getSetupParameters(getArguments()).toXml());
		// The request is addressed to in-rename-move-simple under the name move-focal and is sent
		// by sendRequests.
		Requestor requestor = new Requestor("in-rename-move-simple");
		requestor.addRequest("move-focal", data);
		requestor.sendRequests();
	}

	/**
	 * With exactly one proxy loaded, that proxy is used and proxy-alias is never read; otherwise
	 * the alias is read and RenameServer.getProxy chooses the proxy from it and the two server
	 * names.
	 */
	private DbProxy getProxy(String newServer, String oldServer) throws PssInternalException {
		if (DbProxies.loadAll(true).size() == 1) {
			return DbProxy.loadFirst();
		}
		String alias = getArguments().getArgument("proxy-alias", true);
		return RenameServer.getProxy(alias, oldServer, newServer);
	}

	/**
	 * The steps run in a fixed order: files are deleted and the JVM init is updated before the
	 * rename, and the agent is installed and started before the relay check, whose failure
	 * triggers uninstall and rethrows the same exception.
	 */
	private void i3fpMove(String oldServer, String newServer) throws PssInternalException {
		new LocalFilesUtility().deleteFileRecursive("./infra/sentry/agents", true);
		// File.delete returns false instead of throwing when a file is missing, and the result is
		// ignored, so absent files do not stop the move.
		new File("infra/install-shield/Uninstall.bat").delete();
		new File("infra/install-shield/GUID.txt").delete();
		updateI3fpInit();
		DriverRenameServer.rename(oldServer, newServer, false);
		DriverRelocateI3Root.installInfra();
		try {
			DriverRenameServer.verifyProxyRelay(true);
		} catch (PssInternalException e) {
			// roll back the freshly installed infra agent before rethrowing
			uninstall();
			throw e;
		}
	}

	/**
	 * Stops and then uninstalls the local infra agent; any exception is logged as a warning and
	 * swallowed, so the relay error caught in i3fpMove is the one that reaches the caller.
	 */
	private void uninstall() {
		try {
			LocalInfraAgent infra = new LocalInfraAgent();
			infra.stop();
			infra.uninstall();
		} catch (Exception e) {
			RenameMoveLogger.getLogger().warning("1001348", "ignoring uninstall error", null, e);
		}
	}

	private void updateI3fpInit() throws PssInternalException {
		LocalOsDetails os = new LocalOsDetails();
		// For example, with separator "/" and an empty binary extension this builds
		// "./infra/bin/psin_infra -set-i3fp-details-to-jvm-init", a path relative to the working
		// directory.
		String commandLine = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_infra" + os.getBinaryExtension() + " -set-i3fp-details-to-jvm-init";
		Command command = new Command(commandLine);
		command.run();
		// The command is waited on and its result collected before returning, so the rename that
		// follows starts only after psin_infra has finished; the returned result is not used.
		command.waitForCompletion();
		command.getAllResult();
	}
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

}
