package com.sydalia.shared.dbms.dbUtility;

/**
 * SQL Server: the tables are partitioned on partition schemes (Enterprise Edition only).
 */
public class DBUtilitySQLServer extends DBUtility
{
	@Override
	protected String getCountPartitionedObjectsQuery()
	{
		return "SELECT COUNT(*) FROM sys.partition_schemes";
	}
}
