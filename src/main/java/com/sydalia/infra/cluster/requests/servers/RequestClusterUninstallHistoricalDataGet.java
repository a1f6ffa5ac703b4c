/*
 * Builds the show-historical-data option for the cluster uninstall dialog. The option is enabled
 * and defaults to true only when getInstances(false) returns at least one instance; otherwise it
 * is disabled and false. The private doWork fills the fields m_defaults and m_enabled, and the
 * public doWork then reads them, so each call keeps state in the object and the private step must
 * run first.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClusterUninstallHistoricalDataGet implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "cluster-uninstall-get-historical-data";

    /**
     * Holds the default show-historical-data value set by the private doWork for the current call.
     */
    private SetupParameters m_defaults;

    /**
     * Set together with m_defaults and passed as the enabled flag of the returned parameter.
     */
    private boolean m_enabled;

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        int clusterId = XMLUtility.getChildTextMandatoryAsInt(request, "cluster-id");
        // An unknown id makes getClusterSafe throw InfraException 17920 with the close-GUI flag,
        // before any field is touched.
        DbCluster dbCluster = RequestGetClusterInstance.getClusterSafe(clusterId);
        ComplexParameter parameter = new ComplexParameter("show-historical-data", "");
        String[] names = new String[] { "show-historical-data" };

        //Performing work:
        doWork(dbCluster);
        // m_defaults and m_enabled must already be set by the call above, or the previous call's
        // values or nulls would be used.
        response.addContent(parameter.toCollectionXmlFormat(
                m_defaults, false, names, m_enabled));
    }

    /**
     * Not determining if there is historical data.
     * Enabled only when the cluster has monitored instances.
     *
     * @param dbCluster cluster.
     * @throws PssInternalException db exception.
     */
    private void doWork(DbCluster dbCluster) throws PssInternalException {
        m_defaults = new SetupParameters();
        DbInstances monitoredInstances = dbCluster.getInstances(false);
        // A cluster with two listed instances gives enabled=true and default true; a cluster with
        // none gives enabled=false and default false.
        if (monitoredInstances.size() > 0) {
            m_enabled = true;
            m_defaults.setParameter("show-historical-data", true);
        } else {
            m_enabled = false;
            m_defaults.setParameter("show-historical-data", false);
        }
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
