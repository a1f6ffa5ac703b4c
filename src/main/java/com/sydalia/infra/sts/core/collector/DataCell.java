/*
 * Holds one unit's bytes with a mutable count of how many times it has been sent, which DataQueue
 * compares against its retry limit.
 */
package com.sydalia.infra.sts.core.collector;

public class DataCell
{
	private byte [] m_data;
	private int m_sentCount=0;
	
	public DataCell(byte [] data)
	{
		m_data = data;
	}
	
	public byte[] getData()
	{
		return m_data;
	}
	public int getSentCount()
	{
		return m_sentCount;
	}
	public void setSentCount(int sentCount)
	{
		m_sentCount = sentCount;
	}
	
	public void incrementSentCount()
	{
		m_sentCount++;
	}

	
}
