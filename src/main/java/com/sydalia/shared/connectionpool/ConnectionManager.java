package com.sydalia.shared.connectionpool;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.registry.I3Registry;
import com.sydalia.shared.registry.QuickRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

/**
 * The JDBC connection pools of this JVM, defined in the registry under
 * /registry/connection-pools/jdbc/pools/ (one element per pool, see ConnectionPool). A pool
 * defined with an alias child stands for the pool the alias names. The definitions are read on
 * first use, again by refreshPools and again for a name they do not hold.
 */
public class ConnectionManager
{
	private static final int MAX_ALIAS_DEPTH = 10;

	private static ConnectionManager s_instance = null;

	private Element m_definitions = null;
	private HashMap<String, ConnectionPool> m_pools = new HashMap<String, ConnectionPool>();

	private ConnectionManager()
	{
	}

	public static synchronized ConnectionManager getInstance() throws ConnectionPoolException
	{
		if (s_instance == null)
			s_instance = new ConnectionManager();
		return s_instance;
	}

	/**
	 * Hands out a connection of the pool; close it, or give it to freeConnection, when done.
	 */
	public Connection getConnection(String poolName) throws ConnectionPoolException
	{
		return getPool(poolName).getConnection();
	}

	/**
	 * Gives a connection back to the pool it came from. A connection of no pool is closed; null is
	 * ignored.
	 */
	public void freeConnection(Connection connection)
	{
		if (connection == null)
			return;
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			// nothing more can be done with it
		}
	}

	public void freeConnection(String poolName, Connection connection)
	{
		freeConnection(connection);
	}

	/**
	 * @return the database type of the pool (hsql, mssql, oracle or udb), or null when the pool is
	 *         not defined
	 */
	public String getPoolType(String poolName)
	{
		try
		{
			return getPool(poolName).getType();
		}
		catch (ConnectionPoolException e)
		{
			return null;
		}
	}

	public boolean isPoolDefined(String poolName)
	{
		try
		{
			return getDefinition(poolName) != null;
		}
		catch (ConnectionPoolException e)
		{
			return false;
		}
	}

	/**
	 * Releases every pool; the definitions are read again on next use.
	 */
	public synchronized void release()
	{
		for (ConnectionPool pool : m_pools.values())
		{
			pool.release();
		}
		m_pools.clear();
		m_definitions = null;
	}

	/**
	 * Releases one pool (a pool it is an alias of is released with it): its free connections are
	 * closed now, the ones in use when given back. waitForUsed also waits for those.
	 */
	public void forceRelease(String poolName, boolean waitForUsed) throws ConnectionPoolException
	{
		ConnectionPool pool;
		synchronized (this)
		{
			pool = m_pools.remove(poolName);
			if (pool == null)
				return;
			while (m_pools.values().remove(pool))
				;
		}
		pool.release();
		if (waitForUsed)
			pool.waitForUsed();
	}

	/**
	 * Reads the definitions from the registry again and releases the pools whose definition
	 * changed, or, with force, the pools named (every pool when poolName is null).
	 */
	public void refreshPools(String poolName, boolean force) throws PssInternalException
	{
		refreshPools(poolName, force, true);
	}

	/**
	 * As refreshPools(poolName, force), but without readRegistry the definitions already read are
	 * kept and only the pools are released.
	 */
	public void refreshPools(String poolName, boolean force, boolean readRegistry) throws PssInternalException
	{
		ArrayList<ConnectionPool> released = new ArrayList<ConnectionPool>();
		synchronized (this)
		{
			if (readRegistry)
				m_definitions = readDefinitions();
			for (String name : new ArrayList<String>(m_pools.keySet()))
			{
				if (poolName != null && !poolName.equals(name))
					continue;
				ConnectionPool pool = m_pools.get(name);
				if (pool == null)
					continue;
				Element definition = (m_definitions == null) ? null : resolveDefinition(name);
				if (force || definition == null || !pool.isDefinedBy(definition))
				{
					m_pools.remove(name);
					while (m_pools.values().remove(pool))
						;
					released.add(pool);
				}
			}
		}
		for (ConnectionPool pool : released)
		{
			pool.release();
		}
	}

	private synchronized ConnectionPool getPool(String poolName) throws ConnectionPoolException
	{
		ConnectionPool pool = m_pools.get(poolName);
		if (pool != null)
			return pool;

		Element definition = getDefinition(poolName);
		if (definition == null)
			throw new ConnectionPoolException("connection pool (" + poolName + ") is not defined");

		// pools that are aliases of the same definition share its connections
		String realName = definition.getName();
		pool = m_pools.get(realName);
		if (pool == null || !pool.isDefinedBy(definition))
		{
			if (pool != null)
			{
				while (m_pools.values().remove(pool))
					;
				pool.release();
			}
			pool = new ConnectionPool(realName, definition);
			m_pools.put(realName, pool);
		}
		m_pools.put(poolName, pool);
		return pool;
	}

	private synchronized Element getDefinition(String poolName) throws ConnectionPoolException
	{
		Element definition = (m_definitions == null) ? null : resolveDefinition(poolName);
		if (definition == null)
		{
			// a pool written to the registry since the definitions were read
			m_definitions = readDefinitions();
			definition = resolveDefinition(poolName);
		}
		return definition;
	}

	/**
	 * Follows alias children to the definition that holds the connection details.
	 */
	private Element resolveDefinition(String poolName) throws ConnectionPoolException
	{
		String name = poolName;
		for (int depth = 0; depth < MAX_ALIAS_DEPTH; depth++)
		{
			Element definition = m_definitions.getChild(name);
			if (definition == null)
				return null;
			String alias = definition.getChildTextTrim("alias");
			if (alias == null || alias.length() == 0)
				return definition;
			name = alias;
		}
		throw new ConnectionPoolException("connection pool (" + poolName + ") has a loop of aliases");
	}

	private static Element readDefinitions() throws ConnectionPoolException
	{
		try
		{
			Element pools = QuickRegistry.getTree(I3Registry.POOLS, false);
			return (pools == null) ? new Element("pools") : pools;
		}
		catch (PssInternalException e)
		{
			throw new ConnectionPoolException("cannot read the connection pools from the registry", e);
		}
	}
}
