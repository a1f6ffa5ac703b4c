/*
 * Answers whether a role's first permission applies to every proxy, by writing an all-selected
 * element holding true or false. The role is looked up by id and checked against the requested
 * scope. When the role is missing, belongs to another scope or has no permissions, the answer
 * falls back to true.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetRoleHasAllProxies implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-role-proxies-all-selected";

    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {
     
        Element permitted = new Element("all-selected");
        
        String roleId = RequestsCommonData.getRoleId(request);
        
        Role role = Roles.getInstance().getById(roleId);
        String scope = RequestsCommonData.getScope(request, true);
        
        // The size check guards the getFirst call against an empty list. The scope test compares
        // the resource type's string form with the scope text, and only the first permission is
        // checked on all proxies.
        if(role!=null && role.getResourceType().toString().equals(scope) &&  role.getPermissions().size() > 0){
            response.addContent(permitted.setText(Boolean.toString(role.checkPermissionOnAllResources(role.getPermissions().getFirst(), ResourceTypeProxy.getInstance())))); 
        }else{
            response.addContent(permitted.setText(Boolean.TRUE.toString())); 
        }
    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
