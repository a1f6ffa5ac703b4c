package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.hash.ConsistentHashValue;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads the rows of an STS unit into its PW table through the table's load class (see
 * StsLoadClass), chosen by the table and the columns the unit carries: the class
 * tables.&lt;product&gt;.&lt;TABLE&gt;_&lt;hash&gt;, where the hash is that of the table name
 * and the loaded columns, as the generators of the load classes name it. The rows are inserted
 * in a batch on the given connection and committed by commitRows.
 */
public class StsLoaderPW extends StsLoaderInternal
{
	public static final String CLASSES_PACKAGE = "com.sydalia.shared.dbms.nrt.loader.tables.";

	private static final String PW_POOL = "pw";
	private static final String PWHG_ID = "PWHG_ID";
	private static final String RECIEVED_TIMESTAMP = "RECIEVED_TIMESTAMP";

	private static volatile String s_pwDbmsType = null;

	private final Connection m_conn;
	private final StsEntryProperties m_properties;
	private final StsLoadClass m_loadClass;
	private final boolean m_statistics;
	/** positions, in a unit row, of the values setParameters takes */
	private final int[] m_valueIndexes;
	/** position of the PWHG_ID in a unit row, or -1 */
	private final int m_pwhgIndex;
	private PreparedStatement m_insert = null;
	private String m_temporaryTable = null;

