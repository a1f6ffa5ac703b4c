package com.sydalia.shared.connectionpool;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.registry.I3Registry;

import org.jdom.Element;

/**
 * Moves a pool definition that holds a whole JDBC url to the form of its parts (host, port, sid
 * or service-name, database, instance), from which ConnectionPool builds the url of the driver it
 * uses now. Urls of the Oracle thin driver, of SQL Server (jTDS and the Microsoft drivers), of DB2
 * and of HSQLDB are read.
 */
public class ConnectionPoolMove
{
	private static ConnectionPoolMove s_instance = new ConnectionPoolMove();

	private ConnectionPoolMove()
	{
	}

	public static ConnectionPoolMove getInstance()
	{
		return s_instance;
	}

	/**
	 * Rewrites the definition of the pool in this JVM's registry; a pool that is not defined, is
	 * an alias or holds no url is left as it is.
	 * 
	 * @return true when the definition was rewritten
	 */
	public boolean updatePool(String poolName) throws PssInternalException
	{
		Element definition = QuickRegistry.getTree(I3Registry.POOLS + poolName, false);
		if (definition == null || definition.getChild("alias") != null)
			return false;
		String url = definition.getChildTextTrim("url");
		if (url == null || url.length() == 0)
			return false;

		moveUrl(definition, url);
		// the url is built now for the driver of the type
		definition.removeChild("url");
		definition.removeChild("driver");
		definition.detach();
		QuickRegistry.setTree(I3Registry.POOLS, definition);
		return true;
	}

	/**
	 * Sets the type and the parts of the url as children of the definition, in place of the ones
	 * it had.
	 */
	static void moveUrl(Element definition, String url) throws PssInternalException
	{
		String lower = url.toLowerCase();
		if (lower.startsWith("jdbc:oracle:thin:@"))
		{
			String rest = url.substring("jdbc:oracle:thin:@".length());
			set(definition, "type", ConnectionPool.TYPE_ORACLE);
			if (rest.startsWith("//") || rest.indexOf('/') != -1)
			{
				// @//host:port/service or @host:port/service
				int start = rest.startsWith("//") ? 2 : 0;
				int slash = rest.indexOf('/', start);
				if (slash == -1)
					throw invalid(url);
				setHostPort(definition, rest.substring(start, slash), url);
				set(definition, "service-name", rest.substring(slash + 1));
				return;
			}
			// @host:port:sid
			int last = rest.lastIndexOf(':');
			if (last == -1)
				throw invalid(url);
			setHostPort(definition, rest.substring(0, last), url);
			set(definition, "sid", rest.substring(last + 1));
			return;
		}
		if (lower.startsWith("jdbc:jtds:sqlserver://") || lower.startsWith("jdbc:microsoft:sqlserver://")
				|| lower.startsWith("jdbc:sqlserver://"))
		{
			set(definition, "type", ConnectionPool.TYPE_MSSQL);
			String rest = url.substring(url.indexOf("//") + 2);
			String[] properties = rest.split(";");
			String address = properties[0];
			int slash = address.indexOf('/');
			if (slash != -1)
			{
				set(definition, "database", address.substring(slash + 1));
				address = address.substring(0, slash);
			}
			// host[\instance][:port]
			String port = "";
			int colon = address.lastIndexOf(':');
			if (colon != -1)
			{
				port = address.substring(colon);
				address = address.substring(0, colon);
			}
			int backslash = address.indexOf('\\');
			if (backslash != -1)
			{
				set(definition, "instance", address.substring(backslash + 1));
				address = address.substring(0, backslash);
			}
			setHostPort(definition, address + port, url);
			for (int i = 1; i < properties.length; i++)
			{
				int equals = properties[i].indexOf('=');
				if (equals == -1)
					continue;
				String name = properties[i].substring(0, equals).trim();
				String value = properties[i].substring(equals + 1).trim();
				if (name.equalsIgnoreCase("databaseName"))
					set(definition, "database", value);
				else if (name.equalsIgnoreCase("instance") || name.equalsIgnoreCase("instanceName"))
					set(definition, "instance", value);
				else if (name.equalsIgnoreCase("domain"))
					set(definition, "domain", value);
			}
			return;
		}
		if (lower.startsWith("jdbc:db2://"))
		{
			String rest = url.substring("jdbc:db2://".length());
			int slash = rest.indexOf('/');
			if (slash == -1)
				throw invalid(url);
			set(definition, "type", ConnectionPool.TYPE_UDB);
			setHostPort(definition, rest.substring(0, slash), url);
			String database = rest.substring(slash + 1);
			int colon = database.indexOf(':');
			set(definition, "database", (colon == -1) ? database : database.substring(0, colon));
			return;
		}
		if (lower.startsWith("jdbc:hsqldb:"))
		{
			set(definition, "type", ConnectionPool.TYPE_HSQL);
			set(definition, "database", url.substring("jdbc:hsqldb:".length()));
			return;
		}
		throw invalid(url);
	}

	private static void setHostPort(Element definition, String address, String url) throws PssInternalException
	{
		int colon = address.lastIndexOf(':');
		String host = (colon == -1) ? address : address.substring(0, colon);
		if (host.length() == 0)
			throw invalid(url);
		set(definition, "host", host);
		if (colon != -1)
		{
			String port = address.substring(colon + 1);
			try
			{
				Integer.parseInt(port);
			}
			catch (NumberFormatException e)
			{
				throw invalid(url);
			}
			set(definition, "port", port);
		}
	}

	private static void set(Element definition, String name, String value)
	{
		definition.removeChild(name);
		if (value != null && value.length() > 0)
			definition.addContent(new Element(name).setText(value));
	}

	private static InfraException invalid(String url)
	{
		return new InfraException(null, "cannot read the parts of the connection pool url (" + url + ")");
	}
}
