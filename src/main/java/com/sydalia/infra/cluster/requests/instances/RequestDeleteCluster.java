/*
 * Deletes the cluster whose id is given in cluster-id, but only after the permission check passes.
 * It writes nothing to the response and returns no stream.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteCluster implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "delete-cluster";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        //Verifying permissions:
        RequestHelper.verifyPermissions(request);

        //Getting parameters:
        String id = XMLUtility.getChildTextMandatory(request, "cluster-id");

        //Getting and deleting cluster:
        Cluster cluster = new Cluster(Integer.parseInt(id));
        // A cluster-id that is not a whole number fails at Integer.parseInt above with
        // NumberFormatException, so no delete is attempted.
        cluster.delete();
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }


}
