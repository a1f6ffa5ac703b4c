/*
 * Streams the cluster's server list to the output instead of building an XML response. Permission
 * is checked first. RequestHelper then loads the DbCluster from the request's session, and
 * ClusterServers.list writes the result in the request's UI language.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Lists the servers of the session's cluster (or the values of one column of that list).
 */
public class RequestGetClusterServers implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-cluster-servers";

    @Override
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
        RequestHelper.verifyPermissions(request);
        ClusterServers servers = new ClusterServers(new RequestHelper(request).getDbCluster());
        // Unlike get-databases, this uses the language read from the request rather than
        // UiLanguage.DEFAULT.
        servers.list(request, new UiLanguage(request), output);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // Returns null because writeStreamingResult has already written the result to the given
        // output.
        return null;
    }
}
