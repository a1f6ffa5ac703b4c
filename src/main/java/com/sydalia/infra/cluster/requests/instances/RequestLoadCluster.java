/*
 * Loads a cluster by the numeric cluster-id after the permission check and returns its XML. It
 * also stores the cluster in the session under its class, where later requests such as
 * get-instances-per-database read it.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestLoadCluster extends GuiApi {

    public static final String REQUEST_TYPE = "load-cluster";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        //Verifying permission:
        RequestHelper.verifyPermissions(request);

        //Getting parameters:
        String id = XMLUtility.getChildTextMandatory(request, "cluster-id");

        //Getting cluster from database by id:
        Cluster cluster = new Cluster(Integer.parseInt(id));
        // The XML is rendered in UiLanguage.DEFAULT, not in a language taken from the request.
        response.addContent(cluster.toXml(UiLanguage.DEFAULT));
        // Stored after the XML is added, so a failing toXml leaves the previously loaded session
        // cluster in place.
        getSession().setSessionObjectByClass(cluster);
    }
}
