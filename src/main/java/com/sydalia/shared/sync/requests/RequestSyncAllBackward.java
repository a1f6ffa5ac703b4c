/*
 * Serves an XML service call that syncs to the proxy of the focal product type found in the db,
 * optionally waiting for the sync to finish. A PssInternalException from the sync is logged, not
 * thrown, and then an empty main document is written back as the reply.
 */
package com.sydalia.shared.sync.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.sync.SyncProxy;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs a sync to the focal proxy, optionally waiting for it to complete.
 */
public class RequestSyncAllBackward implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-sync-all";

    public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException
    {
        Document	     requestDoc = data.getXml();
        Element		     request = requestDoc.getRootElement();
        Element		     waitToCompleteTag = request.getChild("wait-to-complete");
        boolean          waitToComplete = false;
        
        // Here the match is exact and case-sensitive, so only the text "true" turns waiting on;
        // "TRUE" or a missing tag leaves it false.
        if ( (waitToCompleteTag != null) && (waitToCompleteTag.getText().equals("true")) )
        	waitToComplete = true;

        // This check sits outside the try, so anything it throws is not caught and logged by the
        // handler below.
        MainThread.verifyNotMainThread();
	    try
		{
			SyncProxy.syncToProxy(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getId(),
		    		false, true, false, true, waitToComplete);
		}
		catch (PssInternalException exp)
		{
			SyncLogger.getLogger().config("1001104", "Cannot run sync.", null, exp);
		}
        
        Element e = new Element("main");
        Document outDoc = new Document(e);
        data.putXml(outDoc);
    }

}
