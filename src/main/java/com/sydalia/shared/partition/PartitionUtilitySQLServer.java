package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.Table;

/**
 * The partition function and scheme statements of an SQL Server (2005 and later) statistics
 * table, partitioned by its timestamp: function TABLE_PARTITION_FUNC and scheme
 * TABLE_PARTITION_SCHEMA, as StatisticsTable names them.
 */
public class PartitionUtilitySQLServer
{
	public static final String MSSQL = "mssql";
	public static final String FUNCTION_SUFFIX = "_PARTITION_FUNC";
	public static final String SCHEME_SUFFIX = "_PARTITION_SCHEMA";

	/**
	 * Partitioned tables need SQL Server 9 (2005) or later.
	 */
	private static final int FIRST_PARTITIONING_VERSION = 9;

	/**
	 * @return true when a table is created on a partition scheme: partitions are used, on SQL
	 *         Server 9 or later
	 */
	public static boolean isCompositePartition(String version, String dbms, boolean usePartition)
	{
		if (!usePartition || dbms == null || !dbms.equalsIgnoreCase(MSSQL))
			return false;
		return getMajorVersion(version) >= FIRST_PARTITIONING_VERSION;
	}

	/**
	 * The leading number of the version, for example 10 for "10.50.1600"; -1 when there is none.
	 */
	private static int getMajorVersion(String version)
	{
		if (version == null)
			return -1;
		int end = 0;
		String trimmed = version.trim();
		while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end)))
			end++;
		if (end == 0)
			return -1;
		return Integer.parseInt(trimmed.substring(0, end));
	}

	public static String getPFCreateByDateStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript)
	{
		if (!isCompositePartition(version, dbms, true))
			return "";
		String function = tableName + FUNCTION_SUFFIX;
		return end(indentation + "IF NOT EXISTS (SELECT * FROM sys.partition_functions WHERE name = '" + function + "') " + "CREATE PARTITION FUNCTION "
				+ function + " (datetime) AS RANGE RIGHT FOR VALUES ('1970-01-01')", dbms, version, delimiter, inScript);
	}

	public static String getPSCreateByDateStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript)
	{
		if (!isCompositePartition(version, dbms, true))
			return "";
		String scheme = tableName + SCHEME_SUFFIX;
		return end(indentation + "IF NOT EXISTS (SELECT * FROM sys.partition_schemes WHERE name = '" + scheme + "') " + "CREATE PARTITION SCHEME "
				+ scheme + " AS PARTITION " + tableName + FUNCTION_SUFFIX + " ALL TO ([PRIMARY])", dbms, version, delimiter, inScript);
	}

	public static String getPSDropStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript)
	{
		if (!isCompositePartition(version, dbms, true))
			return "";
		String scheme = tableName + SCHEME_SUFFIX;
		return end(indentation + "IF EXISTS (SELECT * FROM sys.partition_schemes WHERE name = '" + scheme + "') DROP PARTITION SCHEME " + scheme,
				dbms, version, delimiter, inScript);
	}

	public static String getPFDropStmt(String dbms, String version, String tableName, String delimiter, String indentation, boolean inScript)
	{
		if (!isCompositePartition(version, dbms, true))
			return "";
		String function = tableName + FUNCTION_SUFFIX;
		return end(indentation + "IF EXISTS (SELECT * FROM sys.partition_functions WHERE name = '" + function + "') DROP PARTITION FUNCTION "
				+ function, dbms, version, delimiter, inScript);
	}

	/**
	 * In a script a statement ends with the end of statement indicator; every statement ends with
	 * the delimiter.
	 */
	private static String end(String statement, String dbms, String version, String delimiter, boolean inScript)
	{
		if (inScript)
			statement += Table.getDBMSSpecificEndOfStatementIndicator(dbms, version);
		return statement + delimiter;
	}
}
