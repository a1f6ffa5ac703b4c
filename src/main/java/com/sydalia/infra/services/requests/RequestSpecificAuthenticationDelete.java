/*
 * Deletes the specific authentication configuration of each service listed in the request through
 * a static ServiceConfiguration call; nothing is added to the response.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class RequestSpecificAuthenticationDelete extends RequestSpecificAuthenticationAbstract
{
    public static final String REQUEST_TYPE = "delete-specific-authentication";

    @Override
    protected void handleService(String serviceName, Element response) throws PssInternalException
    {
        ServiceConfiguration.deleteSpecificConfiguration(serviceName);
    }
}
