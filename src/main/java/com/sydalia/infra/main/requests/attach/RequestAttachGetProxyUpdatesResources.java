package com.sydalia.infra.main.requests.attach;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.streams.EnhancedObjectStream;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs on a proxy being attached: returns, as a serialized ProductsResources, the UI resources
 * that updates added on this proxy, so the main can add the ones it does not know.
 */
public class RequestAttachGetProxyUpdatesResources implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "attach-get-proxy-updates-resources";

	private InputStream m_result;

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		m_result = EnhancedObjectStream.getObjectAsStream(new UiMessageConstants().getUpdatesResources());
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return m_result;
	}
}
