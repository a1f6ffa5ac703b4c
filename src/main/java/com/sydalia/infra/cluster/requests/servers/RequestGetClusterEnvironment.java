/*
 * Returns the name of a cluster's environment. The name is taken from the first app tier of the
 * cluster's first instance, with instances fetched by getInstances(true).
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetClusterEnvironment implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "get-cluster-environment";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        int clusterId = XMLUtility.getChildTextMandatoryAsInt(request, "cluster-id");
        DbCluster dbCluster = DbCluster.loadById(clusterId, true);
        // The first instance's first app tier stands for the whole cluster, so an environment that
        // differs on other instances is not reported.
        DbInstance dbInstance = dbCluster.getInstances(true).getFirst();
        DbAppTier dbAppTier = dbInstance.getAppTiers().getFirst().getAppTier();
        String environment = dbAppTier.getEnvironment().getName();
        // The answer is a single environment-name element holding the name text.
        response.addContent(new Element("environment-name").setText(environment));
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
