/*
 * Handles the delete-role request by reading the logged-in user and the role id from the request,
 * then asking the Roles singleton to delete that role on the user's behalf; the response element
 * is never touched.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteRole implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "delete-role";


    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        User user = RequestsCommonData.getUserLoggedIn(request);
        String roleId = RequestsCommonData.getRoleId(request);
               
        // Integer.parseInt throws NumberFormatException when the role id is not a decimal integer,
        // so a malformed id fails before any deletion is attempted.
        Roles.getInstance().deleteRole(Integer.parseInt(roleId), user);

    }

    /**
     * no response, error returned in exception
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
