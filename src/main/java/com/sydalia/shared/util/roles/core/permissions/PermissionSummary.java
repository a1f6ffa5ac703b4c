package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * What one permission of a role grants, in the role's resource type: the key, its description
 * and the resources it covers (none listed when it covers all).
 */
public class PermissionSummary {
	private Permission m_permission;
	private ResourceType m_resourceType;

	public PermissionSummary(Permission permission, ResourceType resourceType) {
		m_permission = permission;
		m_resourceType = resourceType;
	}

	/**
	 * Example: &lt;permission key="MONITOR.VIEW" description="..." all-resources="false"&gt;
	 * &lt;resource name="db1" description="..."/&gt;&lt;/permission&gt;
	 */
	public Element toXml() throws PssInternalException {
		Element element = new Element("permission");
		element.setAttribute("key", m_permission.getKey().toString());
		element.setAttribute("description", m_permission.getKeyDescription(m_resourceType));
		LinkedList<Resource<?>> resources = m_permission.getResources(m_resourceType, true);
		element.setAttribute("all-resources", Boolean.toString(resources == null));
		if (resources != null) {
			for (Resource<?> resource : resources) {
				Element resourceElement = new Element("resource");
				resourceElement.setAttribute("name", resource.getNameValue());
				resourceElement.setAttribute("description", resource.getDescription());
				element.addContent(resourceElement);
			}
		}
		return element;
	}
}
