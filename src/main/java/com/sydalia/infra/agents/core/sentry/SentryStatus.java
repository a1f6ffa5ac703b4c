/*
 * Asks the infrastructure whether the sentry of a given server is running. The request carries the
 * server id in its path and a placeholder XML body. The reply text is read whole, and its first
 * character decides the answer.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class SentryStatus {
	/**
	 * @param serverId
	 * @return if sentry is up or down
	 * @throws PssInternalException
	 */
	public static boolean isSentryUp(int serverId) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor("in-get-sentry-status", "/server_id/" + serverId);
		ClientData data = new ClientData(new Document(new Element("dummy")));
		data = requestor.sendAndReceive(data);

		// output is 0 or 1
		EnhancedInputStream stream = new EnhancedInputStream(data.getReturnedInputStream());
		String result = stream.loadToString();
		if (result.startsWith("1"))
			return true;
		if (result.startsWith("0"))
			return false;

		// Any reply not starting with 0 or 1, including an empty one, ends in an InfraException.
		throw new InfraException(null, "invalid response from sentry status: " + result);
	}
}
