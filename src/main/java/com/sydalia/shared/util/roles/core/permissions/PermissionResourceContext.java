package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.roles.core.resources.ResourceAny;
import com.sydalia.shared.util.roles.core.resources.ResourceProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeProxy;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

/**
 * The resource part of a role permission, kept as "proxy.technology.environment.apptier.instance".
 * "*" in a position means all, "?" means not given. A stored context names one resource in its
 * own position and "*" elsewhere, e.g. "1.*.Prod.*.*" for environment Prod on proxy 1, and
 * "*.*.*.*.*" for all resources.
 */
public class PermissionResourceContext {
	public static final String ALL = "*";
	public static final String ANY = "?";
	private static final String DELIMITER = ".";

	private static final int PROXY = 0;
	private static final int TECHNOLOGY = 1;
	private static final int ENVIRONMENT = 2;
	private static final int APPTIER = 3;
	private static final int INSTANCE = 4;

	private String[] m_parts = new String[5];

	/**
	 * The environment name may itself hold dots: the first two and the last two positions are
	 * split off and the rest is the environment.
	 */
	public PermissionResourceContext(String contextString) throws PssInternalException {
		int first = contextString.indexOf(DELIMITER);
		int second = first < 0 ? -1 : contextString.indexOf(DELIMITER, first + 1);
		int last = contextString.lastIndexOf(DELIMITER);
		int beforeLast = last < 0 ? -1 : contextString.lastIndexOf(DELIMITER, last - 1);
		if (first < 0 || second < 0 || beforeLast <= second) {
			throw new InfraException(null, "invalid permission resource context '" + contextString + "'");
		}
		m_parts[PROXY] = contextString.substring(0, first);
		m_parts[TECHNOLOGY] = contextString.substring(first + 1, second);
		m_parts[ENVIRONMENT] = contextString.substring(second + 1, beforeLast);
		m_parts[APPTIER] = contextString.substring(beforeLast + 1, last);
		m_parts[INSTANCE] = contextString.substring(last + 1);
	}

	public PermissionResourceContext(String proxy, String technology, String environment, String apptier, String instance) {
		m_parts[PROXY] = proxy;
		m_parts[TECHNOLOGY] = technology;
		m_parts[ENVIRONMENT] = environment;
		m_parts[APPTIER] = apptier;
		m_parts[INSTANCE] = instance;
	}

	private PermissionResourceContext(String[] parts) {
		m_parts = parts.clone();
	}

	/**
	 * The stored form of the resource's context: its own position and a given proxy are kept,
	 * every other position becomes "*".
	 */
	public static PermissionResourceContext buildFullContextForResource(Resource<?> resource) throws PssInternalException {
		if (resource instanceof ResourceAll) {
			return new PermissionResourceContext(ALL, ALL, ALL, ALL, ALL);
		}
		if (resource instanceof ResourceAny) {
			return new PermissionResourceContext(ANY, ANY, ANY, ANY, ANY);
		}
		PermissionResourceContext value = resource.getContextValue();
		PermissionResourceContext full = new PermissionResourceContext(ALL, ALL, ALL, ALL, ALL);
		int position = getPosition(resource.getType());
		full.m_parts[position] = value.m_parts[position];
		if (isSpecific(value.m_parts[PROXY])) {
			full.m_parts[PROXY] = value.m_parts[PROXY];
		}
		return full;
	}

	/**
	 * Example: the ENVIRONMENT type and "Prod" give "*.*.Prod.*.*".
	 */
	public static PermissionResourceContext buildFullContextForResource(ResourceType resourceType, String value) throws PssInternalException {
		PermissionResourceContext full = new PermissionResourceContext(ALL, ALL, ALL, ALL, ALL);
		full.m_parts[getPosition(resourceType)] = value;
		return full;
	}

	private static int getPosition(ResourceType resourceType) throws PssInternalException {
		if (resourceType instanceof ResourceTypeInstance) return INSTANCE;
		if (resourceType instanceof ResourceTypeApptier) return APPTIER;
		if (resourceType instanceof ResourceTypeEnvironment) return ENVIRONMENT;
		if (resourceType instanceof ResourceTypeTechnology) return TECHNOLOGY;
		if (resourceType instanceof ResourceTypeProxy) return PROXY;
		throw new InfraException(null, "no context position for resource type " + resourceType);
	}

	private static boolean isSpecific(String part) {
		return part != null && !part.equals(ALL) && !part.equals(ANY);
	}

