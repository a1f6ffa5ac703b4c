package com.sydalia.infra.ui.requests;

import com.sydalia.infra.ui.core.UiAccessManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Answers whether the logged-in user has full access to the UI element named in ui-identifier.
 */
public class RequestCheckUiAccess implements InterfaceRequestXml
{

    public final static String REQUEST_TYPE = "check-ui-access";

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        UiAccessManager.getInstance().checkAccess(request, response);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }
}
