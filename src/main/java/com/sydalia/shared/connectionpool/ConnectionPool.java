/*
 * Builds one JDBC pool from its registry element and hands out its connections. The constructor
 * reads the type, url or url parts, driver, login and limits once. getConnection, freeConnection,
 * release and waitForUsed then share the free list, the in-use count and the released flag, always
 * under the pool's monitor. Each connection taken with getConnection comes back through
 * freeConnection (ConnectionTimestamp.close calls it), which wakes threads waiting for a slot or
 * for the count to reach zero.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The connections of one pool, built from its registry definition, an element named after the
 * pool under /registry/connection-pools/jdbc/pools/ with the children type (hsql, mssql, oracle
 * or udb), url or the parts it is built from (host, port, database, sid, service-name,
 * instance), user, password (encrypted), domain, driver, max-connections and max-wait (seconds).
 */
class ConnectionPool
{
	/**
	 * The type codes, matched after the definition's type is lower-cased; buildUrl and
	 * getDefaultDriver pick their branch by them.
	 */
	static final String TYPE_HSQL = "hsql";
	static final String TYPE_MSSQL = "mssql";
	static final String TYPE_ORACLE = "oracle";
	static final String TYPE_UDB = "udb";

	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_MAX_WAIT = 60;

	private String m_name;
	/**
	 * The serialized definition, kept so isDefinedBy can tell whether the registry still holds the
	 * same element.
	 */
	private String m_definitionText;
	private String m_type;
	private String m_url;
	private Properties m_properties = new Properties();
	private int m_maxConnections;
	private long m_maxWaitMillis;

	/**
	 * Idle connections are taken from the front and put back at the end, so the one idle longest
	 * is reused first. m_used counts connections handed out and not yet given back, and idle ones
	 * are not in it.
	 */
	private LinkedList<ConnectionTimestamp> m_free = new LinkedList<ConnectionTimestamp>();
	private int m_used = 0;
	private boolean m_released = false;

	ConnectionPool(String name, Element definition) throws ConnectionPoolException
	{
		m_name = name;
		m_definitionText = new XMLOutputter().outputString(definition);
		m_type = definition.getChildTextTrim("type");
		if (m_type == null || m_type.length() == 0)
			throw new ConnectionPoolException("connection pool (" + name + ") has no type");
		m_type = m_type.toLowerCase();

		// A whole url wins. Only without one is a url built from the parts, and that needs m_type
		// set first.
		m_url = definition.getChildTextTrim("url");
		if (m_url == null || m_url.length() == 0)
			m_url = buildUrl(definition);

		String driver = definition.getChildTextTrim("driver");
		if (driver == null || driver.length() == 0)
			driver = getDefaultDriver();
		try
		{
			// Loading the class registers the driver. Throwable is caught so that errors raised
			// while loading or initializing it also become a ConnectionPoolException.
			Class.forName(driver);
		}
		catch (Throwable e)
		{
			throw new ConnectionPoolException("cannot load JDBC driver (" + driver + ") of connection pool (" + name + ")", e);
		}

		String user = definition.getChildTextTrim("user");
		if (user != null && user.length() > 0)
			m_properties.setProperty("user", user);
		// A stored password is decrypted into the properties. A user with no password gets an
		// empty one, so the driver still receives a password property.
		String password = definition.getChildTextTrim("password");
		if (password != null && password.length() > 0)
		{
			try
			{
				m_properties.setProperty("password", new I3Encrypt().decrypt(password));
			}
			catch (PssInternalException e)
			{
				throw new ConnectionPoolException("cannot decrypt the password of connection pool (" + name + ")", e);
			}
		}
		else if (user != null && user.length() > 0)
			m_properties.setProperty("password", "");
		String domain = definition.getChildTextTrim("domain");
		if (domain != null && domain.length() > 0)
			m_properties.setProperty("domain", domain);

		m_maxConnections = readInt(definition, "max-connections", DEFAULT_MAX_CONNECTIONS);
		// The long literal makes the product a long; for example, a max-wait of 60 gives 60000 ms.
		m_maxWaitMillis = readInt(definition, "max-wait", DEFAULT_MAX_WAIT) * 1000L;
	}

