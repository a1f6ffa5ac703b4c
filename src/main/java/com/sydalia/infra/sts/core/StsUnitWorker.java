/*
 * Loads one unit's rows through a connection taken from the pool for this queue type, then reports
 * the unit's id to the delete manager. The outer doWork borrows and returns the connection, and
 * the inner one adds each row, commits, and only then notifies the manager. run catches any
 * throwable and logs it as a warning, so a failed unit is never reported.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.sts.core.i3fp.DeleteManager;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;

public class StsUnitWorker implements Runnable
{
	private StsUnit m_unit;
	private DeleteManager m_manager;
	private StsQueueType m_queueType;

	public StsUnitWorker(StsUnit unit, DeleteManager manager, StsQueueType queueType)
	{
		m_unit = unit;
		m_manager = manager;
		m_queueType = queueType;
	}
	
	@Override
	public void run()
	{
		try
		{
			doWork();
		}
		catch (Throwable e)
		{
			StsLogger.getLoader().log(Level.WARNING, "1001352", "error in adding unit rows", new Object[] {m_unit.toString()}, e);
		}
	}

	private void doWork() throws PssInternalException
	{
		Connection connection;
		StsUnitsConnections connections; 
		
		connections = StsUnitsConnections.getInstance(m_queueType);
		connection = connections.getConnection();
		try
		{
			doWork(connection);
		}
		finally
		{
			// Runs even when loading throws, so the pool always gets its connection back.
			connections.returnConnection(connection);
		}
	}

	private void doWork(Connection connection) throws PssInternalException
	{
		boolean log;
		StsLoaderPW loader;
		LinkedList<StsRow> rows;
		
		// Checked once before the loop, so per-row messages are built only when FINER is enabled.
		log = StsLogger.getLoader().isLoggerLevelEnabled(Level.FINER);
		loader = StsLoaderPW.getLoader(connection, m_unit.getEntryProperties(), m_unit.getColumns());
		rows = m_unit.getRows();
		for (StsRow row : rows)
		{
			if (log)
			{
				StsLogger.getLoader().finer("Worker loading unit data for table (" + m_unit.getEntryProperties().getTableName() + ") : (" + Arrays.toString(row.getData()) + ")");
			}
			loader.addRow(row.getData());
		}
		loader.commitRows();
		// Reached only after commitRows returns; any exception from adding or committing skips
		// this notice.
		m_manager.receiveUnit(m_unit.getUniqueId());
	}
}
