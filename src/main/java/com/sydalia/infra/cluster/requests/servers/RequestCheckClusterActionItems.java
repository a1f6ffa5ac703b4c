/*
 * Answers the check-cluster-action-items request with a has-action-items element. Its text is
 * "true" or "false", as ClusterServers reports for the DbCluster that RequestHelper loads from the
 * request's session.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Tells whether the servers of the session's cluster have action items to perform.
 */
public class RequestCheckClusterActionItems implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "check-cluster-action-items";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // getDbCluster reads the proxy, technology and cluster name from the session, and throws
        // InfraException when the session holds neither a cluster nor an app-tier process.
        ClusterServers servers = new ClusterServers(new RequestHelper(request).getDbCluster());
        response.addContent(new Element("has-action-items").setText(Boolean.toString(servers.hasActionItems())));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // Returns null because the whole answer is in the XML response.
        return null;
    }
}
