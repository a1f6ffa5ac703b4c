package com.sydalia.shared.dbms.dbUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Questions about the PW database whose SQL depends on its DBMS.
 */
public abstract class DBUtility
{
	public static final String ORACLE = "oracle";
	public static final String MSSQL = "mssql";

	/**
	 * @param dbms the DBMS of the database: oracle or mssql
	 * @return its utility, null for another DBMS
	 */
	public static DBUtility handlerFactory(String dbms)
	{
		if (MSSQL.equalsIgnoreCase(dbms))
			return new DBUtilitySQLServer();
		if (ORACLE.equalsIgnoreCase(dbms))
			return new DBUtilityOracle();
		return null;
	}

	/**
	 * @return true when the database the connection reaches holds partitioned objects
	 */
	public boolean isUsedPartition(Connection connection) throws SQLException
	{
		Statement stmt = connection.createStatement();
		try
		{
			ResultSet rs = stmt.executeQuery(getCountPartitionedObjectsQuery());
			return rs.next() && rs.getInt(1) > 0;
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * @return a query whose single value counts the partitioned objects of the database
	 */
	protected abstract String getCountPartitionedObjectsQuery();
}
