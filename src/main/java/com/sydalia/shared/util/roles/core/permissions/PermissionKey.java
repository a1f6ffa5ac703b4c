package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperation;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * <b>A combination of a specific permission type with a specific permission operation</b>
 * <p/>
 * A {@link PermissionType} combined with a {@link PermissionOperation} forms an
 * access key that can be defined on a certain resource context.
 */
public class PermissionKey {
	
	private static final String KEY_DELIMITER = ".";
	
	public final static String ANY_INDECATOR = "*";
	
	public static final String ANY_TAG = "ANY";	
	
	private PermissionType m_permissionType;	
	private PermissionOperation m_permissionOperation;
	
	/**
	 * No check is made that the operation fits the type. Use isValid for that.
	 */
	public PermissionKey(PermissionType type, PermissionOperation operation){
		m_permissionType = type;
		m_permissionOperation = operation;	
	}
	
	public PermissionKey(String type, String operation)throws PssInternalException{
		m_permissionType = PermissionTypes.getPermissionByValue(type);
		m_permissionOperation = PermissionOperations.getOperationByValue(operation);		
	}
	
	/**
	 * The setters change toString and hashCode, so a key must not be changed while it is held in a
	 * hashed collection.
	 */
	public void setType(PermissionType type){
		m_permissionType = type;
	}
	
	public void setOperation(PermissionOperation operation){
		m_permissionOperation = operation;	
	}
	
	public String toString(){
		// Form "TYPE.OPERATION", upper-cased; type "administrate" with operation "explain" gives
		// "ADMINISTRATE.EXPLAIN". Equality and hashing are based on this string.
		return EnhancedString.upper(m_permissionType.getValue() + KEY_DELIMITER + m_permissionOperation.getValue());
	}
	
	public String getDescription()throws PssInternalException{
		return m_permissionType.getDescription() + KEY_DELIMITER + m_permissionOperation.getDescription();
	}
	
	public boolean equals(Object object){
		return equals((PermissionKey)object);
	}
	
	public boolean equals(PermissionKey other){
		return other.toString().equals(toString());
	}
	
	public int hashCode(){
		return this.toString().hashCode();
	}
	
	public PermissionType getType(){
		return m_permissionType;
	}
	
	public PermissionOperation getOperation(){
		return m_permissionOperation;	
	}
		
	/**
	 * Is this permission a valid permission of the system?
	 * A permission is valid only if its operation can be
	 * associated with its type.
	 */
	public boolean isValid(boolean mandatory)throws PssInternalException{
		// Only the operation decides whether it can be combined with the type.
		if(m_permissionOperation.isAssociatedWith(m_permissionType)){
			return true;	
		}
		if(mandatory){
			throw new InfraException(null,
					"permission operation '" + m_permissionOperation.getValue() +
					"' cannot be associated with permission type '" + 
					m_permissionType.getValue() + "'");
		}
		return false;
	}
	
	/**
	 * Verifies that this permission key can be defined on a 
	 * specific context {resource,condition}, throws if definition
	 * is not allowed.
	 */
	public void verifyContextDefinition(PermissionResourceContext context)throws PssInternalException{
		canBeDefinedOnContext(context,true);
	}
	
	public boolean checkContextDefinition(PermissionResourceContext context)throws PssInternalException{
		return canBeDefinedOnContext(context,false);
	}
	
	/**
	 * Can this permission key be defined on the specified 
	 * context (resource + condition). If mandatory is supplied, will throw
	 * an exception upon failure, specifying why the key cannot
	 * be defined on the specified context.
	 */
	public boolean canBeDefinedOnContext(PermissionResourceContext context, boolean mandatory)throws PssInternalException{
		// Only the type decides whether the key fits a context; the operation is not consulted.
		if(m_permissionType.canBeDefinedOnContext(context)){
			return true;
		}
		if(mandatory){
			Resource<?> resource = context.getResource();
			throw new InfraException(null, this.toString() + " cannot be defined on " + resource.getDescription());	
		}
		return false;
	}
	
	/**
	 * Indicates if the provided permission key has the same type as this one
	 * and its operation is contained in this key's operation.
	 */
	public boolean contains(PermissionKey other)throws PssInternalException{
		// Containment needs equal types. Operations are then compared by the operation's own
		// contains.
		if(!m_permissionType.equals(other.m_permissionType)){
			return false;
		}
		if(!m_permissionOperation.contains(other.m_permissionOperation)){
			return false;
		}		
		return true;
	}
	
}
