/*
 * Runs a dormant install for one server. realDoWork reads the server alias, full name, port and
 * user id, builds override and settings objects from the same request element, runs
 * DormantInstall, and reports whether any action items resulted. It extends MainRedirectedRequest
 * and supplies the request type and service id through the two overrides.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.core.dormant.DormantInstall;
import com.sydalia.infra.setup.core.dormant.DormantOverride;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestDormantInstall extends MainRedirectedRequest
  {

    public static final String REQUEST_TYPE = "dormant-install";
    /**
     * Names of the request children read by realDoWork. ITEMS_EXIST names the single element added
     * to the response.
     */
    public static final String SERVER_ALIAS = "server-alias";
    public static final String SERVER_FULL_NAME = "server-full-name";
    public static final String SERVER_PORT = "server-port";
    public static final String USER_ID = "user-id";
    public static final String ITEMS_EXIST = "action-items-exist";

    @Override
    protected String getRequestType()
      {
        return REQUEST_TYPE;
      }

    @Override
    protected String getServiceId()
      // ----------------------------
      {
        return "in-setup-simple";
      }

    @Override
    protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
      // ----------------------------------------------------------------------------------
      {
        String userId = XMLUtility.getChildTextMandatory(request, USER_ID);
        String serverAlias = XMLUtility.getChildTextMandatory(request, SERVER_ALIAS);
        String serverFullName = XMLUtility.getChildTextMandatory(request, SERVER_FULL_NAME);
        int serverPort = XMLUtility.getChildTextMandatoryAsInt(request, SERVER_PORT);
        // DormantOverride and DormantSettings each read their own parts of the same request
        // element.
        DormantOverride override = new DormantOverride(request);
        DormantSettings settings = new DormantSettings(request);
        // sendingProxyId comes from the caller of realDoWork and is handed on unchanged, together
        // with the user id.
        DormantInstall dormant = new DormantInstall(serverAlias, serverFullName, serverPort, override, settings, sendingProxyId, userId);
        ActionItems items = dormant.install();
        boolean exists = false;
        // Only the count matters: one or more items gives true and none gives false. The items
        // themselves are not returned.
        if (items.getSize() > 0)
          {
            exists = true;
          }
        // Boolean.toString gives the lower-case text "true" or "false".
        response.addContent(new Element(ITEMS_EXIST).setText(Boolean.toString(exists)));
      }
  }
