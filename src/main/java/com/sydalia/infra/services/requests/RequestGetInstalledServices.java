/*
 * Builds the answer to the installed-services request by walking the list from ServicesControl and
 * writing each entry as a row of three text fields under one rowset element; no returned stream is
 * produced.
 */
package com.sydalia.infra.services.requests;

import com.sydalia.infra.services.core.ServiceData;
import com.sydalia.infra.services.core.ServicesControl;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Handles "get-installed-services": one row per service psin_infra lists, with its name, init file
 * and start name.
 */
public class RequestGetInstalledServices implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "get-installed-services";

    @Override
    public InputStream getReturnedStream() throws Exception
    {
        // Null, because all output goes into the response element.
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        // An empty service list still yields an empty rowset, so the response holds one rowset
        // whenever the loop completes.
        Element rowset = new Element("rowset");
        for (ServiceData serviceData : new ServicesControl().getServices())
        {
            Element row = new Element("row");
            row.addContent(new Element("service-name").setText(serviceData.getServiceName()));
            row.addContent(new Element("service-init-file").setText(serviceData.getServiceInitFile()));
            row.addContent(new Element("service-start-name").setText(serviceData.getServiceStartName()));
            rowset.addContent(row);
        }
        response.addContent(rowset);
    }
}
