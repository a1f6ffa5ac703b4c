/*
 * Handles an XML request by reading two optional flags, wait-to-complete and is-full, and starting
 * a local sync through SyncRunner with them. A PssInternalException from the sync is logged and
 * swallowed, so the caller sees no error, and the response element is left untouched.
 */
package com.sydalia.shared.sync.requests;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.sync.core.SyncRunner;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs a local sync, optionally a full one and optionally waiting for it to complete.
 */
public class RequestSyncAll implements InterfaceRequestXml
{
	public static final String REQUEST_CODE = "in-sync-all";

	private static Logger m_logger = SyncLogger.getLogger();
    
	public void doWork(Element request, Element response) throws Throwable
	{
		// Both flags stay false when their child element is absent from the request.
		boolean isWaitToComplete = false;
		boolean isFull = false;

		Element waitToComplete = request.getChild("wait-to-complete");
		Element fullSync = request.getChild("is-full");
		if (waitToComplete != null)
		{
			// new Boolean(text) is true only for "true" in any letter case; any other text,
			// including empty, gives false.
			isWaitToComplete = (new Boolean(waitToComplete.getText())).booleanValue();
		}
		if (fullSync != null)
		{
			isFull = (new Boolean(fullSync.getText())).booleanValue();
		}
		
		try
		{
			new SyncRunner(false, true, isWaitToComplete, isFull).startLocalSync();
		}
		catch (PssInternalException exp)
		{
			m_logger.config("1001104", "Cannot run sync.", null, exp);
		}
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
