package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Answers once this i3 FocalPoint is up and acts as a main (a new FocalPoint not attached yet
 * does), so an installer can go on to attach it. Throws (error 11721) otherwise.
 */
public class RequestVerifyMainReady implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "verify-main-ready";

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		MainThread.verifyMainJvm();
	}

	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
