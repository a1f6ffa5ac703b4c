/*
 * Streams the instance list for one database straight to the output, after the permission check.
 * The cluster comes from the session rather than the request, and is combined with the request's
 * proxy and the database id and name to build the Instances that print themselves.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.cluster.core.instances.Instances;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetInstancesPerDatabase implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-instances-per-database";

    @Override
    public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
        RequestHelper.verifyPermissions(request);

        Session session = GuiApi.getSession(request);
        // RequestLoadCluster stores the Cluster in the session under its class, so this list is
        // built against the cluster most recently loaded in the same session.
        Cluster cluster = (Cluster) session.getSessionObject(Cluster.class, false);
        RequestHelper helper = new RequestHelper(request);
        String databaseId = XMLUtility.getChildTextMandatory(request, "id");
        String databaseName = XMLUtility.getChildTextMandatory(request, "name");

        // The database id is passed on as raw text, exactly as it appeared in the request.
        Instances instances = new Instances(helper.getProxy(), databaseId, databaseName, cluster);
        instances.print(request, output);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
