package com.sydalia.shared.partition;

import java.sql.Timestamp;

/**
 * A partition of a statistics table: the rows of one instance from start (inclusive) to end
 * (exclusive), kept in a subpartition of a time range partition.
 */
public class Partition
{
	private String m_tableName;
	private String m_partitionName;
	private String m_subpartitionName;
	private Timestamp m_start;
	private Timestamp m_end;

	public Partition(String tableName, String partitionName, String subpartitionName, Timestamp start, Timestamp end)
	{
		m_tableName = tableName;
		m_partitionName = partitionName;
		m_subpartitionName = subpartitionName;
		m_start = start;
		m_end = end;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public String getPartitionName()
	{
		return m_partitionName;
	}

	public String getSubpartitionName()
	{
		return m_subpartitionName;
	}

	public Timestamp getStart()
	{
		return m_start;
	}

	public Timestamp getEnd()
	{
		return m_end;
	}
}
