package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.main.core.attach.DetachOnProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * <p>
 * The request to detach the main on this proxy server.
 * 
 * <p>
 * Request Details
 * <ul>
 * <li><b>Request Type:</b> {@value #REQUEST_TYPE}
 * <li><b>Request Parameters:</b>
 * <ul>
 * <li>&lt;{@value #FORCE}&gt; - true to force the detach
 * </ul>
 * </ul>
 * 
 * @see InterfaceRequestXml
 */
public class RequestInternalDetach implements InterfaceRequestXml
	{
	/** The request. */
	public static final String REQUEST_TYPE = "detach";

	/** True if forced. */
	public static final String FORCE = "force";
	
	/*---------------- Methods----------------------*/
	/*---------------- Methods (1)------------------*/
	@Override
	public void doWork(Element request, Element response) throws Throwable
		{
		// A missing force element counts as false, so the normal detach runs and receives the
		// whole request; the forced detach takes no request data.
		if (XMLUtility.getChildTextAsBooleanWithDefault(request, FORCE, false))
			new DetachOnProxy().invokeForce();
		else
			new DetachOnProxy().invoke(request);
		}

	@Override
	public InputStream getReturnedStream() throws PssInternalException
		{
		return null;
		}
	}
