/*
 * Handles the XML request "thin-deployment". It loads the proxy named by the mandatory numeric
 * proxy id, builds a ThinDeployment with the optional application and tier texts, and returns the
 * path that create produces as a path element in the response.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.core.server.add.ThinDeployment;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestThinDeployment implements InterfaceRequestXml{
	public static final String REQUEST_CODE = "thin-deployment";
	public static final String PROXY = "proxy";
	public static final String APPLICATION = "application";
	public static final String TIER = "tier";
	public static final String PATH = "path";
	@Override
	public InputStream getReturnedStream() throws Throwable {
		// The reply is only the response XML; no stream goes with it.
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		MainThread.setMainThread(true);
		int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, PROXY);
		DbProxy dbProxy = DbProxy.loadById(proxyId, true);
		// getChildText gives null for an absent element, so application and tier may reach
		// ThinDeployment as null.
		String application = request.getChildText(APPLICATION);
		String tier = request.getChildText(TIER);
		ThinDeployment deployment = new ThinDeployment(dbProxy, application, tier);
		String path = deployment.create();
		response.addContent(new Element(PATH).setText(path));
	}

}
