package com.sydalia.shared.util.requests;

import org.jdom.Element;

/**
 * A request answered with XML: doWork adds its answer to the response element.
 */
public interface InterfaceRequestXml extends InterfaceRequestBinaryStream
{
    public void doWork(Element request, Element response) throws Throwable;
}