	private StsLoaderPW(Connection conn, StsEntryProperties properties, String[] columns, StsLoadClass loadClass)
			throws PssInternalException
	{
		super(false);
		m_conn = conn;
		m_properties = properties;
		m_loadClass = loadClass;
		m_statistics = Table.TYPE_STATISTICS.equals(loadClass.getTableType());

		ArrayList<Integer> indexes = new ArrayList<Integer>();
		int pwhgIndex = -1;
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].endsWith(PWHG_ID))
				pwhgIndex = i;
			else if (!columns[i].endsWith(RECIEVED_TIMESTAMP))
				indexes.add(Integer.valueOf(i));
		}
		m_pwhgIndex = pwhgIndex;
		m_valueIndexes = new int[indexes.size()];
		for (int i = 0; i < m_valueIndexes.length; i++)
			m_valueIndexes[i] = indexes.get(i).intValue();
		if (m_statistics && m_pwhgIndex == -1)
			throw new InfraException(null, "the unit of table (" + properties.getTableName() + ") carries no " + PWHG_ID + " column");

		try
		{
			String create = loadClass.getCreateTemporaryTableText();
			if (create != null)
			{
				m_temporaryTable = getTemporaryTableName(properties.getTableName());
				execute(create);
			}
			m_insert = m_conn.prepareStatement(loadClass.getSqlInsertStatementText(properties.getTimeslice()));
		}
		catch (SQLException e)
		{
			release();
			throw new InfraException(e, "cannot prepare the load of table (" + properties.getTableName() + ")");
		}
	}

	/**
	 * @param conn a connection of the PW database, auto-commit off
	 * @param properties the unit: its table and time slice
	 * @param columns the columns of the unit's rows
	 * @return the loader of the unit's rows
	 * @throws PssInternalException when no load class matches the table and columns
	 */
	public static StsLoaderPW getLoader(Connection conn, StsEntryProperties properties, String[] columns)
			throws PssInternalException
	{
		if (conn instanceof ConnectionTimestamp)
			s_pwDbmsType = ((ConnectionTimestamp) conn).getPoolType();

		String className = getLoadClassName(properties.getTableName(), columns);
		StsLoadClass loadClass;
		try
		{
			loadClass = (StsLoadClass) loadClass(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "no load class (" + className + ") for table (" + properties.getTableName()
					+ ") with the columns " + Arrays.toString(columns));
		}
		return new StsLoaderPW(conn, properties, columns, loadClass);
	}

	/**
	 * @return the name of the load class of the table with the columns: the hash covers the table
	 *         name and the columns other than the PWHG_ID and the received time, in their order
	 */
	public static String getLoadClassName(String tableName, String[] columns) throws PssInternalException
	{
		if (tableName == null || tableName.length() < 5)
			throw new InfraException(null, "invalid PW table name (" + tableName + ")");
		StringBuffer hashed = new StringBuffer(tableName);
		for (String column : columns)
		{
			if (!column.endsWith(PWHG_ID) && !column.endsWith(RECIEVED_TIMESTAMP))
				hashed.append(',').append(column);
		}
		String hash = Long.toHexString(ConsistentHashValue.getHashValue(hashed.toString()));
		return CLASSES_PACKAGE + tableName.substring(3, 5) + "." + tableName + "_" + hash;
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null)
		{
			try
			{
				return Class.forName(className, true, loader);
			}
			catch (ClassNotFoundException e)
			{
				// the loader of the PW classes below
			}
		}
		return Class.forName(className);
	}

	/**
	 * @return the type of the PW database (oracle, mssql, ...), as its connection pool has it, or
	 *         "" when no pool of it is defined
	 */
	public static String getPwDbmsType()
	{
		String type = s_pwDbmsType;
		if (type == null)
		{
			try
			{
				type = ConnectionManager.getInstance().getPoolType(PW_POOL);
			}
			catch (ConnectionPoolException e)
			{
				type = null;
			}
			if (type == null)
				return "";
			s_pwDbmsType = type;
		}
		return type;
	}

	/**
	 * @return the value cut to its first length characters
	 */
	public static String truncate(String value, int length)
	{
		if (value == null || value.length() <= length)
			return value;
		return value.substring(0, length);
	}

	@Override
	public void addRow(String[] data) throws PssInternalException
	{
		String[] values = new String[m_valueIndexes.length];
		for (int i = 0; i < values.length; i++)
			values[i] = data[m_valueIndexes[i]];
		try
		{
			m_insert.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			if (m_statistics)
			{
				String pwhg = data[m_pwhgIndex];
				if (pwhg == null)
					throw new InfraException(null, "no " + PWHG_ID + " in a row of table (" + m_properties.getTableName() + ")");
				m_insert.setInt(2, Integer.parseInt(pwhg.trim()));
			}
			m_loadClass.setParameters(m_insert, values);
			m_insert.addBatch();
		}
		catch (PssInternalException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new InfraException(e, "cannot add a row to table (" + m_properties.getTableName() + "): " + Arrays.toString(data));
		}
	}

	/**
	 * Inserts the rows added, runs the statements that follow them (the copies to the table and
	 * its snapshots when the rows went to a temporary table), and commits; on failure the work is
	 * rolled back. The loader is done afterwards.
	 */
	@Override
	public void commitRows() throws PssInternalException
	{
		try
		{
			m_insert.executeBatch();
			long slice = m_properties.getTimeslice();
			String[] additional = m_loadClass.getAdditionalDMLsTexts(slice);
			if (additional != null && additional.length > 0)
			{
				for (String text : additional)
					execute(text);
				for (String text : m_loadClass.getSnapshotTables().values())
					execute(text);
				if (m_temporaryTable == null)
				{
					// the temporary table of the database holds the rows till they are deleted
					execute("DELETE FROM " + getTemporaryTableName(m_properties.getTableName()));
				}
			}
			m_conn.commit();
		}
		catch (SQLException e)
		{
			try
			{
				m_conn.rollback();
			}
			catch (SQLException e1)
			{
				// the load error is the one reported
			}
			throw new InfraException(e, "cannot load the rows of table (" + m_properties.getTableName() + ")");
		}
		finally
		{
			release();
		}
	}

	@Override
	public void cleanup() throws PssInternalException
	{
		release();
	}

	/**
	 * Closes the insert and drops the temporary table this loader created.
	 */
	private void release()
	{
		if (m_insert != null)
		{
			try
			{
				m_insert.close();
			}
			catch (SQLException e)
			{
				// nothing left to release
			}
			m_insert = null;
		}
		if (m_temporaryTable != null)
		{
			try
			{
				execute("DROP TABLE " + m_temporaryTable);
			}
			catch (SQLException e)
			{
				// it goes with the session
			}
			m_temporaryTable = null;
		}
	}

	private void execute(String text) throws SQLException
	{
		Statement statement = m_conn.createStatement();
		try
		{
			statement.execute(text);
		}
		finally
		{
			statement.close();
		}
	}

	/**
	 * @return the temporary table of a statistics table with snapshots, named as the load class
	 *         generator names it: TMP_, the name from its fourth character (at most 24 characters,
	 *         the last left out), its last character; # first on SQL Server
	 */
	static String getTemporaryTableName(String tableName)
	{
		String name = "TMP_" + tableName.substring(3, 3 + Math.min(24, tableName.length() - 3) - 1)
				+ tableName.substring(tableName.length() - 1);
		return getPwDbmsType().equals("oracle") ? name : "#" + name;
	}
}
