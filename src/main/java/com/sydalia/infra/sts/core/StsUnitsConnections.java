package com.sydalia.infra.sts.core;

import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The database connections the unit workers of one queue type load through. They come from the
 * "pw-sts" pool with auto-commit off, like the connection of StsUnits, so a unit's rows become
 * visible only through the loader's commit.
 */
public class StsUnitsConnections
{
	private static final String POOL = "pw-sts";

	private static final HashMap<StsQueueType, StsUnitsConnections> m_instances = new HashMap<StsQueueType, StsUnitsConnections>();

	private StsQueueType m_queueType;

	private StsUnitsConnections(StsQueueType queueType)
	{
		m_queueType = queueType;
	}

	public static synchronized StsUnitsConnections getInstance(StsQueueType queueType)
	{
		StsUnitsConnections connections = m_instances.get(queueType);
		if (connections == null)
		{
			connections = new StsUnitsConnections(queueType);
			m_instances.put(queueType, connections);
		}
		return connections;
	}

	public Connection getConnection() throws PssInternalException
	{
		Connection connection = ConnectionManager.getInstance().getConnection(POOL);
		try
		{
			connection.setAutoCommit(false);
		}
		catch (SQLException e)
		{
			ConnectionManager.getInstance().freeConnection(connection);
			throw new InfraException(e, "cannot prepare a loading connection for queue " + m_queueType);
		}
		return connection;
	}

	public void returnConnection(Connection connection) throws PssInternalException
	{
		ConnectionManager.getInstance().freeConnection(connection);
	}
}
