/*
 * An agent bound to one database instance as well as an installation. It reads the instance id and
 * name from its parameter row, appends the instance id to the parent's key and adds it to query
 * parameters. It filters action items by installation and instance and checks permissions against
 * the instance resource. Environment names are added one at a time through
 * setAdditionalEnvironment and shown sorted as one string in listings and field lookups.
 * isPerInstance and the static key builders work from raw values before an agent exists.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class AgentPerInstance extends AgentWithStatus {
	/**
	 * Separates the parent key from the instance id in every key built here.
	 */
	public static final String KEY_SEPARATOR = "__";

	public static final String INSTANCE_ID = "INSTANCE_ID";
	public static final String INSTANCE_NAME = "INSTANCE_NAME";
	public static final String ENVIRONMENT_NAME = "ENVIRONMENT_NAME";

	private int m_instanceId;
	private String m_instanceName;
	/**
	 * Filled by setAdditionalEnvironment, which appends without a duplicate check;
	 * getDisplayEnvironments sorts it in place.
	 */
	private LinkedList<String> m_environmentsNames = new LinkedList<String>();

	// -------------------------------------------------------------------------------------------------
	@Override
	public String getDisplayInstanceName() {
		return m_instanceName;
	}

	// ---------------------------------------------------------------------------------
	@Override
	public Collection<Integer> getRelatedInstances() {
		// A per-instance agent relates only to its own instance.
		LinkedList<Integer> list = new LinkedList<Integer>();
		list.add(m_instanceId);

		return list;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public void initializeAgent(Agents agents, Parameters row, ActionItems items) throws PssInternalException {
		super.initializeAgent(agents, row, items);

		m_instanceName = row.getParameterValue(INSTANCE_NAME, false);

		m_instanceId = row.getParameterValueAsInteger(INSTANCE_ID, true);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String listAgentAdditional() throws PssInternalException {
		// Appends the instance name and environment elements after the parent's XML;
		// AgentPerServer emits the same elements with empty values.
		return super.listAgentAdditional() + XmlStreamWriter.getXmlElement(INSTANCE_NAME, getDisplayInstanceName(),
				null, false)
				+ XmlStreamWriter.getXmlElement(ENVIRONMENT_NAME, getDisplayEnvironments(), null, false);
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public String getDisplayEnvironments() {
		// Sorting changes the stored list itself, so insertion order is lost after the first
		// display.
		Collections.sort(m_environmentsNames);
		return new EnhancedSet<String>(m_environmentsNames).toNiceString();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// -------------------------------------------------------------------------------------------------
	@Override
	public String getAgentDescription() throws PssInternalException {
		String description = super.getAgentDescription() + " monitoring instance " + m_instanceName;

		return description;
	}

	// -------------------------------------------------------------------------------------------------
	public static boolean isPerInstance(Parameters row) throws PssInternalException {
		String instanceId = row.getParameterValue(INSTANCE_ID, false);
		// A row with an empty or "0" instance id is not treated as per instance.
		if (instanceId.length() == 0 || instanceId.equals("0"))
			return false;

		return true;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public String getKey(boolean translateKey, boolean reverseTranslate) throws PssInternalException {
		int id = m_instanceId;
		// With translation, the instance id is mapped through the proxy's translated-id records.
		// reverseTranslate maps a proxy-side id to the main id; otherwise a main id is mapped to
		// the proxy-side id. The parent part of the key gets the same flags.
		if (translateKey) {
			DbProxy dbProxy = new DbProxy(getProxyId(), false);

			if (reverseTranslate)
				id = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, m_instanceId,
						DbInstance.class.getSimpleName(), true).getIdMain();
			else
				id = DbProxyTranslatedId.loadByProxyAndMainId(dbProxy, m_instanceId, DbInstance.class.getSimpleName(),
						true).getIdProxy();
		}
		String key = super.getKey(translateKey, reverseTranslate) + KEY_SEPARATOR + id;

		return key;
	}

	// -------------------------------------------------------------------------------------------------
	public static String getKey(Parameters row) throws PssInternalException {
		// Builds a key of the same shape from a raw row, using the row's id as is and without
		// translation.
		String instanceId = row.getParameterValue(INSTANCE_ID, false);

		return AgentBase.getKey(row) + KEY_SEPARATOR + instanceId;
	}

	// -------------------------------------------------------------------------------------------------
	public static String getKeyByInstallationAndInstance(int installationId, int instanceId) {
		// For example, installation 12 and instance 5 give "12__5".
		return installationId + KEY_SEPARATOR + instanceId;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	protected Parameters getAgentQueryParameters() throws PssInternalException {
		// Extends the parent's query parameters with this instance's id, where AgentPerServer puts
		// "NULL".
		Parameters queryParameters = super.getAgentQueryParameters();

		// add instance id
		queryParameters.setParameter(INSTANCE_ID, Integer.toString(m_instanceId));

		return queryParameters;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public String getFieldValue(String fieldName, boolean specialHandleAlerts) throws PssInternalException {
		// Instance name and environment fields are answered here; all other fields fall back to
		// the parent.
		if (fieldName.equals(INSTANCE_NAME))
			return m_instanceName;

		if (fieldName.equals(ENVIRONMENT_NAME))
			return getDisplayEnvironments();

		return super.getFieldValue(fieldName, specialHandleAlerts);
	}

	// -------------------------------------------------------------------------------------------------
	public String getInstanceName() {
		return m_instanceName;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public ActionItems getActionItems() throws PssInternalException {
		// Loads the installation and instance records and keeps only the action items that match
		// both.
		DbInstallation dbInstallation = DbInstallation.loadById(getInstallationId(), true);
		DbInstance dbInstance = DbInstance.loadById(m_instanceId, true);

		return m_items.filter(dbInstallation, dbInstance);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int getInstanceId() throws PssInternalException {
		return m_instanceId;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setAdditionalEnvironment(String environmentName) {
		m_environmentsNames.add(environmentName);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isViewAllowed(UserPermissionsManager user) throws PssInternalException {
		// Viewing needs ADMINISTRATE_VIEW on this instance; verifyPermission checks the given
		// permission on the same instance resource.
		return user.hasPermission(ResourceTypeInstance.getInstance(), this.getInstanceId(),
				new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
	}

	@Override
	public void verifyPermission(UserPermissionsManager user, Permission permission) throws PssInternalException {
		user.verifyPermission(ResourceTypeInstance.getInstance(), this.getInstanceId(), new Permission[] { permission });
	}
}
