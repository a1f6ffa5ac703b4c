package com.sydalia.infra.setup.requests;

import com.sydalia.infra.setup.core.server.ServerCheckOnProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Runs, on this proxy, the installation check of a server that ServerCheckOnProxy asked for.
 */
public class RequestServerCheck implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "check-server";

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        ServerCheckOnProxy.checkOnProxyJvm(request, response);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
}
