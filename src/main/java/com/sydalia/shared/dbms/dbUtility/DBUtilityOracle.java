package com.sydalia.shared.dbms.dbUtility;

/**
 * Oracle: the partitioned tables of the schema.
 */
public class DBUtilityOracle extends DBUtility
{
	@Override
	protected String getCountPartitionedObjectsQuery()
	{
		return "SELECT COUNT(*) FROM USER_PART_TABLES";
	}
}