	public String getKey() {
		StringBuilder key = new StringBuilder(m_parts[0]);
		for (int i = 1; i < m_parts.length; i++) {
			key.append(DELIMITER).append(m_parts[i]);
		}
		return key.toString();
	}

	/**
	 * The most specific given position decides: instance, then apptier, environment, technology
	 * and proxy. All "*" is ResourceAll, and nothing given is ResourceAny.
	 */
	public Resource<?> getResource() throws PssInternalException {
		if (isSpecific(m_parts[INSTANCE])) {
			return ResourceTypeInstance.getInstance().getResourceById(m_parts[INSTANCE]);
		}
		if (isSpecific(m_parts[APPTIER])) {
			return ResourceTypeApptier.getInstance().getResourceById(m_parts[APPTIER]);
		}
		if (isSpecific(m_parts[ENVIRONMENT])) {
			return ResourceTypeEnvironment.getInstance().getEnvironmentByName(m_parts[ENVIRONMENT], true);
		}
		if (isSpecific(m_parts[TECHNOLOGY])) {
			return ResourceTypeTechnology.getInstance().getResourceById(m_parts[TECHNOLOGY]);
		}
		if (isSpecific(m_parts[PROXY])) {
			return ResourceTypeProxy.getInstance().getResourceById(m_parts[PROXY]);
		}
		for (String part : m_parts) {
			if (!part.equals(ALL)) {
				return new ResourceAny();
			}
		}
		return new ResourceAll();
	}

	/**
	 * True when every position of this context is "*" or equal to the other's, so this context
	 * covers the other.
	 */
	public boolean equalsOrHigher(PermissionResourceContext other) {
		for (int i = 0; i < m_parts.length; i++) {
			if (!m_parts[i].equals(ALL) && !m_parts[i].equals(other.m_parts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether this context's resource covers the resource, also through the resource hierarchy
	 * (an environment covers its apptiers and instances). A given proxy limits the cover to it.
	 */
	public boolean appliesOnResource(Resource<?> resource, boolean checkPartial) throws PssInternalException {
		Resource<?> myResource = getResource();
		if (myResource instanceof ResourceAll) {
			return true;
		}
		ResourceProxy myProxy = null;
		if (isSpecific(m_parts[PROXY]) && !(myResource instanceof ResourceProxy)) {
			myProxy = (ResourceProxy)ResourceTypeProxy.getInstance().getResourceById(m_parts[PROXY]);
		}
		return myResource.delegates(resource, checkPartial, myProxy);
	}

	/**
	 * True when no resource limits the context: every position but the proxy is "*", and the
	 * proxy is "*" or not given.
	 */
	public boolean definedOnAllResources(ResourceType resourceType) {
		for (int i = TECHNOLOGY; i < m_parts.length; i++) {
			if (!m_parts[i].equals(ALL)) {
				return false;
			}
		}
		return !isSpecific(m_parts[PROXY]);
	}

	/**
	 * Whether this context covers the other one, positionally or through its resource.
	 */
	public boolean delegates(PermissionResourceContext other) throws PssInternalException {
		if (equalsOrHigher(other)) {
			return true;
		}
		return appliesOnResource(other.getResource(), true);
	}

	/**
	 * Whether this context names the resource, whatever its proxy.
	 */
	public boolean equalsContextValue(Resource<?> resource) throws PssInternalException {
		PermissionResourceContext resourceContext = buildFullContextForResource(resource);
		for (int i = TECHNOLOGY; i < m_parts.length; i++) {
			if (!m_parts[i].equals(resourceContext.m_parts[i])) {
				return false;
			}
		}
		return true;
	}

	public PermissionResourceContext cloneContext() {
		return new PermissionResourceContext(m_parts);
	}

	public String getProxyContext() {
		return m_parts[PROXY];
	}

	public void setProxyContext(String proxy) {
		m_parts[PROXY] = proxy;
	}

	public void setTechnologyContext(String technology) {
		m_parts[TECHNOLOGY] = technology;
	}

	public String getEnvironmentNameContext() {
		return m_parts[ENVIRONMENT];
	}

	public void setEnvironmentContext(String environment) {
		m_parts[ENVIRONMENT] = environment;
	}

	public String getApptierContextValue() {
		return m_parts[APPTIER];
	}

	public void setApptierContext(String apptier) {
		m_parts[APPTIER] = apptier;
	}

	public String getInstanceIdContext() {
		return m_parts[INSTANCE];
	}

	public void setInstanceContext(String instance) {
		m_parts[INSTANCE] = instance;
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof PermissionResourceContext) && getKey().equals(((PermissionResourceContext)object).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return getKey();
	}
}
