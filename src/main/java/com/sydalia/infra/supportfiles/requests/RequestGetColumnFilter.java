/*
 * Handles a support XML request by writing the server-versions report into an in-memory buffer and
 * parsing that text back into an element. The element and the request go to XMLUtility.getFilter,
 * and its result is added to the response.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetColumnFilter implements InterfaceRequestXml
{
	static public final String REQUEST_TYPE = "get-column-list";
	
	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		// The permission check comes before any report is built.
		HandlerSupportProgress.checkSupportPermission(request);

		UiLanguage uiLanguage = new UiLanguage(request);

		DynamicBufferOutputStream dbos = new DynamicBufferOutputStream();
		ServersVersions sv = new ServersVersions();
		// The report is written as UTF-8 text into the buffer; the language and request are passed
		// through to print.
		sv.print(uiLanguage, request, new EnhancedOutputStream(dbos).getUtf8PrintStream());
		// The buffered text must form one well-formed XML document, because its root element
		// becomes the input to the filter.
		Element e = new XmlBuilder(dbos.getResultInputStream()).getRoot();
		XMLUtility xml = new XMLUtility();
		response.addContent(xml.getFilter(e, request));
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
