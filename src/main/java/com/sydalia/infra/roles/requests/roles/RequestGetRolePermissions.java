/*
 * Builds a rowset of every known permission, in sorted order, for display against one role. Each
 * row holds the operation, the type, a description keyed by the requested scope's resource type,
 * and whether the role already covers that permission. It also holds the comma-joined keys of the
 * permissions it depends on, the keys of those that depend on it, and its own key. filterOut
 * removes the TUNE view and execute permissions before any row is built.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRolePermissions implements InterfaceRequestXml {
    public static final String REQUEST_TYPE = "get-role-permissions";

    
    
    public void doWork(org.jdom.Element request, org.jdom.Element response) throws Throwable {

        List<Permission> allPermissions = PermissionsFactory.getAllPermissions();
        List<Permission> rolePermissions = new LinkedList<Permission>();
        
        String scope = RequestsCommonData.getScope(request, true);
        ResourceType resourceType = ResourcesFactory.produce(scope);
        
       
        
        String roleId = RequestsCommonData.getRoleId(request);
        // An unknown role id leaves rolePermissions as the empty list created above, so isSelected
        // reports false for every row.
        Role role = Roles.getInstance().getById(roleId);

        if (role != null) {
            rolePermissions = role.getPermissions();
        }

        Element rowset = new Element("rowset");
        
        // Sorts the list in place by Permission's natural ordering, and this order sets the order
        // of the rows.
        Collections.sort(allPermissions);
        
        //Go over all permissions
        for (Permission permission : allPermissions) {
            
            //skip view and run of TUNE
            if (filterOut(permission)) {
                continue;
            }
            
            
            Element row = new Element("row");

            Element permissionOperation = new Element("permission-operation");
            permissionOperation.setText(permission.getOperation().getValue());
            row.addContent(permissionOperation);
                        
            Element permissionType = new Element("permission-type");
            permissionType.setText(permission.getType().getValue());
            row.addContent(permissionType);

            Element permissionDescription = new Element("permission-description");
            // The description depends on the scope's resource type, so the same permission can be
            // described differently from one scope to another.
            permissionDescription.setText(permission.getKeyDescription(resourceType));
            row.addContent(permissionDescription);
         
            Element resourceSelectedElement = new Element("selected");
            resourceSelectedElement.addContent(Boolean.toString(isSelected(rolePermissions, permission)));
            row.addContent(resourceSelectedElement);
            
            Element resourceDependenciesElement = new Element("PERMISSION_DEPENDENCIES");
            resourceDependenciesElement.addContent(buildPermissionIds(permission.getDependencies()));
            row.addContent(resourceDependenciesElement);
            
            Element resourceDependantElement = new Element("PERMISSION_DEPENDANT");
            resourceDependantElement.addContent(buildPermissionIds(permission.getDependants()));
            row.addContent(resourceDependantElement);
            
            Element resourcePermissionKeyElement = new Element("PERMISSION_KEY");
            resourcePermissionKeyElement.addContent(permission.getKey().toString());
            row.addContent(resourcePermissionKeyElement);
           
            rowset.addContent(row);   
            
        }
    
        response.addContent(rowset);
        
    }

    /**
     * Uses contains with true as its second argument, so a match does not need strict equality
     * with one of the role's permissions. An empty rolePermissions list returns false.
     */
    private boolean isSelected(List<Permission> rolePermissions, Permission permission) throws PssInternalException{

        //selected if any of the role's permissions contains this one
        for (Permission rolePermission : rolePermissions) {
            if (rolePermission.contains(permission, true)) {
                return true;
            }
        }

        return false;

    }
    
  

    /**
     * don't show view and run of TUNE
     */
    private boolean filterOut(Permission permission) throws PssInternalException {

        // Builds the two TUNE permissions fresh on each call and matches them through
        // Permission.equals, so the filter holds only as long as equals treats the produced
        // instances as equal to the listed ones.
        return (permission.equals(PermissionsFactory.produce("TUNE", PermissionOperations.VIEW.getValue())) 
                || (permission.equals(PermissionsFactory.produce("TUNE", PermissionOperations.EXECUTE.getValue()))));

    }

    
   /**
    * Appends each key followed by a comma, then deletes the final comma. For keys 3 and 7 the
    * buffer holds "3,7," and the method returns "3,7". An empty list skips the delete and returns
    * an empty string.
    */
   private String buildPermissionIds(LinkedList<Permission> permissions){
       StringBuffer sb = new StringBuffer();
    
       for(Permission permission : permissions){
           sb.append(permission.getKey().toString()).append(",");  
       }
   
       if(sb.length()>0){
           sb.deleteCharAt(sb.length()-1);
       }
       return sb.toString();
   }
    
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }
}
