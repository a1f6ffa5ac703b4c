package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.StsRow;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Base class for tasks that process retrieved STS rows. 
 */
public abstract class StsRetrieverTask implements Runnable
{

	protected LinkedList<StsRow> m_rows;
	protected String[] m_columns; 
	protected int m_instanceId;
	protected long m_timeSlice;

	/**
	 * Class constructor, should be called from implementing classes.
	 * 
	 * @param rows the data rows to be processed, object does not copy the argument list.
	 * @param columns the data columns to be processed, object does not copy the argument list.
	 * @param instanceId the instanceId to apply to the rows in <u>rows</u>.
	 * @param timeSlice the time slice to apply to the rows in <u>rows</u>.
	 */
	public StsRetrieverTask(LinkedList<StsRow> rows, String[] columns, int instanceId, long timeSlice)
	{
		m_rows = rows;
		m_instanceId = instanceId;
		m_timeSlice = timeSlice;
		m_columns = columns;
	}
	
	public abstract void doWork() throws PssInternalException;
	
	/**
	 * PssInternalException is printed and swallowed, so the pool sees a normal finish. Other
	 * exceptions propagate.
	 */
	public void run()
	{
		try
		{
			doWork();
		}
		catch (PssInternalException e)
		{
			e.printStackTrace();
		}
	}

}
