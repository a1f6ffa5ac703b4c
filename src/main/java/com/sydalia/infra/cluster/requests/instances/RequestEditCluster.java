/*
 * Changes a cluster's instances from a GUI request. After the permission check, the instance ids
 * from RequestHelper are passed to update on the cluster loaded by its numeric cluster-id. Nothing
 * is written to the response.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestEditCluster extends GuiApi {

    public static final String REQUEST_TYPE = "edit-cluster";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        //Verifying permissions:
        RequestHelper.verifyPermissions(request);

        //Getting parameters:
        LinkedList<Integer> instances = RequestHelper.getInstances(request);
        // The instances are read before the id, so a malformed instance list fails before the
        // cluster is looked up.
        String id = XMLUtility.getChildTextMandatory(request, "cluster-id");

        //Updating cluster in database:
        Cluster cluster = new Cluster(Integer.parseInt(id));
        // If cluster-id is not numeric, Integer.parseInt fails first and update never runs.
        cluster.update(instances);
    }

}
