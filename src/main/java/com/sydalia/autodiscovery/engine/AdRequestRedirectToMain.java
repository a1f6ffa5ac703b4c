package com.sydalia.autodiscovery.engine;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Base class for Auto Discovery server functions that must run on the main JVM.<BR>
 * The server class does one of the following:<UL>
 * <LI> This is the main JVM - the proxy ID is taken from the child {@link #ELEMENT_PROXY_ID} of the
 * request XML if an XML is present, otherwise the ID of the first proxy is used; then
 * {@link #doWork(ServerClassDataInterface, Integer)} is called.
 * <LI> This is not the main JVM - the request is sent to "/main" with an XML holding the proxy ID
 * of the first proxy, and the returned stream is copied to the output stream of myData.
 * </UL>
 */
public abstract class AdRequestRedirectToMain implements ServerClassInterface
{
	private static final String ELEMENT_PROXY_ID = "proxy-id";

	@Override
	public void serverClassFunction(ServerClassDataInterface myData)
			throws Exception
	{
		// Outside the main JVM, the request is forwarded to "/main" instead of doing the work
		// here.
		if (!MainThread.isMainJvm())
		{
			ClientRequestor clientRequestor = new ClientRequestor(myData.getServiceId(), "/main");
			Integer proxyId = DbProxy.loadFirst().getId();
			// The first proxy's id is sent as XML, and the caller's input stream is forwarded
			// unchanged.
			ClientData clientData = new ClientData(new Document(new Element("request").addContent(new Element(ELEMENT_PROXY_ID).setText(proxyId.toString()))), myData.getInputStream());
			ClientData resultData = clientRequestor.sendAndReceive(clientData);
			EnhancedInputStream eis = new EnhancedInputStream(resultData.getReturnedInputStream());
			// The copy leaves myData's output stream open, since this method does not own it.
			eis.setCloseOutputOnEnd(false);
			eis.copyTo(myData.getOutputStream());
			return;
		}
		// The proxy load runs with the main-thread flag cleared, and the flag is set to true again
		// before doWork.
		MainThread.setMainThread(false);
		Integer proxyId;
		try
		{
			proxyId = DbProxy.loadFirst().getId();
		}
		finally
		{
			MainThread.setMainThread(true);
		}
		Document document = myData.getXml();
		// When XML is present, its proxy-id child replaces the first proxy's id. A missing or
		// non-integer value throws.
		if (document != null)
			proxyId = XMLUtility.getChildTextMandatoryAsInt(document.getRootElement(), ELEMENT_PROXY_ID);
		doWork(myData, proxyId);
	}

	/**
	 * Perform the required work for this call. The input data from the caller can be taken from
	 * myData.getInputStream, and maybe also the XML.<BR>
	 * The output should be written to the output stream given by myData.getOutputStream(). In case of error,
	 * throwing an exception is sufficient.
	 *  
	 * @throws Exception
	 * 
	 */
	protected abstract void doWork(ServerClassDataInterface myData, Integer proxyId) throws Exception;
}
