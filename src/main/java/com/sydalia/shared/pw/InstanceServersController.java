package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.logger.InstanceNameTranslator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Gives the names of the monitored instances, read from the PW database's copy of the instances
 * table (PS_INCE_INSTANCE) and kept once read. Loggers use it to name per-instance log folders.
 */
public class InstanceServersController implements InstanceNameTranslator
{
	private static final String PW_POOL = "pw";
	private static final String SELECT_INSTANCE_NAME = "SELECT INCE_NAME FROM PS_INCE_INSTANCE WHERE INCE_ID = ?";

	private static InstanceServersController m_instance = null;

	private final Hashtable<Integer, String> m_names = new Hashtable<Integer, String>();

	private InstanceServersController()
	{
	}

	public static synchronized InstanceServersController getInstance()
	{
		if (m_instance == null)
			m_instance = new InstanceServersController();
		return m_instance;
	}

	/**
	 * @return the instance name, or null when the id is unknown or the database cannot be read
	 */
	@Override
	public String getInstanceName(int instanceId)
	{
		String name = m_names.get(Integer.valueOf(instanceId));
		if (name != null)
			return name;

		ConnectionManager cm = null;
		Connection conn = null;
		try
		{
			cm = ConnectionManager.getInstance();
			conn = cm.getConnection(PW_POOL);
			PreparedStatement stmt = conn.prepareStatement(SELECT_INSTANCE_NAME);
			try
			{
				stmt.setInt(1, instanceId);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
				{
					name = rs.getString(1);
					m_names.put(Integer.valueOf(instanceId), name);
				}
			}
			finally
			{
				stmt.close();
			}
		}
		catch (Exception e)
		{
			// The name is unknown: the caller falls back to the id.
			return null;
		}
		finally
		{
			releaseConnection(cm, conn);
		}
		return name;
	}

	private static void releaseConnection(ConnectionManager cm, Connection conn)
	{
		try
		{
			if (cm != null && conn != null)
				cm.freeConnection(conn);
		}
		catch (Exception e)
		{
			// the pool reclaims it
		}
	}
}
