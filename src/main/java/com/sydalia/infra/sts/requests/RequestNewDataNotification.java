package com.sydalia.infra.sts.requests;

import com.sydalia.infra.sts.core.i3fp.InsightFocalServerPullTask;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * will be called when a new data added to queue
 * 
 */
public class RequestNewDataNotification implements InterfaceRequestXml
{
    /**
     * request type.
     */
    public static final String REQUEST_TYPE = "new-data-notification";
    
    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(org.jdom.Element, org.jdom.Element)
     */
    public void doWork(Element request, Element responce) throws Throwable
    {
        InsightFocalServerPullTask.notifyNewData(); 
    }

    /** 
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream()
     */
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }

    
}
