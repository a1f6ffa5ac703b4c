/*
 * Lazily builds one shared object that reads the permission component configuration from the
 * registry and splits it into a UI collection and a request collection, indexed by
 * PermissionComponentType. Every public static entry point except the two SDK hooks calls load()
 * first, so the first use triggers the registry read. getComponent resolves a request element's
 * component-type and component-id children to a component, and getPermissionMapsForUser delegates
 * to the UI collection. addSdkTechnology and removeSdkTechnology replace the shared object with a
 * freshly built one.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.roles.core.component.I3PermissionComponent;
import com.sydalia.infra.roles.core.component.PermissionComponentType;
import com.sydalia.infra.roles.core.component.PermissionComponents;
import com.sydalia.infra.roles.core.component.RequestPermissionComponents;
import com.sydalia.infra.roles.core.component.UiPermissionComponents;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;

import org.jdom.Element;

public class SystemPermissionComponents
{
	// Static
	private static final String PERMISSIONS_COMPONENTS_CONFIGURATION_DIR = "/registry/products/infrastructure/roles/configuration/";

	private static final String COMPONENT_ID_PARAMETER = "component-id";
	private static final String COMPONENT_TYPE_PARAMETER = "component-type";

	private static volatile SystemPermissionComponents m_systemPermissionComponents = null;
	/**
	 * Holds exactly two entries, UI and REQUESTS, both set in the constructor.
	 */
	private HashMap<PermissionComponentType, PermissionComponents> m_permissionComponentsByType;

	private SystemPermissionComponents() throws PssInternalException
	{
		m_permissionComponentsByType = new HashMap<PermissionComponentType, PermissionComponents>();
		// Both collections are built from this same registry element.
		Element registryPermissionComponents = getPermissionComponentsFromRegistry();

		UiPermissionComponents uiPermissionsComponents = new UiPermissionComponents(registryPermissionComponents);
		RequestPermissionComponents requestsPermissionsComponents = new RequestPermissionComponents(registryPermissionComponents);

		m_permissionComponentsByType.put(PermissionComponentType.UI, uiPermissionsComponents);
		m_permissionComponentsByType.put(PermissionComponentType.REQUESTS, requestsPermissionsComponents);
	}

	private Element getPermissionComponentsFromRegistry() throws PssInternalException
	{
		try
		{
			// An InfraException from the registry is wrapped with error 17841.
			return QuickRegistry.getTree(PERMISSIONS_COMPONENTS_CONFIGURATION_DIR);
		}
		catch (InfraException infraExc)
		{
			InfraException e = new InfraException(infraExc, "failed loading permissions components configuration");
			e.setErrorNumber(17841);
			throw e;
		}
	}

	/**
	 * Creates the instance once under the class lock; the volatile field makes the published
	 * instance visible to readers outside the lock.
	 */
	private static synchronized void load() throws PssInternalException
	{
		if (m_systemPermissionComponents == null)
			m_systemPermissionComponents = new SystemPermissionComponents();
	}

	/**
	 * Builds a new instance and replaces the old one, so the registry is read again.
	 */
	private static synchronized void reload() throws PssInternalException
	{
		m_systemPermissionComponents = new SystemPermissionComponents();
	}

	public static I3PermissionComponent getComponent(Element request) throws PssInternalException
	{
		// JDOM's getChildText returns null for an absent child, so a missing component-type or
		// component-id gives error 17840; empty text passes this check.
		load();
		String componentType = request.getChildText(COMPONENT_TYPE_PARAMETER);
		String componentId = request.getChildText(COMPONENT_ID_PARAMETER);

		if ((componentId == null) || (componentType == null))
			throw new InfraException(17840, "request is missing parameters");

		return m_systemPermissionComponents.getComponent(componentType, componentId);
	}

	private I3PermissionComponent getComponent(String componentType, String componentId) throws PssInternalException
	{
		// Only UI and REQUESTS have entries in the map, so any other type value finds no
		// collection here.
		PermissionComponentType theComponent = PermissionComponentType.getPermissionComponentByValue(componentType);
		PermissionComponents theComponents = m_permissionComponentsByType.get(theComponent);
		return (theComponents.get(componentId));
	}

	public static Element getPermissionMapsForUser(User usr) throws PssInternalException
	{
		load();
		return m_systemPermissionComponents.getUiPermissionsMapsForUser(usr);
	}

	private Element getUiPermissionsMapsForUser(User usr) throws PssInternalException
	{
		// The cast holds because the constructor stores a UiPermissionComponents under UI.
		UiPermissionComponents uiPermissionsComponents = (UiPermissionComponents) m_permissionComponentsByType.get(PermissionComponentType.UI);
		return uiPermissionsComponents.getPermissionsMapsForUser(usr);
	}

	/**
	 * Adding or removing an SDK technology rebuilds everything from the registry so that
	 * configuration changes take effect.
	 */
	public static void addSdkTechnology() throws PssInternalException
	{
		reload();

	}

	public static void removeSdkTechnology() throws PssInternalException
	{
		reload();
	}
}
