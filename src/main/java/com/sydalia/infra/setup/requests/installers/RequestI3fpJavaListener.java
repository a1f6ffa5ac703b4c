/*
 * Switches a database server's listener to Java or rolls it back. Both the server id and the
 * install-java flag are mandatory children, and the flag picks updateToJava when true or
 * rollbackJava when false. Nothing is written to the response.
 */
package com.sydalia.infra.setup.requests.installers;

import com.sydalia.infra.setup.core.server.JavaListener;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestI3fpJavaListener implements InterfaceRequestXml
{

	// constants
	// ---------
	public final static String REQUEST_TYPE = "i3fp-install-java";

	public static final String ELEMENT_SERVER_ID = "server-id";
	public static final String ELEMENT_JAVA = "install-java";

	// implementation
	// --------------

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		int dbServerId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_SERVER_ID);
		boolean install = XMLUtility.getChildTextMandatoryAsBoolean(request, ELEMENT_JAVA);
		// The listener is built from the raw server id; no DbServer is loaded here.
		JavaListener remoteServer = new JavaListener(dbServerId);
		if (install)
		{
			remoteServer.updateToJava();
		}
		else
		{
			remoteServer.rollbackJava();
		}
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
