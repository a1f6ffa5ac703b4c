/*
 * Answers the copy-grouping-files request by calling SyncFilesHandler.handleDimTables with false;
 * no request content is read, the response is left unchanged and getReturnedStream returns null.
 */
package com.sydalia.shared.sync.requests;

import com.sydalia.shared.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * @aliases copyGroupingFiles
 * Copies the grouping (dimension table) files.
 */
public class RequestUpdateGroupingFiles implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "copy-grouping-files";

	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		SyncFilesHandler.handleDimTables(false);
	}

}
