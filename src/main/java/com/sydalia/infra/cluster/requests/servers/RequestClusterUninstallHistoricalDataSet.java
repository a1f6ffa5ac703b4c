/*
 * Stores the user's show-historical-data choice in the session, where RequestClusterUninstall and
 * RequestClusterUninstallSummary read it later. Nothing is returned.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestClusterUninstallHistoricalDataSet implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "cluster-uninstall-set-historical-data";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // The value is mandatory, so a request without it fails before the session is changed.
        boolean showHistorical = XMLUtility.getChildTextMandatoryAsBoolean(
                request, "show-historical-data");

        //Saving to session:
        Session session = GuiApi.getSession(request);
        // This overwrites any earlier choice stored under the same key in the session.
        session.setSessionObject("show-historical-data", showHistorical);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
