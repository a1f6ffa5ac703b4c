package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.registry.I3Registry;

import org.jdom.Element;

/**
 * Writes pool definitions to the registry in the form ConnectionManager reads (see
 * ConnectionPool): an element named after the pool under /registry/connection-pools/jdbc/pools/,
 * either of this JVM's registry or, under a registry prefix, of a proxy's copy of it.
 */
public class ConnectionPoolsDefinition
{
	private static ConnectionPoolsDefinition s_instance = new ConnectionPoolsDefinition();

	private ConnectionPoolsDefinition()
	{
	}

	public static ConnectionPoolsDefinition getInstance()
	{
		return s_instance;
	}

	/**
	 * Defines a pool, with no Windows authentication.
	 * 
	 * @see #addPool(String, DBTypes, String, String, String, String, int, String, int, int, int,
	 *      boolean, boolean, String, String, String, boolean, boolean)
	 */
	public void addPool(String poolName, DBTypes type, String version, String user, String encryptedPassword, String host,
			int port, String database, int maxConnections, int maxWait, int spare, boolean flagA, boolean flagB,
			String instance, String serviceName, String registryPrefix) throws PssInternalException
	{
		addPool(poolName, type, version, user, encryptedPassword, host, port, database, maxConnections, maxWait, spare,
				flagA, flagB, instance, serviceName, registryPrefix, false, false);
	}

	/**
	 * Defines a pool, replacing a definition of the same name.
	 * 
	 * @param database the database, or for Oracle the SID
	 * @param maxConnections the connections the pool opens at most
	 * @param maxWait the seconds a request waits for a free connection
	 * @param spare
	 * @param flagA
	 * @param flagB the callers' values for settings the pools of this JVM do not have (0, false,
	 *            and true for the warehouse pool); they are not kept
	 * @param instance the instance (the named instance of SQL Server), or null
	 * @param serviceName the Oracle service name, taken before the SID when given, or null
	 * @param registryPrefix "" for this JVM's registry, or the path of a proxy's copy of the
	 *            registry (e.g. "/main/registry_proxies/proxy3/")
	 * @param isManualMode true when the schema is installed by hand; the definition is the same
	 * @param isWindowsAuthentication true for a login to SQL Server as a Windows user, given as
	 *            DOMAIN\\user
	 */
	public void addPool(String poolName, DBTypes type, String version, String user, String encryptedPassword, String host,
			int port, String database, int maxConnections, int maxWait, int spare, boolean flagA, boolean flagB,
			String instance, String serviceName, String registryPrefix, boolean isManualMode,
			boolean isWindowsAuthentication) throws PssInternalException
	{
		Element pool = new Element(poolName);
		add(pool, "type", type.getCode());
		add(pool, "version", version);
		add(pool, "host", host);
		if (port > 0)
			add(pool, "port", Integer.toString(port));
		add(pool, (type == DBTypes.ORACLE) ? "sid" : "database", database);
		add(pool, "instance", instance);
		add(pool, "service-name", serviceName);

		String login = user;
		if (isWindowsAuthentication && user != null && user.indexOf('\\') > 0)
		{
			add(pool, "domain", user.substring(0, user.indexOf('\\')));
			login = user.substring(user.indexOf('\\') + 1);
		}
		add(pool, "user", login);
		add(pool, "password", encryptedPassword);
		add(pool, "max-connections", Integer.toString(maxConnections));
		add(pool, "max-wait", Integer.toString(maxWait));

		QuickRegistry.setTree(getPoolsPath(registryPrefix), pool);

		if (registryPrefix == null || registryPrefix.length() == 0)
			ConnectionManager.getInstance().refreshPools(poolName, false);
	}

	/**
	 * @return the folder of the pool definitions in the registry the prefix names
	 */
	static String getPoolsPath(String registryPrefix)
	{
		if (registryPrefix == null || registryPrefix.length() == 0)
			return I3Registry.POOLS;
		String prefix = registryPrefix.endsWith("/") ? registryPrefix : registryPrefix + "/";
		return prefix + I3Registry.POOLS.substring(1);
	}

	private static void add(Element pool, String name, String value)
	{
		if (value != null && value.length() > 0)
			pool.addContent(new Element(name).setText(value));
	}
}
