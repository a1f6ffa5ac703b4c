/*
 * Builds the localized summary text shown before a cluster is uninstalled. The public doWork reads
 * the cluster id and the session's show-historical-data flag and loads the cluster. The private
 * doWork then picks a message by that flag, fills it in and stores the text in the m_defaults
 * field. The public doWork returns that field as a collection parameter named summary. The
 * instance list in the text is the comma-separated nice strings of the cluster's instances.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClusterUninstallSummary implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "get-cluster-uninstall-summary";

    /**
     * Filled by the private doWork and read right after it within the same public call.
     */
    private SetupParameters m_defaults;

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        int clusterId = XMLUtility.getChildTextMandatoryAsInt(request, "cluster-id");
        Session session = GuiApi.getSession(request);
        // Set earlier in the session by RequestClusterUninstallHistoricalDataSet; the value is
        // unboxed from Boolean.
        boolean showHistorical = (Boolean) session.getSessionObject("show-historical-data", true);
        DbCluster dbCluster = DbCluster.loadById(clusterId, true);

        ComplexParameter parameter = new ComplexParameter("summary", "");
        String[] names = new String[] { "summary" };

        UiLanguage language = new UiLanguage(request);
        doWork(dbCluster, showHistorical, language);
        // The final false marks the summary parameter as not enabled.
        response.addContent(parameter.toCollectionXmlFormat(m_defaults, false, names, false));
    }

    private void doWork(DbCluster dbCluster,
                        boolean showHistorical,
                        UiLanguage language) throws PssInternalException {
        m_defaults = new SetupParameters();
        UiMessage message;
        // Message 17727 is used when historical data is shown. Message 17728 is used otherwise and
        // also carries the purge-enabled text of the cluster's proxy.
        if (showHistorical) {
            message = new UiMessage(17727, "instance data purge enabled");
        } else {
            message = new UiMessage(17728, "historical data is available");
            // The purge-enabled string is localized with the request's language.
            String enabled = Summary.getPurgeEnabledString(language, dbCluster.getProxy());
            message.setParameter("enabled", enabled);
        }

        // The technology code, cluster name and instance list are filled in for both messages.
        message.setParameter("technology-code", dbCluster.getTechnology().getCode());
        message.setParameter("cluster-name", dbCluster.getName());
        message.setParameter("instances", getInstances(dbCluster, showHistorical));
        // The text is rendered in the request's language before being stored as the summary
        // default.
        m_defaults.setParameter("summary", message.getText(language, true));
    }

    private String getInstances(DbCluster dbCluster,
                                boolean showHistorical) throws PssInternalException {
        String text = "";
        boolean first = true;
        // With historical data shown, getInstances is called with false. Without it, the call
        // passes true.
        boolean includeUnmonitored = !showHistorical;
        DbInstances instances = dbCluster.getInstances(includeUnmonitored);
        // The first element gets no separator, so instances A, B and C give "A, B, C", and an
        // empty cluster gives an empty string.
        for (DbInstance dbInstance : instances) {
            if (first) {
                first = false;
            } else {
                text += ", ";
            }
            text += dbInstance.getNiceString();
        }
        return text;
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
