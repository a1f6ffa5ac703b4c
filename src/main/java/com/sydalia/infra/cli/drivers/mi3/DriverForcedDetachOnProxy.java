/*
 * Sends a forced detach request from the proxy side. It turns off the base class's permission and
 * authentication checks and logs in on its own through a local-login request. It then sends a
 * detach request whose data carries force set to true.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public class DriverForcedDetachOnProxy extends ScriptDriver {

	protected boolean isPermissionsCheckRequired() {
		return false;
	}
	
	protected boolean isAuthenticationRequired() {
		return false;
	}

	public void doWork() throws PssInternalException {
		// Marks the current thread as not the main thread before any request is sent.
		MainThread.setMainThread(false);
		authenticate();
		Requestor requestor = new Requestor("in-main-simple-handler-with-user");
		Element data = new Element("data");
		data.addContent(new Element("force").setText("true"));
		requestor.addRequest("detach", data);
		requestor.sendRequests();
		CliLogger.infoActionItemsWereIssued();
 	}

	private void authenticate() throws PssInternalException {
		SetupParameters p = getArguments().toSetupParameters();
		// The returned values are discarded, so these two calls count only for what they check.
		p.getParameterValue("i3-user", true);
		p.getPasswordParameterValueAsEncrypted("i3-encrypted-password", true);
		p.setParameter("check-i3-permission", true);
		Requestor requestor = new Requestor("in-roles");
		requestor.addRequest("local-login", p.toXml());
		requestor.sendRequests();
	}
	
}
