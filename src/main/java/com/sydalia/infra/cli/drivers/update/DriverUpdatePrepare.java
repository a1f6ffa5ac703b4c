/*
 * Prepares the chosen updates from the command line. It checks permissions, builds the manager,
 * and asks it to prepare for a restart. When a restart is needed it triggers one and polls until
 * it completes, then sends a prepare request and reports whether pre-update action items were
 * written. The parallel notification stays on from before the prepare step until the finally
 * block, as in the install driver.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.requests.apply.RequestRestartComplete;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLAnswerException;

import java.net.SocketException;

import org.jdom.Element;

public class DriverUpdatePrepare extends DriverUpdateGetManagerAndSetServers {

	@Override
	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument("skip-collision-check");
	}
	
	/**
	 * Returns false, unlike the other drivers, which use the default.
	 */
	@Override
	protected boolean isRedirectToMainJvmRequired() {
		return false;
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		String userId = getUserId();
		Update.verifyPermissions(userId, false);
		boolean skipCollision = getArguments().getArgumentAsBooleanWithDefault("skip-collision-check", false);
		UpdateManager manager = getManager();
		manager.parallelNotify(null, true);
		try {
			long restartTimeout = manager.prepareForRestart(null, skipCollision);
			// A timeout of 0 means no restart is done; any other value is the number of
			// milliseconds restartAndWait keeps polling.
			if (restartTimeout != 0) {
				restartAndWait(restartTimeout, manager.getAppliedUpdates(null).getRestartId());
			}
			Element response = sendPrepareRequest(manager, userId);
			// The answer names the action items file only when there are items; with no such child
			// the run reports none.
			String outputFile = response.getChildText("action-items-file");
			if (outputFile == null) {
				CliLogger.infoToScreen("No pre-update action items required");
			} else {
				CliLogger.infoToScreen("Pre-update action items required");
				CliLogger.infoToScreen("output will be saved to " + outputFile);
			}
		} finally {
			manager.parallelNotify(null, false);
		}

	}

	/**
	 * Sends one "prepare-from-cli" request to "/main" with the manager's XML and the user id, and
	 * returns the first response.
	 */
	private Element sendPrepareRequest(UpdateManager manager, String userId) throws PssInternalException {
		Requestor requestor = new Requestor("in-update-simple", "/main");
		Element data = new Element("dummy");
		data.addContent(manager.toXml());
		data.addContent(new Element("login-user-id").setText(userId));
		requestor.addRequest("prepare-from-cli", data);
		requestor.sendRequests();
		return requestor.getFirstResponse();
	}

	/**
	 * Sends "restart-start", then polls "restart-complete" until one request succeeds or the
	 * timeout passes.
	 */
	private void restartAndWait(long restartTimeout, UpdateId updateId) throws PssInternalException {
		CliLogger.infoToScreen("Restarting i3 FocalPoint");
		try {
			Requestor requestor = new Requestor("in-update-simple");
			Element data = new Element("root");
			data.addContent(new Element("update-id-from-cli").setText(updateId.toString()));
			requestor.addRequest("restart-start", data);
			requestor.sendRequests();
		} catch (Exception e) {
			if (e instanceof XMLAnswerException) {
				// the server answered with an error, pass it on
				XMLAnswerException xmlError = (XMLAnswerException) e;
				throw xmlError;
			}
			// other failures are only logged; the restart is checked below
			CliLogger.getLogger().config("1001345", e);
		}

		// The first wait of 5 seconds comes before the deadline is set, so it is not counted in
		// restartTimeout.
		EnhancedTime.sleep(5000);
		// With restartTimeout 60000, polling goes on about once a second for 60 seconds after the
		// first 5-second wait.
		long ttl = System.currentTimeMillis() + restartTimeout;
		while (System.currentTimeMillis() <= ttl) {
			EnhancedTime.sleep(1000);
			try {
				Requestor requestor = new Requestor("in-update-simple");
				requestor.addRequest("restart-complete");
				requestor.sendRequests();
			} catch (Exception e) {
				// Connection errors and socket errors are expected while the server is down, so
				// polling goes on.
				if (CommunicationConnectException.isConnectError(e)
						|| (PssInternalException.getFirstCause(e) instanceof SocketException)) {
					continue;
				}
				// Any other failure is reported as a failed restart.
				RequestRestartComplete.produceRestartFailedError(e);
			}

			// The first poll that ends without a retried error ends the wait.
			return;
		}
		// Reached only when no poll succeeded before the deadline.
		RequestRestartComplete
				.produceRestartFailedError(new InfraException(null, "restart with timeout of " + restartTimeout + " failed"));
	}

}
