/*
 * Handles the load-application request on the main server: it loads the environment by the
 * mandatory id, records an edit entry in the audit log, and replies with the environment's details
 * built from that environment, the request's tree root, the user and the UI language.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestLoadApplication implements InterfaceRequestXml
{
    public static final String REQUEST_CODE = "load-application";

    @Override
    public InputStream getReturnedStream() throws Throwable
    {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable
    {
        MainInformation.verifyMainServer();
        
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);

        int environmentId = XmlUtility.getChildTextMandatoryAsInt(request, "application-id");
        // Loads with the flag set, unlike the create handler, and the name is then read directly
        // for the audit entry.
        DbEnvironment dbEnvironment = DbEnvironment.loadById(environmentId, true);

        TreeNodeRoot nodeRoot = RequestHelper.getTreeNodeRoot(request);

        // The audit entry is written before the details are built, so it is logged even if
        // building the reply fails.
        Auditing.log(userId, "edit application " + dbEnvironment.getName());

        ApplicationDetails details = new ApplicationDetails(dbEnvironment, true, nodeRoot, userId, language);
        response.addContent(details.toXml());
    }
}
