package com.sydalia.shared.dbms.utils;

/**
 * JDBC URLs and driver classes of the databases the setup reaches directly, in the same forms the
 * connection pools build: Oracle thin (by SID or by service name), SQL Server through jTDS, DB2
 * through the universal driver.
 */
public class JdbcUrlBuilder
{
	public static final String DBMS_ORACLE = "oracle";
	public static final String DBMS_MSSQL = "mssql";
	public static final String DBMS_UDB = "udb";

	public static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
	public static final String DRIVER_MSSQL = "net.sourceforge.jtds.jdbc.Driver";
	public static final String DRIVER_UDB = "com.ibm.db2.jcc.DB2Driver";

	private JdbcUrlBuilder()
	{
	}

	/**
	 * @param dbmsType the dbms code as the registry keeps it ("oracle", "mssql", "udb")
	 * @return the class name of the driver for that dbms
	 */
	public static String getDriverClassName(String dbmsType)
	{
		if (dbmsType == null)
		{
			throw new IllegalArgumentException("no dbms type");
		}
		String type = dbmsType.trim().toLowerCase();
		if (type.equals(DBMS_ORACLE))
		{
			return DRIVER_ORACLE;
		}
		if (type.equals(DBMS_MSSQL))
		{
			return DRIVER_MSSQL;
		}
		if (type.equals(DBMS_UDB) || type.equals("db2"))
		{
			return DRIVER_UDB;
		}
		throw new IllegalArgumentException("unknown dbms type (" + dbmsType + ")");
	}

	/**
	 * URL of a database reached by host and port. Oracle takes the service name when one is given
	 * and the SID otherwise; DB2 takes the database; SQL Server takes the database and the named
	 * instance, each when given.
	 * 
	 * @param poolName the pool the URL is built for, named in the errors
	 */
	public static String getJdbcUrl(DBTypes dbType, String host, int port, String sid, String database,
			String poolName, String instance, String serviceName)
	{
		if (isEmpty(host))
		{
			throw new IllegalArgumentException("no host for (" + poolName + ")");
		}
		if (DBTypes.ORACLE.equals(dbType))
		{
			if (!isEmpty(serviceName))
			{
				return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + serviceName;
			}
			if (isEmpty(sid))
			{
				throw new IllegalArgumentException("no sid or service name for (" + poolName + ")");
			}
			return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
		}
		if (DBTypes.DB2.equals(dbType))
		{
			return "jdbc:db2://" + host + ":" + port + "/" + database;
		}
		StringBuilder url = new StringBuilder("jdbc:jtds:sqlserver://").append(host);
		if (port > 0)
		{
			url.append(':').append(port);
		}
		if (!isEmpty(database))
		{
			url.append('/').append(database);
		}
		if (!isEmpty(instance))
		{
			url.append(";instance=").append(instance);
		}
		return url.toString();
	}

	/**
	 * URL of a SQL Server database. The instance may be given as HOST\INSTANCE or as the instance
	 * name alone. With Windows authentication the URL carries no user and the login is that of
	 * the process; otherwise it carries the user and password.
	 */
	public static String getSqlJdbcUrl(DBTypes dbType, String host, String database, String instance, String user,
			String password, boolean windowsAuthentication)
	{
		if (isEmpty(host))
		{
			throw new IllegalArgumentException("no host");
		}
		String instanceName = instance;
		if (instanceName != null)
		{
			int slash = instanceName.indexOf('\\');
			if (slash != -1)
			{
				instanceName = instanceName.substring(slash + 1);
			}
			else if (instanceName.equalsIgnoreCase(host))
			{
				// the host alone names the default instance
				instanceName = null;
			}
		}
		StringBuilder url = new StringBuilder("jdbc:jtds:sqlserver://").append(host);
		if (!isEmpty(database))
		{
			url.append('/').append(database);
		}
		if (!isEmpty(instanceName))
		{
			url.append(";instance=").append(instanceName);
		}
		if (!windowsAuthentication)
		{
			url.append(";user=").append(user == null ? "" : user);
			url.append(";password=").append(password == null ? "" : password);
		}
		return url.toString();
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}
}
