/*
 * Handles the change-authentication request: it takes the authentication element from the request,
 * applies it as the general service authentication, then reinstalls the services.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGeneralAuthenticationChange implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "change-authentication";

    @Override
    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        try
        {
            Element authentication = request.getChild("authentication");
            // JDOM detach removes the element from the request tree before it is handed to
            // ServiceConfiguration. If the authentication child is missing, getChild returns null,
            // and the resulting NullPointerException is not wrapped below.
            authentication.detach();

            ServiceConfiguration serviceConfiguration = new ServiceConfiguration(authentication);
            serviceConfiguration.updateServiceAuthentication();
            new ServicesControl().reinstallServices();
        }
        catch (PssInternalException pe)
        {
            // Only PssInternalException is wrapped, as error 17702; other throwables propagate
            // unchanged.
            InfraException exception = new InfraException(pe, "Unable to update services authentication");
            exception.setErrorNumber(17702);
            throw exception;
        }
    }
}
