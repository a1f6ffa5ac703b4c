/*
 * Creates a cluster from a GUI request. After the permission check, it reads the mandatory
 * cluster-name and the instance ids collected by RequestHelper, and passes both to Cluster.add.
 * Nothing is written to the response.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestAddCluster extends GuiApi {

    public static final String REQUEST_TYPE = "add-cluster";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        //Verifying privilege:
        RequestHelper.verifyPermissions(request);

        //Getting parameters:
        String name = XMLUtility.getChildTextMandatory(request, "cluster-name");
        // The ids come from RequestHelper and are handed to Cluster.add unchanged.
        LinkedList<Integer> instances = RequestHelper.getInstances(request);

        //Creating cluster in database:
        Cluster.add(name, instances);
    }
}
