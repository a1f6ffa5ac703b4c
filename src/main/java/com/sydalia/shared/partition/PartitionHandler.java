package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adds the partitions an Oracle statistics table needs before rows are loaded into it. The table
 * is partitioned by range of its timestamp, one partition per period of its summary level (S:
 * day, T5 and T: day, H and G: week, D, W and M: month), and each partition by list of instance
 * id, one subpartition per instance.
 */
public class PartitionHandler
{
	public static final String ORACLE = "oracle";

	/**
	 * Period of the partitions for each summary level of StatisticsTable.summaryLevelEnums.
	 */
	private static final int[] PERIOD_FOR_LEVEL = { Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR,
			Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH };

	private Table m_table;

	private PartitionHandler(Table table)
	{
		m_table = table;
	}

	/**
	 * @return the handler of the table on a pool of that type, or null when its partitions need
	 *         no handling (a table other than a statistics table, or a database other than Oracle)
	 */
	public static PartitionHandler handlerFactory(Table table, String poolType)
	{
		if (!ORACLE.equalsIgnoreCase(poolType) || !(table instanceof StatisticsTable))
			return null;
		return new PartitionHandler(table);
	}

	/**
	 * Makes sure the partition of the period holding time, and its subpartition of the instance,
	 * exist.
	 * 
	 * @return the partition, or null when the period lies below the table's highest partition
	 *         and cannot be added (its rows go to the partition that covers them)
	 */
	public Partition createPartition(int instanceId, Connection conn, Timestamp time, int summaryLevel) throws PssInternalException
	{
		Calendar start = getPeriodStart(time, summaryLevel);
		Calendar end = (Calendar) start.clone();
		end.add(getPeriod(summaryLevel), 1);

		SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd");
		nameFormat.setTimeZone(start.getTimeZone());
		String partitionName = "P" + nameFormat.format(start.getTime());
		String subpartitionName = partitionName + "_" + instanceId;
		String tableName = m_table.getName();

		try
		{
			if (!exists(conn, "select 1 from USER_TAB_PARTITIONS where TABLE_NAME = ? and PARTITION_NAME = ?", tableName, partitionName))
			{
				if (!addPartition(conn, tableName, partitionName, subpartitionName, end, instanceId))
					return null;
			}
			else if (!exists(conn, "select 1 from USER_TAB_SUBPARTITIONS where TABLE_NAME = ? and SUBPARTITION_NAME = ?", tableName, subpartitionName))
			{
				execute(conn, "ALTER TABLE " + tableName + " MODIFY PARTITION " + partitionName + " ADD SUBPARTITION " + subpartitionName + " VALUES ("
						+ instanceId + ")");
			}
		}
		catch (SQLException e)
		{
			throw new PssInternalException(e, "cannot create partition " + partitionName + " of table " + tableName + ": " + e.getMessage());
		}
		return new Partition(partitionName);
	}

	private static int getPeriod(int summaryLevel)
	{
		for (int i = 0; i < StatisticsTable.summaryLevelEnums.length; i++)
		{
			if (StatisticsTable.summaryLevelEnums[i] == summaryLevel)
				return PERIOD_FOR_LEVEL[i];
		}
		return Calendar.DAY_OF_MONTH;
	}

	/**
	 * The start, in GMT, of the period holding time: midnight, the Monday of the week or the first
	 * of the month.
	 */
	static Calendar getPeriodStart(Timestamp time, int summaryLevel)
	{
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		start.setTimeInMillis(time.getTime());
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		int period = getPeriod(summaryLevel);
		if (period == Calendar.WEEK_OF_YEAR)
		{
			start.setFirstDayOfWeek(Calendar.MONDAY);
			while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
				start.add(Calendar.DAY_OF_MONTH, -1);
		}
		else if (period == Calendar.MONTH)
			start.set(Calendar.DAY_OF_MONTH, 1);
		return start;
	}

	/**
	 * Adds the partition above the highest one. Oracle refuses a bound below it (ORA-14074).
	 */
	private static boolean addPartition(Connection conn, String tableName, String partitionName, String subpartitionName, Calendar end, int instanceId)
			throws SQLException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(end.getTimeZone());
		try
		{
			execute(conn, "ALTER TABLE " + tableName + " ADD PARTITION " + partitionName + " VALUES LESS THAN (TO_DATE('" + format.format(end.getTime())
					+ "', 'YYYY-MM-DD HH24:MI:SS')) (SUBPARTITION " + subpartitionName + " VALUES (" + instanceId + "))");
			return true;
		}
		catch (SQLException e)
		{
			if (e.getErrorCode() == 14074)
				return false;
			throw e;
		}
	}

	private static boolean exists(Connection conn, String sql, String first, String second) throws SQLException
	{
		PreparedStatement statement = conn.prepareStatement(sql);
		try
		{
			statement.setString(1, first);
			statement.setString(2, second);
			ResultSet resultSet = statement.executeQuery();
			try
			{
				return resultSet.next();
			}
			finally
			{
				resultSet.close();
			}
		}
		finally
		{
			statement.close();
		}
	}

	private static void execute(Connection conn, String sql) throws SQLException
	{
		Statement statement = conn.createStatement();
		try
		{
			statement.execute(sql);
		}
		finally
		{
			statement.close();
		}
	}
}
