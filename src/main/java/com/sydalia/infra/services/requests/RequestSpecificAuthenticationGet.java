/*
 * Appends to the response the XML of each listed service's specific authentication configuration,
 * one block per service in request order, so a service listed twice appears twice.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestSpecificAuthenticationGet extends RequestSpecificAuthenticationAbstract
{
    public static final String REQUEST_TYPE = "get-specific-authentication";

    @Override
    protected void handleService(String serviceName, Element response) throws PssInternalException
    {
        ServiceConfiguration configuration = ServiceConfiguration.getSpecificConfiguration(serviceName);
        response.addContent(configuration.toXml());
    }
}
