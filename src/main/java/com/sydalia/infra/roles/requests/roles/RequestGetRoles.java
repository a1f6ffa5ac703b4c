/*
 * Lists every role for a user who passes the administrate-view check through
 * hasPermissionOnI3TechnologyAllProxies. Anyone else gets an InfraException with code 17859 before
 * any row is built. Each row holds the role key, its name, the scope string from the role's
 * resource type and a localized scope label.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

public class RequestGetRoles implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-roles";
        
    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {
        
        UiLanguage language = new UiLanguage(request);
        UiMessageConstants uiMessage = new UiMessageConstants(language);
        
        User loginUser = RequestsCommonData.getUserLoggedIn(request);
      
        // The permission check runs before the role list is read, so a refused user triggers no
        // listing work.
        if(!loginUser.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_VIEW)){
            throw new InfraException(17859, "you do not have permission to perform this operation");
        }
           
        Element rowset = new Element("rowset");
        List<Role> allRoles = Roles.getInstance().getList();

        for (Role role : allRoles) {

            Element row = new Element("row");

            Element roleId = new Element("role-id");
            roleId.setText(role.getKey());
            row.addContent(roleId);

            Element roleName = new Element("role-name");
            roleName.setText(role.getName());
            row.addContent(roleName);

            Element roleCategory = new Element("role-scope");
            roleCategory.setText(role.getResourceType().toString());
            row.addContent(roleCategory);

            Element categoryDisplay = new Element("role-scope-display");
            // The label is looked up under the scope string followed by "_display", so each
            // resource type in use needs a message constant under that key.
            categoryDisplay.addContent(uiMessage.getConstant(role.getResourceType().toString() + "_display"));
            row.addContent(categoryDisplay);
            
            rowset.addContent(row);
            
        }
    
        response.addContent(rowset);
        
    }
  
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
