/*
 * Handles the "relocate-root" XML request. It reads four required children (user id, proxy alias,
 * server and new path) and constructs and invokes a RelocateI3Root with them. The response element
 * is not written and no stream is returned.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.infra.renamemove.core.server.RelocateI3Root;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestRelocateRoot implements InterfaceRequestXml {
    
    public static final String REQUEST_TYPE = "relocate-root";
    
    public static final String USER_ID = "user-id";
    public static final String PROXY_ALIAS = "proxy-alias";
    public static final String SERVER = "server";
    public static final String NEW_PATH = "new-path";

    @Override
    public void doWork(Element req, Element resp) throws Throwable {
        String userId = XMLUtility.getChildTextMandatory(req,USER_ID);
        String proxyAlias = XMLUtility.getChildTextMandatory(req,PROXY_ALIAS);
        String server = XMLUtility.getChildTextMandatory(req,SERVER);
        String newPath = XMLUtility.getChildTextMandatory(req,NEW_PATH);

        // The constructor's argument order differs from the order the fields are read: proxy
        // alias, server, new path, then user id.
        new RelocateI3Root(proxyAlias, server, newPath, userId).invoke();
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
