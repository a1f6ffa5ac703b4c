/*
 * Base for per-service authentication requests: doWork walks the children of the request's
 * services element and calls handleService with each child's text, in document order.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public abstract class RequestSpecificAuthenticationAbstract implements InterfaceRequestXml
{
    protected abstract void handleService(String serviceName, Element response) throws PssInternalException;

    @Override
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        Element services = request.getChild("services");

        // An exception from handleService propagates at once, so services after the failing one
        // are not handled.
        for (Element service : XMLUtility.getChildren(services))
        {
            String serviceName = service.getText();
            handleService(serviceName, response);
        }
    }
}
