/*
 * Answers get-cluster-name with a cluster-name element that holds the cluster-name parameter of
 * the session's app-tier process.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Returns the cluster name of the app-tier process held in the request's session.
 */
public class RequestGetClusterName implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "get-cluster-name";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // A process stored by saveProcess is used first, then the session's first app-tier
        // process. If there is neither, InfraException is thrown.
        String clusterName = new RequestHelper(request).getClusterName();
        response.addContent(new Element("cluster-name").setText(clusterName));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
