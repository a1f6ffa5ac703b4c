package com.sydalia.shared.partition;

/**
 * A partition of a statistics table, named as the database knows it.
 */
public class Partition
{
	private String m_partitionName;

	public Partition(String partitionName)
	{
		m_partitionName = partitionName;
	}

	public String getPartitionName()
	{
		return m_partitionName;
	}
}