	/**
	 * A missing or blank child gives the default, but text that is not an int, such as "ten",
	 * fails the whole pool.
	 */
	private int readInt(Element definition, String name, int defaultValue) throws ConnectionPoolException
	{
		String text = definition.getChildTextTrim(name);
		if (text == null || text.length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new ConnectionPoolException("invalid " + name + " (" + text + ") in connection pool (" + m_name + ")", e);
		}
	}

	private String buildUrl(Element definition) throws ConnectionPoolException
	{
		String host = definition.getChildTextTrim("host");
		String port = definition.getChildTextTrim("port");
		String database = definition.getChildTextTrim("database");

		// hsql needs only a database; every other type needs a host, which is checked below before
		// its own branch.
		if (m_type.equals(TYPE_HSQL))
		{
			if (database == null || database.length() == 0)
				throw new ConnectionPoolException("connection pool (" + m_name + ") has no database");
			// A bare path is a database in files.
			if (!database.startsWith("file:") && !database.startsWith("mem:") && !database.startsWith("res:") && !database.startsWith("hsql:"))
				database = "file:" + database;
			// For example, database data/pss becomes jdbc:hsqldb:file:data/pss, while mem:test
			// stays jdbc:hsqldb:mem:test.
			return "jdbc:hsqldb:" + database;
		}
		if (host == null || host.length() == 0)
			throw new ConnectionPoolException("connection pool (" + m_name + ") has no host");
		if (m_type.equals(TYPE_MSSQL))
		{
			StringBuffer url = new StringBuffer("jdbc:jtds:sqlserver://" + host);
			if (port != null && port.length() > 0)
				url.append(":" + port);
			if (database != null && database.length() > 0)
				url.append("/" + database);
			String instance = definition.getChildTextTrim("instance");
			if (instance != null && instance.length() > 0)
				url.append(";instance=" + instance);
			return url.toString();
		}
		if (m_type.equals(TYPE_ORACLE))
		{
			// A service name takes the //host[:port]/service form, where the port may be left out.
			// Without one, the host:port:sid form is used, and that form needs a port.
			String serviceName = definition.getChildTextTrim("service-name");
			if (serviceName != null && serviceName.length() > 0)
				return "jdbc:oracle:thin:@//" + host + portPart(port) + "/" + serviceName;
			if (port == null || port.length() == 0)
				throw new ConnectionPoolException("connection pool (" + m_name + ") has no port");
			return "jdbc:oracle:thin:@" + host + ":" + port + ":" + definition.getChildTextTrim("sid");
		}
		if (m_type.equals(TYPE_UDB))
			return "jdbc:db2://" + host + portPart(port) + "/" + database;
		throw new ConnectionPoolException("unknown type (" + m_type + ") of connection pool (" + m_name + ")");
	}

	private static String portPart(String port)
	{
		return (port == null || port.length() == 0) ? "" : ":" + port;
	}

	/**
	 * Reached only when no driver is named; with a whole url and no driver, an unknown type is
	 * rejected here instead of in buildUrl.
	 */
	private String getDefaultDriver() throws ConnectionPoolException
	{
		if (m_type.equals(TYPE_HSQL))
			return "org.hsqldb.jdbc.JDBCDriver";
		if (m_type.equals(TYPE_MSSQL))
			return "net.sourceforge.jtds.jdbc.Driver";
		if (m_type.equals(TYPE_ORACLE))
			return "oracle.jdbc.OracleDriver";
		if (m_type.equals(TYPE_UDB))
			return "com.ibm.db2.jcc.DB2Driver";
		throw new ConnectionPoolException("unknown type (" + m_type + ") of connection pool (" + m_name + ")");
	}

	String getType()
	{
		return m_type;
	}

	/**
	 * @return true when the definition holds the same text as the one this pool was built from
	 */
	boolean isDefinedBy(Element definition)
	{
		// Serialized text is compared, so any change of a value or of child order counts as a
		// different definition.
		return m_definitionText.equals(new XMLOutputter().outputString(definition));
	}

