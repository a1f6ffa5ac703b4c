package com.sydalia.shared.dbms.jobHistory;

import java.sql.Timestamp;

/**
 * The record of one load job: the table loaded, when it started and ended, how many rows were
 * loaded, how many were rejected (ignored duplicates or foreign key violations) and why it failed.
 */
public class JobHistory
{
	public static final String RUNNING = "RUNNING";
	public static final String SUCCEEDED = "SUCCEEDED";
	public static final String FAILED = "FAILED";

	private final String m_jobName;
	private final Timestamp m_startTime;
	private Timestamp m_endTime = null;
	private long m_rowsLoaded = 0;
	private long m_rowsRejected = 0;
	private String m_status = RUNNING;
	private String m_error = null;

	/**
	 * @param jobName the job, e.g. the table loaded
	 */
	public JobHistory(String jobName)
	{
		m_jobName = jobName;
		m_startTime = new Timestamp(System.currentTimeMillis());
	}

	public synchronized void addRowsLoaded(long rows)
	{
		m_rowsLoaded += rows;
	}

	public synchronized void addRowsRejected(long rows)
	{
		m_rowsRejected += rows;
	}

	public synchronized void succeeded()
	{
		m_status = SUCCEEDED;
		m_endTime = new Timestamp(System.currentTimeMillis());
	}

	public synchronized void failed(String error)
	{
		m_status = FAILED;
		m_error = error;
		m_endTime = new Timestamp(System.currentTimeMillis());
	}
}
