/*
 * Answers the copy-general-files request by calling SyncFilesHandler.handleSyncFiles without
 * reading anything from the request; the response is left unchanged and getReturnedStream returns
 * null.
 */
package com.sydalia.shared.sync.requests;

import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * @aliases copyGeneralFiles
 * Copies the general sync files.
 */
public class RequestUpdateGeneralFiles implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "copy-general-files";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		SyncFilesHandler.handleSyncFiles();
	}

}
