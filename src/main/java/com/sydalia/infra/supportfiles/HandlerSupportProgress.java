/*
 * Routes support-file requests that run under progress handling. fillRequestsTable maps three
 * request type names to the request classes that serve them. checkSupportPermission is a static
 * check on a request element: it gets the logged-in user from that element and requires
 * administrate-execute permission on the technology resource whose ID is "IN".
 */
package com.sydalia.infra.supportfiles;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.supportfiles.requests.RequestGetFile;
import com.sydalia.infra.supportfiles.requests.RequestMakeSupport;
import com.sydalia.infra.supportfiles.requests.RequestRemoveSupportFile;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import org.jdom.Element;

/**
 * Progress handler for Support Files
 * 
 */
public class HandlerSupportProgress extends ProgressHandler
{
    /**
     * service id.
     */
    public static final String SERVICE_ID = "in-support";
    
    /**
     * ctor.
     * @throws PssInternalException .
     */
    public HandlerSupportProgress() throws PssInternalException
    {
        super();
    }

    /**
     * @see com.sydalia.shared.util.requests.progress.ProgressHandler#fillRequestsTable()
     */
    protected void fillRequestsTable() throws PssInternalException
    {
        // Each string is the request type name a caller sends, and the class beside it handles
        // requests of that type.
        addRequestType("make-support", RequestMakeSupport.class);
        addRequestType("get-support-file", RequestGetFile.class);
        addRequestType("remove-support-file", RequestRemoveSupportFile.class);
    }

    /**
     * check for the needed security premissions.
     * @param i_request .
     * @throws PssInternalException .
     */
    public static void checkSupportPermission(Element i_request) throws PssInternalException
    {
        // Any failure to find the user or to satisfy the permission surfaces as a
        // PssInternalException from this method.
        RequestsCommonData.getUserLoggedIn(i_request)
                .verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, 
                                  ResourceTypeTechnology.getInstance().getResourceById("IN"));
    }

}
