package com.sydalia.infra.infraRequest;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import org.jdom.Element;

/**
 * The UserRequest class represents a client&lt;user&gt; tag in the request XML.
 * <ul>
 * <li>user ID is the only property which is cached from the user tag that is 
 * sent in the request. It can be retrieved with <code>getUserId()</code>.</li>
 * <li>admin property is set when checking if the user is an administrator.</li> 
 * </ul>  
 */
public class UserRequest extends AbsRequestBuilder {
	
	private String userId = null;
	private boolean admin = false;
	private boolean isRequested = false;
	
	UserRequest() {}
	
    UserRequest(Element user) {
    	/* find the user of system for permissions check */
    	userId = user.getAttributeValue("id"); 
    }
    
    UserRequest(String username) {
    	
    }
    
    @Override
    public Element perform(){
    	return new Element("root");
    }
    
    public boolean checkIfUserIsAdmin() {
    	if (userId != null && !isRequested) {
    		try {
    			UserPermissionsManager user = new UserPermissionsManager(userId);

    			admin = user.hasPermission(ResourceTypeTechnology.getInstance(), 
    					"IN", 
    					new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
    		} catch (Exception ex) {
    			logger.log(Level.WARNING, "1000125", "failed checking user permissions", null, ex);
    		}
    		isRequested = true;
    		
    	}
    	return admin;
    }
    
    public String getUserId() {
    	
		return userId;
    	
    }
}
