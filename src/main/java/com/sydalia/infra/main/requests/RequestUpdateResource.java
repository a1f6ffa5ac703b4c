/*
 * Receives UI resource text as a stream and saves it in this proxy's JVM; all the work happens in
 * the stream variant of doWork.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.ui.ResourceUpdater;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Stores on this proxy the UI resource text that ResourceUpdater.sendToProxy sent.
 */
public class RequestUpdateResource implements InterfaceRequestXmlAndStream {
    public static final String REQUEST_TYPE = "update-ui-resource";

    /**
     * Left empty because the resource arrives only in the stream, which the three-argument doWork
     * handles.
     */
    @Override
    public void doWork(Element request, Element response) throws Throwable {
    }

    @Override
    public void doWork(Element request, InputStream in, Element response) throws Throwable {
        ResourceUpdater.produce(in).saveInProxyJvm();
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
