/*
 * Handles an attach request that carries a data stream. When a focal point product is installed
 * anywhere in the database, the stream is turned into an environments translation and saved on the
 * proxy. No stream is sent back.
 */
package com.sydalia.infra.main.requests.attach;

import com.sydalia.infra.main.core.attach.EnvironmentsTranslation;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAttachEnvironmentTranslation implements InterfaceRequestXmlAndStream
	{
	/*--------------- Constants -----------------*/
	public static final String REQUEST_TYPE = "attach-evironment-translation";

	/*--------------- Methods -----------------*/
	@Override
	public void doWork(Element request, Element response) throws Throwable
		{
		}

	@Override
	public void doWork(Element request, InputStream in, Element response) throws Throwable
		{
		// Without such an installation the incoming stream is not read and nothing is saved.
		if (RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
			EnvironmentsTranslation.produce(in).saveOnProxy();
		}
	
	@Override
	public InputStream getReturnedStream() throws Throwable
		{
		return null;
		}

	}
