/*
 * Applies a specific authentication configuration, built from the whole request, to each listed
 * service, then reinstalls that service using its init file.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceConfiguration;
import com.sydalia.infra.services.core.ServiceData;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestSpecificAuthenticationChange extends RequestSpecificAuthenticationAbstract
{
    public static final String REQUEST_TYPE = "change-specific-authentication";

    /**
     * Set by doWork before the base loop runs. handleService relies on it, so handleService must
     * not be called before doWork.
     */
    private ServiceConfiguration m_serviceConfiguration;

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        m_serviceConfiguration = new ServiceConfiguration(request);
        super.doWork(request, response);
    }

    @Override
    protected void handleService(String serviceName, Element response) throws PssInternalException
    {
        try
        {
            // The configuration is updated before the service lookup, so it is written even when
            // the service is then reported as not existing.
            m_serviceConfiguration.updateSpecificConfiguration(serviceName);
            ServicesControl servicesControl = new ServicesControl();
            LinkedList<ServiceData> servicesData = servicesControl.getServices();
            ServiceData serviceData = getServiceData(servicesData, serviceName);
            if (serviceData == null)
            {
                InfraException infraException = new InfraException(17732, "Service not exists");
                infraException.setParameter("service-name", serviceName);
                throw infraException;
            }

            servicesControl.reinstallService(serviceName, serviceData.getServiceInitFile());
        }
        catch (Exception e)
        {
            // Every exception, including the 17732 one thrown above, is wrapped here under the
            // same message.
            InfraException infraException = new InfraException(e, "Unable to update services authentication");
            infraException.setErrorNumberIfNotSet(17702);
            throw infraException;
        }
    }

    private ServiceData getServiceData(LinkedList<ServiceData> servicesData, String serviceName)
    {
        for (ServiceData serviceData : servicesData)
        {
            // This is a suffix match that returns the first hit in list order. For example, a
            // request for agent matches a service named prod_agent, and equally one named myagent.
            if (serviceData.getServiceName().endsWith(serviceName))
            {
                return serviceData;
            }
        }

        return null;
    }
}