	/**
	 * Hands out a free connection, opens a new one while the pool is below its maximum, or waits
	 * up to max-wait for one to be given back.
	 */
	synchronized ConnectionTimestamp getConnection() throws ConnectionPoolException
	{
		// The deadline is fixed once, so a thread that wakes and loses a freed connection to
		// another does not restart its wait.
		long end = System.currentTimeMillis() + m_maxWaitMillis;
		while (true)
		{
			// Checked on each pass, so threads woken by release stop waiting and fail.
			if (m_released)
				throw new ConnectionPoolException("connection pool (" + m_name + ") was released");

			// Idle connections whose database connection reports closed are dropped, until a live
			// one is found or the list is empty.
			while (!m_free.isEmpty())
			{
				ConnectionTimestamp connection = m_free.removeFirst();
				if (isAlive(connection))
				{
					return handOut(connection);
				}
				connection.closePhysical();
			}

			// A new connection is opened only when none is idle and the count is under the limit;
			// with the default of 10, the eleventh concurrent caller waits.
			if (m_used < m_maxConnections)
			{
				// counted before the connect, so a slow connect does not let others pass the limit
				m_used++;
				try
				{
					Connection physical = DriverManager.getConnection(m_url, m_properties);
					ConnectionTimestamp connection = new ConnectionTimestamp(physical, this);
					connection.setInUse(true);
					return connection;
				}
				catch (SQLException e)
				{
					// The slot is given back so that a failed connect does not lower the pool's
					// capacity.
					m_used--;
					throw new ConnectionPoolException("cannot connect connection pool (" + m_name + ") to " + m_url + ": " + e.getMessage(), e);
				}
			}

			long left = end - System.currentTimeMillis();
			// left is positive whenever wait is called, which matters because wait(0) would block
			// with no limit.
			if (left <= 0)
				throw new ConnectionPoolException("no free connection in connection pool (" + m_name + "), all " + m_maxConnections + " are in use");
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				throw new ConnectionPoolException("interrupted waiting for a connection of connection pool (" + m_name + ")", e);
			}
		}
	}

	private ConnectionTimestamp handOut(ConnectionTimestamp connection)
	{
		m_used++;
		connection.setInUse(true);
		return connection;
	}

	private static boolean isAlive(ConnectionTimestamp connection)
	{
		try
		{
			// Only isClosed is checked and no query is sent; an exception counts the connection as
			// dead.
			return !connection.getConnection().isClosed();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	/**
	 * Takes a connection back. Open work is rolled back when auto-commit is off; a connection
	 * given back to a released pool is closed.
	 */
	synchronized void freeConnection(ConnectionTimestamp connection)
	{
		// A connection closed twice is ignored the second time, so m_used is lowered once.
		if (!connection.isInUse())
			return;
		connection.setInUse(false);
		m_used--;
		try
		{
			Connection physical = connection.getConnection();
			// Uncommitted work is rolled back and auto-commit restored so the next user starts
			// outside a transaction; a failure here closes the database connection.
			if (!physical.isClosed() && !physical.getAutoCommit())
			{
				physical.rollback();
				physical.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			connection.closePhysical();
		}
		// After release, a returning connection is closed instead of kept. notifyAll wakes
		// getConnection waiters and waitForUsed.
		if (m_released)
			connection.closePhysical();
		else
			m_free.addLast(connection);
		notifyAll();
	}

	/**
	 * Closes the free connections now and every connection in use when it is given back.
	 */
	synchronized void release()
	{
		// Connections in use are left alone; freeConnection closes them as they come back.
		m_released = true;
		for (ConnectionTimestamp connection : m_free)
		{
			connection.closePhysical();
		}
		m_free.clear();
		notifyAll();
	}

	/**
	 * Waits until every connection in use was given back.
	 */
	synchronized void waitForUsed() throws ConnectionPoolException
	{
		// Loops on the count because any notifyAll wakes it. It waits with no time limit, so a
		// connection never given back keeps it blocked.
		while (m_used > 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				throw new ConnectionPoolException("interrupted waiting for the connections of connection pool (" + m_name + ")", e);
			}
		}
	}
}
