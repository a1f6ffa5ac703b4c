package com.sydalia.infra.setup.requests;

import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Keeps the address a server's listener binds to (the server's full name, or empty for every
 * address) in its infra/setup.xml. The sender restarts the agent afterwards.
 */
public class RequestBindUpdate implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "bind-update";

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        SetupFile.updateBindListenerAddress(request.getChildText(SetupFile.ELEMENT_BIND));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
}
