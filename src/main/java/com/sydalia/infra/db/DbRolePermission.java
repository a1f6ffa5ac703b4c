/*
 * Links a role, a permission type and a permission operation under a context string, keyed by
 * "roleId-typeId-operationId-context". Instances come from the components directly, from a bare
 * key, or from a joined row that also builds the role, type and operation objects from the same
 * column map. loadObject and fillObjectProperties map the four columns, and fillObjectProperties
 * doubles as the key field set for complex-id queries.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbRolePermission extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_role_permission.xml";

	/**
	 * Column and parameter names shared by loadObject and fillObjectProperties.
	 */
	private static String ROLE_ID = "ROLE_PERMISSION_ROLE_ID";
	private static String PERMISSION_TYPE_ID = "ROLE_PERMISSION_PERMISSION_TYPE_ID";
	private static String PERMISSION_OPERATION_ID = "ROLE_PERMISSION_PERMISSION_OPERATION_ID";
	private static String CONTEXT = "ROLE_PERMISSION_CONTEXT";
	

	private DbRole m_role;
	private DbPermissionType m_permissionType;
	private DbPermissionOperation m_permissionOperation;
	private String m_contextString;
	

	/**
	 * Sets only the key; role, type, operation and context stay null until loadObject fills them.
	 */
	public DbRolePermission(String id, boolean addMode)
	{
		super(id, addMode);
	}
	
	public DbRolePermission(DbRole role, DbPermissionType permissionType, DbPermissionOperation permissionOperation, String contextString, boolean addMode)
	{
		// Role 3, type 5, operation 2 and context "site" give the key "3-5-2-site"; the context is
		// appended as is.
		super(role.getId() + "-" + permissionType.getId() + "-" + permissionOperation.getId() + "-" + contextString, addMode);
		m_role = role;
		m_permissionType = permissionType;
		m_permissionOperation = permissionOperation;
		m_contextString = contextString;
	}
	
	/**
	 * The same row map feeds this object and the three component constructors, each reading its
	 * own columns; the key is then rebuilt in the same dash-joined form as the component
	 * constructor.
	 */
	public DbRolePermission(HashMap<String, String> row) throws PssInternalException
	{
		super(row, "");
		m_role = new DbRole(row);
		m_permissionType = new DbPermissionType(row);
		m_permissionOperation = new DbPermissionOperation(row);

		StringBuffer key = new StringBuffer();
		key.append(m_role.getId());
		key.append("-");
		key.append(m_permissionType.getId());
		key.append("-");
		key.append(m_permissionOperation.getId());
		key.append("-");
		key.append(m_contextString);
		
		setKey(key.toString());
	}

	protected void addFieldsForComplexId(Parameters queryParameters)
		throws PssInternalException
	{
		fillObjectProperties(queryParameters, true);
	}

	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(ROLE_ID, m_role.getId());
		properties.setParameter(PERMISSION_TYPE_ID, m_permissionType.getId());
		properties.setParameter(PERMISSION_OPERATION_ID, m_permissionOperation.getId());
		properties.setParameter(CONTEXT, m_contextString);
	}

	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	protected boolean isUpdatable()
	{
		return true;
	}

	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		// Each id column goes through Integer.parseInt, so a missing or non-numeric value throws
		// NumberFormatException; the components are created by id in non-add mode.
		String roleId = dbResult.get(ROLE_ID);	
		m_role = new DbRole(Integer.parseInt(roleId), false);
		
		String permissionTypeId = dbResult.get(PERMISSION_TYPE_ID);	
		m_permissionType = new DbPermissionType(Integer.parseInt(permissionTypeId), false);
		
		String permissionOperationId = dbResult.get(PERMISSION_OPERATION_ID);	
		m_permissionOperation = new DbPermissionOperation(Integer.parseInt(permissionOperationId), false);

		m_contextString = dbResult.get(CONTEXT);	
		
		return true;
	}
	
	public DbRole getRole() throws PssInternalException
	{
		load();
		return m_role;
	}
	
	public DbPermissionType getPermissionType() throws PssInternalException
	{
		load();
		return m_permissionType;
	}
	
	public DbPermissionOperation getPermissionOperation() throws PssInternalException
	{
		load();
		return m_permissionOperation;
	}
	
	public String getContextString() throws PssInternalException
	{
		load();
		return m_contextString;
	}
	
	/**
	 * Setters call load() before assigning, in the same order as the getters; the key set in the
	 * constructor is not recomputed here.
	 */
	public void setRole(DbRole role) throws PssInternalException
	{
		load();
		m_role = role;
	}

	public void setPermissionType(DbPermissionType permissionType) throws PssInternalException
	{
		load();
		m_permissionType = permissionType;
	}

	public void setPermissionOperation(DbPermissionOperation permissionOperation) throws PssInternalException
	{
		load();
		m_permissionOperation = permissionOperation;
	}

	public void setContextString(String contextString) throws PssInternalException
	{
		load();
		m_contextString = contextString;
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
