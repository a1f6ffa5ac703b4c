/*
 * Returns the keys of the resources a role holds as one comma-separated string inside a single
 * resource-id row. Resources are read only when the role exists and its resource type's string
 * equals the requested scope. Otherwise the row holds an empty string.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRoleSelectedResources implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-role-selected-resources";
   
    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        List<Resource<?>> roleResources = new LinkedList<Resource<?>>();

        String roleId = RequestsCommonData.getRoleId(request);
        String scope = RequestsCommonData.getScope(request, true);
        
        Role role = Roles.getInstance().getById(roleId);
      
        if(role!=null && role.getResourceType().toString().equals(scope)){
            roleResources = role.getResources();
        }
        
        StringBuffer resourcesId = new StringBuffer();
        
        for(Resource<?> resource : roleResources){
            // The comma goes before every key except the first, so keys 4, 9 and 12 give "4,9,12"
            // with no trailing comma.
            if(resourcesId.length()>0){
                resourcesId.append(",");
            }
            resourcesId.append(resource.getKeyValue());
        }

        Element rowset = new Element("rowset");
        Element row = new Element("row");

        Element resourcesIdElement = new Element("resource-id");
        resourcesIdElement.addContent(resourcesId.toString());
        row.addContent(resourcesIdElement);
        rowset.addContent(row);
        response.addContent(rowset);

    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
