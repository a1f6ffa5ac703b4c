/*
 * Handles the "rename-server" XML request. It reads the proxy alias, old and new server names,
 * user id and a required keep-full boolean, then constructs and invokes a RenameServer with them.
 * The response element is not written and no stream is returned.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRenameServer implements InterfaceRequestXml {
    
    public static final String REQUEST_TYPE = "rename-server";
    
    public static final String PROXY = "proxy";
    public static final String OLD_NAME = "old-name";
    public static final String NEW_NAME = "new-name";
    public static final String KEEP_FULL = "keep-full";
    public static final String USER_ID = "user-id";

    @Override
    public void doWork(Element req, Element resp) throws Throwable {
        // The "proxy" child holds an alias here, not a numeric id as in the move-focal request.
        String proxyAlias = XMLUtility.getChildTextMandatory(req,PROXY);
        String oldName = XMLUtility.getChildTextMandatory(req,OLD_NAME);
        String newName = XMLUtility.getChildTextMandatory(req,NEW_NAME);
        String userId = XMLUtility.getChildTextMandatory(req,USER_ID);
        // keep-full must be present and parse as a boolean; it is passed on as keepOldFullName.
        boolean keepOldFullName = XMLUtility.getChildTextMandatoryAsBoolean(req,KEEP_FULL);

        new RenameServer(proxyAlias, oldName, newName, userId, keepOldFullName).invoke();
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
