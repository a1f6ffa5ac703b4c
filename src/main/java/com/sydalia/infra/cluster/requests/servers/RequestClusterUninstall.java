/*
 * Uninstalls a cluster as a GUI request that reports progress. It reads the show-historical-data
 * choice from the session, which the set-historical-data request stores, and gets the logged-in
 * user and the cluster by id. The cluster's uninstall returns action items. These are saved to the
 * session and announced to parallel sessions as ACTION_ITEMS. Then they are added to the response,
 * and progress is marked complete.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.Cluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestClusterUninstall extends GuiApiProgress {

    public static final String REQUEST_TYPE = "cluster-uninstall";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        Session session = GuiApi.getSession(request);
        // The session value is cast to Boolean and unboxed into a primitive.
        boolean showHistoricalData = (Boolean) session.getSessionObject("show-historical-data", true);

        //Getting user:
        User user = RequestsCommonData.getUserLoggedIn(request);

        //Getting cluster:
        int clusterId = XMLUtility.getChildTextMandatoryAsInt(request, "cluster-id");
        DbCluster dbCluster = DbCluster.loadById(clusterId, true);
        Cluster cluster = new Cluster(dbCluster);

        //Performing uninstall:
        ActionItems items = cluster.uninstall(showHistoricalData, user.getKey(), this);
        items.saveToSession(this);
        ParallelRequest information = new ParallelRequest(session.getId(), ParallelAction.ACTION_ITEMS);
        // The items are saved to the session before the parallel-session update, so the update
        // refers to items already stored.
        ParallelSessions.getInstance().update(information);

        //Preparing response:
        EntryActionItems.addActionItemsForGuiInResponse(items, response);
        // Completion is reported only after the response holds the action items.
        GuiApiProgress.updateProgressCompleted(this);
    }

}
