/*
 * Handles the add-new-role request. It reads the logged-in user, role name, scope, permissions,
 * resources and proxy nodes from the request. It hands them to the Roles instance of the calling
 * thread and writes nothing to the answer.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

public class RequestAddNewRole implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "add-new-role";

    @Override
    public void doWork(Element in, Element out) throws Throwable {

        User user = RequestsCommonData.getUserLoggedIn(in);
        String roleName = RequestsCommonData.getRoleName(in);
        // The scope must be non-null, since addNewRole compares it with equalsIgnoreCase.
        String roleScope = RequestsCommonData.getScope(in, true);
        List<Permission> permissions = RequestsCommonData.getPermissions(in);
        List<Resource<?>> resources = RequestsCommonData.getResources(in);
        List<DbProxy> proxies = RequestsCommonData.getNodes(in);
        // This overload always clears CacheManager after the role is stored.
        Roles.getInstance().addNewRole(roleName, roleScope, permissions, resources, proxies, user);
    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
