/*
 * Writes an all-permitted element telling whether the role has any permission that applies to all
 * resources, as reported by hasAnyPermissionOnAllResources. Only the role id is read, and the
 * scope is not consulted.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;

import org.jdom.Element;

public class RequestPermittedOnAllResources implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "permitted-on-all-resources";

    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {
     
        Element permitted = new Element("all-permitted");
        
        String roleId = RequestsCommonData.getRoleId(request);
        
        Role role = Roles.getInstance().getById(roleId);
        
        // An unknown role id answers true and returns early, so no permission check runs.
        if(role == null){
            response.addContent(permitted.setText(Boolean.toString(true)));
            return;
        }
        
        boolean permittedOnAll = role.hasAnyPermissionOnAllResources();
        
        response.addContent(permitted.setText(Boolean.toString(permittedOnAll))); 

    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
