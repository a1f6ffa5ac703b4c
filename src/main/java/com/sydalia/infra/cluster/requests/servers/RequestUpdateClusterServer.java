/*
 * Handles update-cluster-server. It checks permission, reads server-id and selected, and loads
 * that server and the session's cluster. It then adds the server to the cluster's servers or
 * removes it, and leaves the response element empty.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * Connects a server to the session's cluster (with its action items) when "selected" is true,
 * otherwise disconnects it.
 */
public class RequestUpdateClusterServer extends GuiApi {

    public static final String REQUEST_TYPE = "update-cluster-server";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        RequestHelper.verifyPermissions(request);

        int serverId = XMLUtility.getChildTextMandatoryAsInt(request, "server-id");
        // When selected is absent it defaults to true, so a request carrying only server-id adds
        // the server.
        boolean selected = XMLUtility.getChildTextAsBooleanWithDefault(request, "selected", true);

        DbServer dbServer = DbServer.loadById(serverId, true);
        ClusterServers servers = new ClusterServers(new RequestHelper(request).getDbCluster());
        // The server is loaded before the cluster, so both lookups run whichever branch is taken.
        if (selected) {
            servers.add(dbServer);
        } else {
            servers.remove(dbServer);
        }
    }
}
