/*
 * Stops the relay of one database server. The mandatory server-id loads the DbServer, and its full
 * name, not its id, identifies the relay passed to I3FPRelay.stopServer. The response stays empty.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestI3fpRelayDisable implements InterfaceRequestXml
{

	// constants
	// ---------
	public final static String REQUEST_TYPE = "i3fp-relay-disable";

	public static final String ELEMENT_SERVER_ID = "server-id";

	// implementation
	// --------------

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// Only the server id is read; unlike the relay installer, there is no install or rollback
		// flag.
		int dbServerId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_SERVER_ID);
		DbServer dbServer = DbServer.loadById(dbServerId, true);
		I3FPRelay.stopServer(dbServer.getFullName());
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
