/*
 * Returns the Dashboard kept in the caller's session unless a reload is forced. Otherwise it reads
 * the two report flags and the proxy alias from the request, builds a new Dashboard and stores it
 * in the session for later calls.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

/**
 * Builds the Dashboard of a session, or returns the one already kept in it
 */
public class DashboardFactory {

    /** Get a Dashboard object for this user */
    public static Dashboard getDashboard (Element request,boolean forceReload) throws PssInternalException {
        Session session = GuiApi.getSession (request);
        Dashboard dashboard = (Dashboard) session.getSessionObject (Dashboard.class, false);

        // A kept dashboard is reused even if this request's flags or proxy alias differ from the
        // ones it was built with; only forceReload rebuilds it.
        if (dashboard != null && forceReload == false)
            return dashboard;

        UiLanguage ui = new UiLanguage (request);
        boolean reportOnStoppedAgent = getGuiFieldAsBoolean (request,"report-stopped-agents");
        boolean reportNoLoad = getGuiFieldAsBoolean (request,"report-no-load");
        DbProxy proxy = null;
        String proxyNameOrAll = request.getChildText("proxy-alias");
        // A missing or empty alias, or one equal to the localized text of the ALL code, leaves
        // proxy null; any other alias is loaded through DbProxy.loadByAlias.
        if (new EnhancedString(proxyNameOrAll).isEmptyOrNull() == false && proxyNameOrAll.equals (Code.ALL.getResourceTextSafe(ui)) == false)
            proxy = DbProxy.loadByAlias(proxyNameOrAll, true);
        
        dashboard = new Dashboard(ui,new UserPermissionsManager (request),reportOnStoppedAgent,reportNoLoad,proxy);
        // Replaces the session's Dashboard, so the next call without forceReload returns this one.
        session.setSessionObjectByClass (dashboard);
        return dashboard;
    }
    private static boolean getGuiFieldAsBoolean (Element request,String field) throws PssInternalException {
        // Both flag fields must be present in the request; only "Y" or "y" gives true, and any
        // other text gives false.
        String value = XMLUtility.getChildTextMandatory (request,field);
        if (value.equalsIgnoreCase ("Y") == true)
            return true;
        return false;
    }
}
