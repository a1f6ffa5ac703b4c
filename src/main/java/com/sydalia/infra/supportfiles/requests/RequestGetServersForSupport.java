/*
 * Builds the list of server/update pairs, fills in their installation details, prints the list as
 * XML into an in-memory buffer, and parses that text back into an element. The element is attached
 * to the response unchanged.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetServersForSupport implements InterfaceRequestXml
{
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		HandlerSupportProgress.checkSupportPermission(request);

		UiLanguage uiLanguage = new UiLanguage(request);

		ServersVersions serversVersions = new ServersVersions();
		ServerUpdatePairList serverUpdatePairs = serversVersions.getServerUpdatePairs(null);
		// This runs before print, so the details it fills in are present in the printed list.
		serverUpdatePairs.fillInstallationsDetails();

		DynamicBufferOutputStream dbos = new DynamicBufferOutputStream();
		// The printed text is parsed whole as XML on the next line, so print must produce one
		// complete document.
		serverUpdatePairs.print(uiLanguage, request, new EnhancedOutputStream(dbos).getUtf8PrintStream());
		Element e = new XmlBuilder(dbos.getResultInputStream()).getRoot();

		response.addContent(e);
	}
	
	/**
	 * 
	 * @return InputStream (null)
	 * @throws Exception
	 */
	@Override
	public InputStream getReturnedStream() throws Exception
	{
		// The whole answer travels in the response element, so no extra stream is returned.
		return null;
	}
}
