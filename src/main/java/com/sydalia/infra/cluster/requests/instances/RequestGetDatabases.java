/*
 * Handles the get-databases request. It checks permission, takes the proxy that RequestHelper
 * resolves from the GuiApi session, and writes the databases found there as XML in the default
 * language.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Databases;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

/**
 * Returns the databases found on the proxy of the session's cluster or process.
 */
public class RequestGetDatabases extends GuiApi {

    public static final String REQUEST_TYPE = "get-databases";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        RequestHelper.verifyPermissions(request);

        // The helper is built from getSession(), not the request element, so a cluster held in
        // that session takes priority over the process proxy.
        Databases databases = new Databases(new RequestHelper(getSession()).getProxy());
        response.addContent(databases.toXml(UiLanguage.DEFAULT));
    }
}
