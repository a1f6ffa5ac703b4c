/*
 * Request handler that reports whether the thread handling it is marked as the main thread, as a
 * boolean element in the response.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Answers whether the thread running the request is marked main:
 * &lt;is-main-thread&gt;true|false&lt;/is-main-thread&gt;.
 */
public class RequestIsMainThread implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "is-main-thread";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // The reply element reuses the request type as its name, and Boolean.toString gives
        // exactly true or false.
        response.addContent(new Element(REQUEST_TYPE).setText(Boolean.toString(MainThread.isMainThread())));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
