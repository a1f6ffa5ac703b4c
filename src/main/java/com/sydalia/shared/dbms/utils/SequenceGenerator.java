package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Hands out the ids of a table's rows: the id column is the first column of the table, and the
 * ids go on from the largest one the table holds when the generator is made. One generator
 * serves a table of a pool in this JVM.
 */
public class SequenceGenerator
{
	private static final HashMap<String, SequenceGenerator> s_generators = new HashMap<String, SequenceGenerator>();

	private long m_last;

	private SequenceGenerator(long last)
	{
		m_last = last;
	}

	/**
	 * @return the generator of the table's ids in the pool's database
	 */
	public static synchronized SequenceGenerator getGenerator(String tableName, String poolName)
			throws PssInternalException, SQLException
	{
		String key = poolName + "/" + tableName;
		SequenceGenerator generator = s_generators.get(key);
		if (generator == null)
		{
			generator = read(tableName, poolName);
			s_generators.put(key, generator);
		}
		return generator;
	}

	private static SequenceGenerator read(String tableName, String poolName) throws PssInternalException, SQLException
	{
		ConnectionManager manager = ConnectionManager.getInstance();
		Connection connection = manager.getConnection(poolName);
		try
		{
			Statement statement = connection.createStatement();
			try
			{
				ResultSet columns = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0");
				String column = columns.getMetaData().getColumnName(1);
				columns.close();
				ResultSet max = statement.executeQuery("SELECT MAX(" + column + ") FROM " + tableName);
				long last = max.next() ? max.getLong(1) : 0;
				max.close();
				return new SequenceGenerator(last);
			}
			finally
			{
				statement.close();
			}
		}
		finally
		{
			manager.freeConnection(poolName, connection);
		}
	}

	/**
	 * @return the next id
	 */
	public synchronized long next()
	{
		return ++m_last;
	}
}
