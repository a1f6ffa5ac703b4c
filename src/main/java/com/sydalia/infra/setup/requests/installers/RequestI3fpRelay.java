/*
 * Installs or rolls back the relay on one database server. The mandatory server-id loads the
 * DbServer, which is wrapped in a RemoteServer. The mandatory install-relay flag then picks
 * updateToRelay when true or rollbackRelay when false. The response is left empty and no stream is
 * returned.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.communication.relay.install.RemoteServer;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * i3fp - install/rollback relay
 */
public class RequestI3fpRelay implements InterfaceRequestXml
{

	// constants
	// ---------
	public final static String REQUEST_TYPE = "i3fp-relay";

	public static final String ELEMENT_SERVER_ID = "server-id";
	public static final String ELEMENT_RELAY = "install-relay";

	// implementation
	// --------------

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		int dbServerId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_SERVER_ID);
		boolean install = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_RELAY);
		DbServer dbServer = DbServer.loadById(dbServerId, true);
		RemoteServer remoteServer = new RemoteServer(dbServer);
		if (install)
		{
			remoteServer.updateToRelay();
		}
		else
		{
			remoteServer.rollbackRelay();
		}
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
