/*
 * Reads the whole request body into a string that is then dropped, and answers with an empty dummy
 * XML document; nothing else is refreshed in this code.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class PortsRefresh
	implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-refresh-ports";
	
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		EnhancedInputStream eis = new EnhancedInputStream(data.getInputStream());
		eis.loadToString();
		data.putXml(new Document(new Element("dummy")));
	}
}
