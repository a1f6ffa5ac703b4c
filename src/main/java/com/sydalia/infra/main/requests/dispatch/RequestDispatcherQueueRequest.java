package com.sydalia.infra.main.requests.dispatch;

import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.main.core.dispatch.RequestDispatcherParameters;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.streams.EnhancedObjectStream;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs on the main: queues the request message that a non-main JVM sent (as a serialized
 * RequestDispatcherParameters) on the request queue of its proxy.
 */
public class RequestDispatcherQueueRequest implements InterfaceRequestXmlAndStream {
    public static final String REQUEST_TYPE = "request-dispatcher-queued";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
    }

    @Override
    public void doWork(Element request, InputStream in, Element response) throws Throwable {
        MainThread.verifyMainJvm();
        RequestDispatcherParameters parameters = (RequestDispatcherParameters) EnhancedObjectStream.getObjectFromStream(in);
        // Queued only on a main thread; otherwise the dispatcher would send it to the main again.
        MainThread.setMainThread(true);
        RequestDispatcher.sendAndReceive(parameters.getProxyId(), parameters.getRequestMessage(), true);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
