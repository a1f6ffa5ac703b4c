package com.sydalia.shared.util.requests;

import java.io.InputStream;

import org.jdom.Element;

/**
 * An XML request that also reads the raw stream sent after the request XML. Request calls this
 * doWork instead of the one of InterfaceRequestXml.
 */
public interface InterfaceRequestXmlAndStream extends InterfaceRequestXml
{
    public void doWork(Element request, InputStream in, Element response) throws Throwable;
}
