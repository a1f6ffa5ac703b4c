package com.sydalia.shared.dbms.upgrade;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class handles the SQL Server upgrade of the partitioned statistics and summary tables.
 * <p>
 * The upgrade consists of two phases:
 * <ol>
 * <li>Check all partitioned statistics and summary tables; drop all partition views, then create the tables.</li>
 * <li>Migrate all the data from the partitioned views tables to the newly created partitioned tables.</li>
 * </ol>
 * During the upgrade call the following methods:
 * <ul>
 * <li>dropPartitionViewsAndCreateTablesForSQLServer: Drop all partition views and create the tables in the PW database.</li>
 * <li>migrateDataOfSQLServer: Migrate all the data from the partitioned views tables to the newly created partitioned tables.</li>
 * </ul>
 */
public class UpgradeSQLServerTo95
{

	/**
	 * Upgrade pre_upgrade flag.
	 */
	public static final String PRE_UPGRADE = "PRE_UPGRADE";

	/**
	 * Upgrade flag.
	 */
	public static final String UPGRADE = "UPGRADE";

	/**
	 * String delimiter.
	 */
	public static final String GO = "go";

	/**
	 * PMDB version.
	 */
	public static final String version = "9";

	/**
	 * Defines how a new line should be written in the file.
	 */
	public static final String delimiter = "\n"; //$NON-NLS-1$

	/**
	 * Defines the tab indentation in the file.
	 */
	public static final String indentation = "\t"; //$NON-NLS-1$
	
	/**
	 * Hierarchy in registry.
	 */
	public static final String PW_PARAMS = "registry/products/pw/parameters/"; //$NON-NLS-1$
	
	/**
	 * Upgrade parameter for the migration of data from the portioned view tables to new portioned tables. If this parameter is <code>false</code> 
	 * or not exist in the registry the upgrade will use the 'insert select' method. If this parameter is <code>true</code> the upgrade will migrate 
	 * the data in chunk size.
	 */
	public static final String UPGRADE_DIVIDE_MIGRATE_TO_CHUNKS = "upgrade-divide-migrate-to-chunks"; //$NON-NLS-1$
	
	/**
	 * Upgrade parameter for the debug information gathering while the upgrade runs. 
	 * For the purpose of gathering this information the upgrade needs the debugUpgradeTables procedure created on the PMDB.
	 */
	public static final String UPGRADE_DEBUG = "upgrade-debug"; //$NON-NLS-1$
	
	/**
	 * Fetches the partitioned view tables in the PMDB.
	 */
	private static final String getPartitionViewTables = "select name from sys.tables where name like ? and name not like '%_STAGING' and name not like '%_MANAGER' order by name desc";
	
	/**
	 * Date range of the dummy partition view table, whose data is never migrated.
	 */
	private static final String DUMMY_TABLE = "19700101_19701231";
	
	/**
	 * Results returned from the migrateRowsToNewPartitionedTableWithSwitching method.
	 */
	private static final int EMPTY_TABLE = 0;
	/**
	 * Negative codes from migrateData mean SWITCH cannot be used. A result of 0 means an empty
	 * table.
	 */
	private static final int INTERSECTION_OCCURS = -1;
	private static final int PARTITIONS_ALREADY_EXISTS_AND_DATA_SPREAD_OVER_FEW_PARTITIONS = -2;
	private static final int DATA_SPREAD_OVER_FEW_PARTITIONS = -3;
	private static final int ERROR_OCCURED_ON_SWITCHING = -4;
	
	/**
	 * Types of methods that can be used to transfer data from the portioned view tables to new portioned tables.
	 */
	private static final String SWITCH = "SWITCH";
	/**
	 * Method names, used only in the log and to decide whether a manager table must be dropped.
	 */
	private static final String INSERT_SELECT = "INSERT_SELECT";
	private static final String CHUNKS = "CHUNKS";
	
	/**
	 * The DB connector.
	 */
	private ConnectionManager m_cm = null;

	/**
	 * Logger for the Migrate tool.
	 */
	protected static final Logger m_logger = LogService.loadLogger("com.sydalia.shared.dbms.migrate", null, "IN", "INBA", null, null, false, "pw.migrate", InstanceServersController.getInstance());
	
	/**
	 * Class constructor. Loads the ConnectionManager class and get the UPGRADE_DEBUG registry value.
	 *
	 * @throws ConnectionPoolException
	 */
	public UpgradeSQLServerTo95() throws ConnectionPoolException
	{
	    try
	    {
	    	m_cm = ConnectionManager.getInstance();
	    	
	    	try
	    	{
	    		// Boolean.valueOf yields false for a missing value. If the registry read throws,
	    		// m_debug keeps its default of true.
	    		m_debug = Boolean.valueOf(QuickRegistry.getValue(PW_PARAMS + "upgrade-debug"));
	    	}catch(Exception exp)
	    	{
	    		m_logger.info("-1", "Unable to get upgrade-debug value from the registry.", null, exp);
	    	}
	    }
	    catch (ConnectionPoolException exp)
	    {
	        m_logger.severe("Could not get ConnectionManager instance.", exp);
	        throw exp;
	    }
	}

	
	/**
	 * This method drops all partition views and creates the tables in the PW schema according to a given product or all products.
	 *
	 * @param product
	 * @param tables
	 * @throws PssInternalException 
	 * @throws SQLException 
	 * @throws Throwable 
	 */
	public void dropPartitionViewsAndCreateTablesForSQLServer(String product, Vector<Tables> tables) throws PssInternalException, SQLException, Throwable 
	{
		Connection conn = null;
		StringBuffer dropViewSAndCreateTables = null;
		Statement stmt = null;
		
		try
		{
			conn = m_cm.getConnection("pw");
			// Set the auto commit to false.
			conn.setAutoCommit(false);
		}
		catch (SQLException e1)
		{
			m_logger.severe("Could not get DB connection for pool pw", e1);
			throw e1;
		}
		
		try
		{
			// Drop and create the JOB_HISTORY table.
			if (product.equalsIgnoreCase("PW"))
				dropJobHistory(conn, tables);

			dropViewSAndCreateTables = new StringBuffer();
			stmt = conn.createStatement();
			for (int i = 0; i < tables.size(); i++)
			{
				Tables tabs = tables.get(i);
				m_logger.info("-1","Tables product: " + tabs.getProduct(), null);
				
				// Take only the statistics and summary tables.
				Hashtable<String, StatisticsTable> statisticsAndSummaryTables = tabs.getStatAndSummaryTablesOfProduct(tabs.getProduct());
				Collection<StatisticsTable> c = statisticsAndSummaryTables.values();
				Iterator<StatisticsTable> itr = c.iterator();
				
				// Drop and re-create the tables
				while (itr.hasNext())
				{
					// The buffer is reused for every table and cleared so that earlier statements
					// are not run again.
					dropViewSAndCreateTables.delete(0, dropViewSAndCreateTables.length());
					StatisticsTable table = itr.next();
					String tableName = table.getName();
					// Statements are joined with "^" and split again below, because each must run
					// as a separate execute. The view is dropped first so the table can take its
					// name.
					dropViewSAndCreateTables.append("IF EXISTS (SELECT name FROM sys.views where name = '" + tableName + "') DROP VIEW " + tableName + "^");	
					dropViewSAndCreateTables.append(table.getDBMSSpecificDDL("mssql", "9", true, delimiter, indentation, false, tableName, false, PRE_UPGRADE));
					
					// StringTokenizer skips empty tokens, so consecutive or trailing "^"
					// separators add no empty statements.
					StringTokenizer stok = new StringTokenizer(dropViewSAndCreateTables.toString(), "^");
					while (stok.hasMoreTokens())
					{
						String line = stok.nextToken();
						stmt.execute(line);
					}
					
					// Commit after each table.
					conn.commit();
				}
			}
		}
		catch (SQLException e)
		{
			// The buffer holds only the statements of the table that failed.
			String dropString = "";
			if(dropViewSAndCreateTables != null)
				dropString = dropViewSAndCreateTables.toString();
			
			String results = "Failed to run the query: " + dropString;
			m_logger.severe("2050037", "%s", new Object[] { results }, new Object[] { e });
			
			try
			{
				conn.rollback();
			}
			catch (SQLException e1)
			{
				m_logger.severe("Could not rollback the connection ", e1);
				throw e1;
			}
		
			throw e;
		}
		finally
		{
			try
			{	
				if (stmt != null)
					stmt.close();
				
				if (m_cm != null)
				{
					// Runs after success and after rollback alike, then returns the connection to
					// the pool.
					conn.commit();
					// Set the auto commit back to true.
					conn.setAutoCommit(true);
					m_cm.freeConnection(conn);
				}
			}	
			catch (SQLException e1)
			{
				m_logger.severe("Could not commit or rollback the connection ", e1);
				throw e1;
			}
		}
	}
	
	/**
	 * Drop and creates the PW_PWJH_JOB_HISTORY table.
	 * 
	 * @param conn
	 * @param tables
	 * @throws SQLException
	 */
	private void dropJobHistory(Connection conn, Vector<Tables> tables) throws SQLException
	{
		Statement stmt = null;
		
		try
		{
			// The first Tables entry must define PW_PWJH_JOB_HISTORY. An empty vector throws
			// IndexOutOfBoundsException.
			Tables tabs = tables.get(0);
			stmt = conn.createStatement();
			stmt.execute("IF OBJECT_ID('PW_PWJH_JOB_HISTORY') IS NOT NULL DROP TABLE PW_PWJH_JOB_HISTORY");
			
			Table jobHistoryTable = tabs.getTable("PW_PWJH_JOB_HISTORY");
			String st = jobHistoryTable.getDBMSSpecificDDL("mssql", "9", true, delimiter, indentation, false, "PW_PWJH_JOB_HISTORY", false, PRE_UPGRADE);
			
			// Replace the ^ mark with space in order to run the DDL as a single query. 
			st = st.replace('^', ' ');
			stmt.execute(st);
		}
		catch (SQLException e)
		{
			String results = "Failed to drop and create the JOB_HISTORY table.";
			m_logger.severe("2050037", "%s", new Object[] { results }, new Object[] { e });
			
			try
			{
				conn.rollback();
			}
			catch (SQLException e1)
			{
				m_logger.severe("Could not rollback the connection ", e1);
				throw e1;
			}
		
			throw e;
		}
		finally
		{
			// The commit here makes the job history drop and create durable before the caller's
			// per-table loop starts.
			try
			{	
				if (stmt != null)
					stmt.close();
				
				if (conn != null)
					conn.commit();
			}	
			catch (SQLException e1)
			{
				m_logger.severe("Could not commit or rollback the connection ", e1);
				throw e1;
			}
		}
		
	}
	
	/**
	 * Migrates the data from the partition view tables to the newly created tables.
	 * For each statistics and summary table of the product, the partition view tables named after it are fetched 
	 * and their data is moved into the new table using SWITCH, chunks or insert select.
	 * After the data of a partition view table has been migrated, the partition view table is dropped.
	 *
	 * @param product
	 * @param migrate
	 * @param conn
	 * @param success 
	 * @return <code>true</code> if the data of all tables was migrated
	 * @throws PssInternalException
	 * @throws Throwable
	 */
	public boolean migrateDataOfSQLServer(String product, boolean migrate, Connection conn, boolean success) throws PssInternalException, Throwable
	{
		String results;
		
		if (migrate)
		{
			results = "Migrate data for product code " + product + " started";
			m_logger.config("2050037", "%s", new Object[] { results });
		}
		else
		{
			results = "Migrate data for product code " + product + " started without data saving";
			m_logger.config("2050037", "%s", new Object[] { results });
		}
		
		PreparedStatement getPartitionViewsTablesStmt = null;
		PreparedStatement unpartitionedTablesStmt = null;
		Statement getDebugResults = null;
		CallableStatement callStmt = null;
		ResultSet rs = null;
		Statement dropTable = null;
		long startTime = 0;
		long endTime = 0;
		String partitionTableUpgradeMethod = null;
		long partitionTableRows = 0;
		boolean migrateChunks = false;
		
		// If we choose not to saved the data the debug is not necessary 
		if (!migrate)
			m_debug = false;
		
		try
		{
			// A missing value gives false (insert select). A failed read also leaves false.
			migrateChunks = Boolean.valueOf(QuickRegistry.getValue(PW_PARAMS + "upgrade-divide-migrate-to-chunks"));
		}catch(Exception exp)
		{
			m_logger.info("-1", "Unable to get upgrade-divide-migrate-to-chunks value from the registry.", null, exp);
		}
		try
		{
			DdmlFilesReader dfr = null;
			dfr = DdmlFilesReader.getInstance("pw", true);
			Hashtable<String, StatisticsTable> statisticsAndSummaryTables = dfr.getStatAndSummaryTablesOfProduct(product);
			
			if(product.equalsIgnoreCase("TP"))
			{
				// TP also migrates the JE and DN tables, SQ the ST tables, and SY the RS tables.
				// putAll replaces any entry with the same table name.
				statisticsAndSummaryTables.putAll(dfr.getStatAndSummaryTablesOfProduct("JE"));
				statisticsAndSummaryTables.putAll(dfr.getStatAndSummaryTablesOfProduct("DN"));
			}
			
			if(product.equalsIgnoreCase("SQ"))
			{
				statisticsAndSummaryTables.putAll(dfr.getStatAndSummaryTablesOfProduct("ST"));
			}
			
			if(product.equalsIgnoreCase("SY"))
			{
				statisticsAndSummaryTables.putAll(dfr.getStatAndSummaryTablesOfProduct("RS"));
			}
			
			Collection<StatisticsTable> c = statisticsAndSummaryTables.values();
			Iterator<StatisticsTable> statTablesIterator = c.iterator();
			getPartitionViewsTablesStmt = conn.prepareStatement(getPartitionViewTables);
			dropTable = conn.createStatement();
			
			// Holds set of partition views for the same table
			ArrayList<String> partitionViewTablesArray = new ArrayList<String>();
			
			while(statTablesIterator.hasNext())
			{
				StatisticsTable table = statTablesIterator.next();
				
				// The new table name
				String newTableName = table.getName();
				
				// The PW shortcut
				String tableShortcut = table.getShortcut();
				
				// LIKE pattern: the new table name followed by "_" and any further characters. The
				// query itself excludes the _STAGING and _MANAGER tables.
				getPartitionViewsTablesStmt.setString(1, newTableName + "_%");
				rs = getPartitionViewsTablesStmt.executeQuery();
				partitionViewTablesArray.clear();
				// Get all the candidate for the upgrade 
				boolean debug = m_debug;
				
				while(rs.next())
					partitionViewTablesArray.add(rs.getString(1));
				
				if(partitionViewTablesArray.isEmpty())
					continue;
				
				// Reverse name order: with a shared prefix and date-range suffixes, the newest
				// range is migrated first and the 1970 dummy table last.
				Collections.sort(partitionViewTablesArray, Collections.reverseOrder());	
				
				if(migrate)
				{
					results = "The following tables will be migrate next: " + Arrays.toString(partitionViewTablesArray.toArray());
					m_logger.config("2050037", "%s", new Object[] { results });
				}
				else
				{
					results = "The following tables will be dropped next: " + Arrays.toString(partitionViewTablesArray.toArray());
					m_logger.config("2050037", "%s", new Object[] { results });
				}
				
				// Set the autostats and the indexes creation statements
				StringBuffer unpartitionedTablesClauseStmt = getUnpartitionedTableAndIndexesClause(table);
				
				// debug is a per-table copy of m_debug. A debug failure disables the debug output
				// only for the current table.
				if(debug)
				{
					try
					{
						if(getDebugResults != null)
							getDebugResults.close();
						getDebugResults = conn.createStatement();
						// debugUpgradeTables must exist on the PMDB. Its first result row gives
						// the old row count and the maximum timestamp of the partition view
						// tables.
						if(callStmt != null)
							callStmt.close();
						callStmt = conn.prepareCall("{call " + "debugUpgradeTables(?)" + "}");
						callStmt.setString(1, newTableName);
						callStmt.execute();
						
						ResultSet rsOldTable = callStmt.getResultSet();

						if(rsOldTable.next())
						{
							m_oldTablesRows = rsOldTable.getLong(1);
							m_oldTableMaxDate = rsOldTable.getString(2);
						}
					}catch(SQLException sqle)
					{
						m_logger.fine("Debug: Failed to get information for the partition view tables " + newTableName, sqle);
						m_oldTablesRows = 0L;
						m_newTablesRows = 0L;
						m_oldTableMaxDate = null;
						debug = false;
					}
				}
				
				for(int i = 0; i < partitionViewTablesArray.size(); i++)
				{
					boolean useSwitch = true; 
					String oldTableName = partitionViewTablesArray.get(i); 
					
					// Get the current time before the migration.
					startTime = System.currentTimeMillis();
					
					// Split the preparation statements (autostats and indexes)
					StringTokenizer stok = new StringTokenizer(unpartitionedTablesClauseStmt.toString(), "^");
					
					// Execute the necessary preparation for the SWITCH command.
					try
					{
						// Run the preparation only when the partition table is not 'dummy' and the data is to be saved (migrate)
						while (stok.hasMoreTokens() && !oldTableName.contains(DUMMY_TABLE) && migrate)
						{
							// Reached only for non-dummy tables when migrate is true. Otherwise no
							// preparation statement runs.
							String line = stok.nextToken();
							
							// Replace the newTableName with the oldTableName so the statement applies to the old table.
							line = new EnhancedString(line).replaceAll(newTableName, oldTableName);
							
							// After the name replacement, the autostats and index statements built
							// for the new table act on the old table. This gives it matching
							// indexes, as a partition SWITCH requires.
							if(unpartitionedTablesStmt != null)
								unpartitionedTablesStmt.close();
							unpartitionedTablesStmt = conn.prepareStatement(line);
							try
							{
								unpartitionedTablesStmt.execute();
							}
							// 'is not a constraint' errors are allowed here to enable the upgrade
							// to be runs more than one time.
							catch (SQLException e)
							{
								// A "not a constraint" error is tolerated, so a rerun does not
								// stop here. Any other error ends the preparation, and the table
								// falls back from SWITCH.
								if (!e.getMessage().contains("is not a constraint"))
								{
									results = "Failed to run the statement: " + line;
									m_logger.config("2050037", "%s", new Object[] { results });
									throw e;
								}
								else
								{
									results = "Acceptable error. Happens when running the Upgrade more than one time. ";
									m_logger.fine("2050037", "%s", new Object[] { results });
								}
							}
						}
					}catch(SQLException e)
					{
						results = "Failed to prepare the necessary preparation for the switch migration. " +
								"Trying to migrate the data with the 'insert select' option for table " + oldTableName + ".";
						m_logger.config("2050037", "%s", new Object[] { results }, new Object[] { e });
						// The table is still migrated, just without SWITCH.
						useSwitch = false;
					}
					
					long returnValue = 0;
					
					// Switch data between the tables in the most optimal way.
					try
					{	
						// Arrange the flow of the run according to our choice to save the data or not
						if (!oldTableName.contains(DUMMY_TABLE) && migrate)
						{
							// Use SWITCH - most optimal way to transfer the data
							if (useSwitch)
							{
								try
								{
									// We keep here the name of the choosing method (SWITCH)
									// to enable to print it in the log for the user's information
									partitionTableUpgradeMethod = SWITCH;
									// The procedure returns the number of rows switched (0 when
									// the old table is empty) or one of the negative codes defined
									// above. Any negative code turns switching off and falls back
									// to chunks or insert select.
									returnValue = migrateRowsToNewPartitionedTableWithSwitching(table, oldTableName, conn);
									// Get the partitionTableRows only after running the migrateRowsToNewPartitionedTableWithSwitching method. 
									partitionTableRows = returnValue;
								}
								catch(SQLException e)
								{
									results = "Cannot use the switch operation due to an exception. " +
											"Trying to migrate the data with the 'insert select' or 'insert with chunks' option for table " + oldTableName + ". ";
									m_logger.config("2050037", "%s", new Object[] { results }, new Object[] { e });
									useSwitch = false;
									// This code matches none of the checks below. useSwitch is
									// already false, so the fallback still runs.
									returnValue = ERROR_OCCURED_ON_SWITCHING;
								}
								
								if (returnValue == INTERSECTION_OCCURS)
								{
									results = "Acceptable warning: cannot use the switch operation because there is a real intersection between tables. " +
											"Trying to migrate the data with the insert select or insert with chunks option for table " + oldTableName + ". ";
									m_logger.config("2050037", "%s", new Object[] { results });
									useSwitch = false;
								}
								else if (returnValue == PARTITIONS_ALREADY_EXISTS_AND_DATA_SPREAD_OVER_FEW_PARTITIONS)
								{
									
									results = "Acceptable warning: cannot use the switch operation because the new table partitions already exists and the data is spread over more than one partition. " +
									"Trying to migrate the data with the insert select or insert with chunks option for table " + oldTableName + ". ";
									m_logger.config("2050037", "%s", new Object[] { results });
									useSwitch = false;
								}
								else if (returnValue == DATA_SPREAD_OVER_FEW_PARTITIONS)
								{
									
									results = "Acceptable warning: cannot use the switch operation because the data is spread over more than one partition. " +
									"Trying to migrate the data with the insert select or insert with chunks option for table " + oldTableName + ". ";
									m_logger.config("2050037", "%s", new Object[] { results });
									useSwitch = false;
								}
								else if (returnValue == EMPTY_TABLE)
								{
									// An empty table leaves useSwitch true. No other method runs,
									// and the table is dropped below.
									results = "Acceptable warning: The table " + oldTableName + " is empty therefor there is no need to split the partition function and to switch the data.";
									m_logger.config("2050037", "%s", new Object[] { results });
								}
							}
						
							// Reached when the preparation failed, the switch threw, or the
							// procedure returned a negative code.
							if (!useSwitch)
							{
								// Use CHUNKS - optimal way to transfer the data / less optimal than SWITCH
								if (migrateChunks)
								{
									try
									{
										partitionTableUpgradeMethod = CHUNKS;
										returnValue = migrateRowsToNewPartitionedTableChunks(newTableName, oldTableName, table, conn, debug);
										// Get the partitionTableRows only after running the migrateRowsToNewPartitionedTableChunks method. 
										partitionTableRows = returnValue;
									}catch(SQLException e)
									{
										// Once the manager table exists, part of the data may already be in the new
										// table, so the old table is kept for a rerun instead of being copied again.
										try (PreparedStatement managerStmt = conn.prepareStatement("select object_id(?)"))
										{
											managerStmt.setString(1, oldTableName + "_MANAGER");
											ResultSet rsManager = managerStmt.executeQuery();
											if(rsManager.next() && rsManager.getObject(1) != null)
												throw e;
										}
										// Use INSERT_SELECT - less optimal way than SWITCH and CHUNK to transfer the data
										partitionTableUpgradeMethod = INSERT_SELECT;
										results = 	"Cannot migrate data between tables with the 'insert with chunks' option." +
													" Trying to run migrate the data with the 'insert select' option for table " + oldTableName + ". ";
										m_logger.config("2050037", "%s", new Object[] { results }, new Object[] { e });
										returnValue = migrateRowsToNewPartitionedTableInsertSelect(table, oldTableName, conn, debug);
										// Get the partitionTableRows only after running the migrateRowsToNewPartitionedTableInsertSelect method. 
										partitionTableRows = returnValue;
									}
								}
								else
								{
									// Use INSERT_SELECT - less optimal way than SWITCH and CHUNK to transfer the data
									partitionTableUpgradeMethod = INSERT_SELECT;
									returnValue = migrateRowsToNewPartitionedTableInsertSelect(table, oldTableName, conn, debug);
									// Get the partitionTableRows only after running the migrateRowsToNewPartitionedTableInsertSelect method. 
									partitionTableRows = returnValue;
								}
							}
						}
						
						// By the end of migrate the data drop the old table
						endTime = (System.currentTimeMillis() - startTime) / 1000;
						// Reached only if no SQLException was thrown for this table. Dummy tables,
						// and every table when migrate is false, are dropped here without copying
						// their data. The ROWS figure below is logged only for a switch, whose
						// return value is the row count.
						dropTable.execute("IF OBJECT_ID('" + oldTableName + "') IS NOT NULL DROP TABLE " + oldTableName);
						
						// Here we print the old table number of rows, name and the time for the upgrade
						if(returnValue >= 0 &&  useSwitch)
							m_logger.config("2050037", "%s", new Object[] { "TABLE = " + oldTableName + " ROWS = " + returnValue + " TIME(SEC) = " + endTime });
						else
							m_logger.config("2050037", "%s", new Object[] { "TABLE = " + oldTableName + " TIME(SEC) = " + endTime });
							
						// Print some more useful information
						if(debug && 							// If debug work mode is on.
							!oldTableName.contains(DUMMY_TABLE) && 	// The table is not dummy.
							migrate)								// Intentionally migrated. 
						{
							results = "TABLE = " + oldTableName + " ROWS = " + partitionTableRows + " UPGRADE METHOD = " + partitionTableUpgradeMethod + " TIME(SEC) = " + endTime;
							m_logger.config("2050037", "%s", new Object[] { results });
						}

						// After switching the rows drop the manager table we created from the transferred table.
						if(partitionTableUpgradeMethod != null && partitionTableUpgradeMethod.equals(CHUNKS) && migrate && !oldTableName.contains(DUMMY_TABLE))
							dropTable.execute("IF OBJECT_ID('" + oldTableName + "_MANAGER" + "') IS NOT NULL DROP TABLE " + oldTableName + "_MANAGER");
					}
					catch(SQLException e)
					{
						// No printing for debug, the old table is not dropped and the success status is turned off
						debug = false;
						results = "Failed to migrate data for table " + oldTableName + ". The table will not be dropped. ";
						m_logger.severe("2050037", "%s", new Object[] { results }, new Object[] { e });
						// The failure is recorded, but the loop goes on with the remaining
						// partition view tables of this and later tables.
						success = false;
					}
				}
				try
				{
					// Check if we have row missing on the new table comparing it to the old table
					if (debug && m_oldTableMaxDate != null)
					{
						// m_oldTableMaxDate stays null when the debug procedure returned no row,
						// and the comparison is then skipped.
						if(getDebugResults != null)
							getDebugResults.close();
						getDebugResults = conn.createStatement();
						ResultSet rsNewTable = getDebugResults.executeQuery("select count(*) from " + newTableName + " where " + tableShortcut+ "_TIMESTAMP <= '" + m_oldTableMaxDate + "'");
						if(rsNewTable.next())
							m_newTablesRows = rsNewTable.getLong(1); 
						
						// Compares the rows copied up to the old maximum timestamp with the old
						// row count. Rows the new table already held in that range also count.
						if(m_newTablesRows != m_oldTablesRows)
						{
							results = "INFORMATION LOSS FOR TABLE = " + newTableName + " Rows to Upgrade = " + m_oldTablesRows + " Rows Acctually Upgraded = " + m_newTablesRows + "\n Max Partition View Tables Timestamp = " + m_oldTableMaxDate; 
							m_logger.config("2050037", "%s", new Object[] { results });
						}
						else
						{
							results = "TABLE = " + newTableName + " Rows to be Upgraded = " + m_oldTablesRows + " Rows Acctually Upgraded = " + m_newTablesRows; 
							m_logger.config("2050037", "%s", new Object[] { results });
						}
						// Reset so the next table's debug figures start from zero.
						m_oldTablesRows = 0L;
						m_newTablesRows = 0L;
						m_oldTableMaxDate = null;
						}
				}catch(SQLException e)
				{
					results = "Debug: Failed to get information for the table " + newTableName; 
					m_logger.fine("2050037", "%s", new Object[] { results });
					debug = false;
					m_oldTablesRows = 0L;
					m_newTablesRows = 0L;
					m_oldTableMaxDate = null;
				} 
			}
			
			if(success)
			{
				results = "Migrate data for product code " + product + " finished successfully";
				m_logger.config("2050037", "%s", new Object[] { results });
			}
			else
			{
				results = "Migrate data for product code " + product + " failed";
				m_logger.config("2050037", "%s", new Object[] { results });
			}
			
			return success;
		}
		catch (Throwable t)
		{
			results = "Failed to migrate data. ";
			m_logger.severe("2050037", "%s", new Object[] { results }, new Object[] { t });
			throw t;
		}
		finally
		{
			try
			{
				if (getPartitionViewsTablesStmt != null)
					getPartitionViewsTablesStmt.close();
				
				if(unpartitionedTablesStmt != null)
					unpartitionedTablesStmt.close();

				if (dropTable != null)
					dropTable.close();
				
				if(getDebugResults != null)
					getDebugResults.close();
				
				if(callStmt != null)
					callStmt.close();
			}
			catch (SQLException e)
			{
				m_logger.severe("", e);
			}
		}
	}

	/**
	 * Handles the migration data between the old tables to the new tables using the chunk method.
	 * 
	 * @param newTableName
	 * @param oldTableName
	 * @param table
	 * @param conn
	 * @param debug
	 * @return the number of rows in the old table
	 * @throws SQLException
	 */
	private long migrateRowsToNewPartitionedTableChunks(String newTableName, String oldTableName, Table table, Connection conn, boolean debug) throws SQLException
	{
		Statement stmt = null;
		Statement stmtManager = null;
		Statement stmtQuery = null;

		stmt = conn.createStatement();
		stmtManager = conn.createStatement();
		stmtQuery = conn.createStatement();
		
		long partitionViewTableRows = 0;
		
		// The tables name to used. 
		String managerTable = oldTableName + "_MANAGER";
		String tableShortcut = table.getShortcut();
		String tableTimestamp = tableShortcut + "_TIMESTAMP";
		String tableInstance = tableShortcut	+ "_PWII_INSTANCE_ID";
		String tableEnv = tableShortcut + "_ENV_ID";
		
		// Holds the query in case of failure
		String query = " ";
		
		try
		{
			// Get the partitionTableRows 
			if (debug) 
				partitionViewTableRows = getTableNumberOfRows(conn, oldTableName);
	
			// Keep columns names
			StringBuffer columns = new StringBuffer("");
			// Builds a comma-separated column list used on both sides of the insert. Naming the
			// columns means the two tables need not share a column order.
			for (int columnsNumber = 0; columnsNumber < table.getColumnsNumber(); columnsNumber++)
				columns.append(table.getColumn(columnsNumber).getName() + ",");
			
			// Removes the trailing comma. At least one column is required; with none, the start
			// index is -1 and replace throws.
			columns.replace(columns.length() - 1, columns.length(), "");

			// Create a manager table for the old partition view table and transfer the data by chunk size
			if (!table.getTableType().equals("ENVIRONMENT") && table instanceof StatisticsTable)
			{
				// Non-environment statistics tables are copied one instance id at a time. The
				// manager table lists the instance ids still to copy. The "is null" guard keeps an
				// existing manager table, so a rerun skips instances already deleted from it.
				query = new StringBuilder().
					append("\tif object_id('").append(managerTable).append("') is null ").
					append("\tbegin ").append(   "\tselect  ").append(tableInstance).append(" as instance ").
						append("\tinto ").append(managerTable).append(" from " ).append(oldTableName).
						append("\tgroup by ").append(tableInstance).append("\torder by ").append(tableInstance).
					append("\tend").toString();

				stmt.execute(query);
				
				ResultSet rs = stmtQuery.executeQuery("select instance from " + managerTable + " order by instance");
				
				// From here, each instance's insert and its manager row delete are committed
				// together. The manager table then lists exactly the instances not yet copied.
				conn.setAutoCommit(false);
				
				while(rs.next())
				{
					String instance = rs.getString(1);

					// Transfer a chunk of data (according to the instance_id) to the new table
					query = new StringBuilder().
						append("\tinsert into ").append(newTableName). append(" (").append(columns).append(")").
						append(" \tselect ").append(columns).
						append(" from ").append(oldTableName).
						append(" \twhere ").append(tableInstance).append(" = ").append(instance).toString();
					
					stmtManager.execute(query);
					query = "delete from " + managerTable + " where instance = " + instance;
					stmtManager.execute(query);

					// One commit per instance id bounds the size of each transaction.
					conn.commit();
				}
			}
			else if(table.getTableType().equals("ENVIRONMENT"))
			{
				// Builds the manager table for ENVIRONMENT tables with one row per env id and
				// timestamp. rn numbers each env's timestamps from newest to oldest. The self join
				// then sums the rows of every timestamp at least as new, giving a running total.
				// For example, if an env's three timestamps, newest first, hold 10, 20 and 30
				// rows, their rows values are 10, 30 and 60. The "is null" guard keeps an existing
				// manager table, so a rerun continues from the timestamps not yet deleted.
				query = new StringBuilder().append(" if object_id('").append(managerTable).append("') is null begin with mTable ").
					append(" as ").
					append(" ( ").
					append(" select ").append(tableEnv).append(", ").append(tableTimestamp).append(", ").
						append(" count(*) as rows, ").
						append(" ROW_NUMBER() OVER (partition by ").append(tableEnv).append(" ORDER BY ").append(tableEnv).append(",").append(tableTimestamp).append(" desc) AS rn ").
						append(" from ").append(oldTableName).append(" as a ").append(" group by ").append(tableEnv).append(",").append(tableTimestamp).append(" ) ").
					append(" , ").
					append(" mSumTable ").
					append(" as ").		
					append(" ( ").		
					append(" select top 100 percent a.").append(tableEnv).append(" as env_id ,a.").append(tableTimestamp).append(" as timestamp, ").
					append(" sum(b.rows) as rows ").append(" from mTable a ").			
					append(" join mTable as b ").
					append(" on b.rn <= a.rn ").
					append(" and a.").append(tableEnv).append(" = b.").append(tableEnv).append(" group by a.").append(tableEnv).
						append(", a.").append(tableTimestamp).append(", a.rows ").append(" order by a.").append(tableEnv).
						append(", sum(b.rows) ").append(" ) ").
					append(" select * into ").append(managerTable).append(" from mSumTable ").append(" order by env_id, rows end").toString(); 

				stmt.execute(query);
							
				// Calculate the next chunk for the upgrade and transfer the chunk to the new table
				int chunks = 1;
			
				// At most 50 passes. Each pass takes, per env id, the manager rows whose running
				// total falls in a window that starts at chunks. It copies that timestamp range
				// and then deletes it from the manager table.
				for (int counter = 1; counter <= 50; counter++)
				{
					// The upper bound is the text of chunks followed by the digits 100000, not a
					// sum. For example, chunks 1 gives 1100000 and chunks 1001 gives 1001100000.
					query = new StringBuilder().append(" select env_id,min(timestamp) as min_timestamp, max(timestamp) as max_timestamp  from ").append(managerTable).
					append(" where rows between ").append(chunks).append(" and ").append(chunks).append(100000).append(" group by env_id ").append(" order by env_id, min(timestamp) desc ").toString();
					
					// The lower bound of the next pass rises by 1000: 1, 1001, 2001, and so on.
					chunks = chunks + 1000;
					
					// Passes through all the chunks 
					ResultSet rs = stmt.executeQuery(query);
				
					boolean exists = false;
				
					while (rs.next())
					{
						// Execute the query only if there is at least one chunk. 
						exists = true;
						String envID = rs.getString(1);
						String minTimestamp = rs.getString(2);
						String maxTimestamp = rs.getString(3);
						
						// Migrate the rows between minimum and maximum time stamp for each env_id.
						query = new StringBuilder().
						append("\tinsert into ").append(newTableName). append(" (").append(columns).append(")").
						append(" \tselect ").append(columns).
						append(" from ").append(oldTableName).
						append(" \twhere ").append(tableEnv).append(" = ").append(envID).
						append("\t\tand ").append(tableTimestamp).append(" between '"). append(minTimestamp).
						append("' \t\tand '").append(maxTimestamp).append("'").toString();
						
						stmtManager.execute(query);
						// Deleting the copied range from the manager table keeps the next passes,
						// and a rerun, from copying it twice.
						query = " delete from " + managerTable + " where env_id = " + envID + " and timestamp between '" + minTimestamp + "' and '" + maxTimestamp + "'"; 
						stmtManager.execute(query);
					}
					
					// No manager rows fell in the window, so the copy is considered complete and
					// the pass loop ends early.
					if(!exists)
						return partitionViewTableRows;
				}
				stmt.execute(query);
			}
			
			return partitionViewTableRows;
		}
		catch (SQLException e)
		{
			String results = "Failed to run the query:" + query;
			m_logger.severe("2050037", "%s", new Object[] { results });
			throw e;
		}
		finally
		{
			// Autocommit is set back to true on every exit, whatever the caller had set before.
			if(stmt != null)
				stmt.close();
			
			if(stmtQuery != null)
				stmtQuery.close();
			
			if(stmtManager != null)
				stmtManager.close();
			
			conn.setAutoCommit(true);
		}
	}
	
	/**
	 * Handles the migration data between the partition views to the new tables using the insert select command.
	 * 
	 * @param newTable
	 * @param oldTableName
	 * @param conn
	 * @param debug
	 * @return the number of rows in the old table
	 * @throws SQLException
	 */
	private long migrateRowsToNewPartitionedTableInsertSelect(StatisticsTable newTable, String oldTableName, Connection conn, boolean debug) throws SQLException
	{
		Statement migrateInsertSelect = null;
		
		migrateInsertSelect = conn.createStatement();
		String newTableName = newTable.getName();
		
		long partitionViewTableRows = 0;
		
		// Get the partitionTableRows 
		if (debug)
			partitionViewTableRows = getTableNumberOfRows(conn, oldTableName);
		
		// Keep columns names
		StringBuffer columns = new StringBuffer("");
		
		for (int columnsNumber = 0; columnsNumber < newTable.getColumnsNumber(); columnsNumber++)
			columns.append(newTable.getColumn(columnsNumber).getName() + ",");

		columns.replace(columns.length() - 1, columns.length(), "");

		// Copies all rows in a single statement and transaction.
		migrateInsertSelect.execute("insert into " + newTableName + " (" + columns + ")" + " select " + columns + " from " + oldTableName);
		
		return partitionViewTableRows;
	}
	
	/**
	 * Get the number of rows in the partition views tables.
	 * 
	 * @param conn
	 * @param tableName
	 * @return the number of rows in the specified table.
	 * @throws SQLException
	 */
	private long getTableNumberOfRows(Connection conn, String tableName) throws SQLException
	{
		Statement getRows = null;
		String query = " ";
		
		try
		{
			getRows = conn.createStatement();
			// index_id below 2 selects the heap (0) or clustered index (1), so each row is counted
			// once across all partitions.
			query = " select SUM(row_count) from sys.tables t with(nolock)  " + 
					"join sys.dm_db_partition_stats ps with(nolock)  on ps.object_id = t.object_id " + 
					" and ps.index_id < 2 " + 
					" where name = '" + tableName + "'";
			
			ResultSet rs = getRows.executeQuery(query);
			
			// SUM gives NULL when no table matches, and getLong returns 0 for NULL.
			if(rs.next())
				return rs.getLong(1);
		
			return 0;
		}
		catch (SQLException e)
		{
			String results = "Failed to run query:" + query;
			m_logger.severe("2050037", "%s", new Object[] { results });
			throw e;
		}
		finally
		{
			if(getRows != null)
				getRows.close();
		}
	}
	
	/**
	 * This method creates the statement for upgrading the indexes and stats for the new unpartitioned tables.
	 * @param table The statistics table.
	 * @return The statements for the requested table, separated by '^'.
	 */
	private StringBuffer getUnpartitionedTableAndIndexesClause(StatisticsTable table)
	{
		StringBuffer unpartitionedTablesClause = new StringBuffer();
		String tableName = table.getName();
		// Statements are separated by "^". The caller splits them and runs each one on its own.
		unpartitionedTablesClause.append("EXEC sp_autostats '" + tableName + "', 'OFF'");
		unpartitionedTablesClause.append("^");
		
		// All indexes are not partitioned created on the primary filegroup
		Vector<Index> indexes = table.getTableIndexes();
		Iterator<Index> itIndexes = indexes.iterator();   	

		int start = 0;

	    while (itIndexes.hasNext())
	    {
	    	Index index =  itIndexes.next();
	    	String indexName = index.getName();
	    	String createIndex = index.getDBMSSpecificDDL("mssql", "9", delimiter, indentation, false, tableName, false, UPGRADE, "0", false);   
	    	// Only index DDL containing CREATE is used. The clustered index is recognised by its
	    	// name "IW_" + shortcut + "_CLUS_" + the last character of the table name. For
	    	// example, table PW_SQRE_SM_RESULTS_D with shortcut SQRE gives IW_SQRE_CLUS_D.
	    	if(createIndex.indexOf("CREATE") > -1)
	    	{
	    		// Put in a condition to create the clustered index only if this does not exist.
	    		if(createIndex.indexOf("IW_" + table.getShortcut() + "_CLUS" + "_" +tableName.substring(tableName.length()-1)) > -1)
	    		{
	    			// Guarded, so a rerun does not fail when the clustered index already exists.
	    			unpartitionedTablesClause.append("if not exists (select 1 from sys.indexes where name = '" + indexName + "' and object_name(object_id) = '" + tableName + "')");
	    			unpartitionedTablesClause.append(createIndex);
	    			unpartitionedTablesClause.append(" ON [PRIMARY]" + delimiter);
	    			unpartitionedTablesClause.append("^");
	    		}
	    		else
	    		{
	    			unpartitionedTablesClause.append(createIndex);
	    			
	    			// Searches only from start, which is the text appended for this index. If its
	    			// DDL already has a WITH clause, DROP_EXISTING is added as another option;
	    			// otherwise a new WITH clause is opened.
	    			if(unpartitionedTablesClause.indexOf(" WITH ", start) > -1)
	    				unpartitionedTablesClause.append(", DROP_EXISTING ON [PRIMARY]" + delimiter);
	    			else
	    				unpartitionedTablesClause.append(" WITH DROP_EXISTING ON [PRIMARY]" + delimiter);
	    			
	    			unpartitionedTablesClause.append("^");
	    		}
	    		// Marks where the next index's DDL begins, for the WITH search above.
	    		start = unpartitionedTablesClause.length();
	    	}
	    }

	    // The summary index statement comes last and is also placed on PRIMARY.
	    unpartitionedTablesClause.append(table.addIndexForSummary("mssql", "9", tableName));	
    	unpartitionedTablesClause.append(" ON [PRIMARY]");
	    unpartitionedTablesClause.append("^");
	    
	    return unpartitionedTablesClause;
	}
	
	/**
	 * This method creates the statement for upgrading the indexes and stats of the PW_JEIS_INVOC_ENTRY_STAT_T table, for debugging.
	 * @return The statements for the table, separated by '^'.
	 */
	public StringBuffer getUnpartitionedTableAndIndexesClauseForDebug() throws Exception
	{
		DdmlFilesReader dfr = null;
		dfr = DdmlFilesReader.getInstance("pw", true);
		// The table name is fixed. The cast requires the DDML definition to be a StatisticsTable.
		StatisticsTable table = (StatisticsTable)dfr.getTable("PW_JEIS_INVOC_ENTRY_STAT_T");
		
		StringBuffer unpartitionedTablesClause = new StringBuffer();
		String tableName = table.getName();
		
		Vector<Index> indexes = table.getTableIndexes();
		Iterator<Index> itIndexes = indexes.iterator();   	

		unpartitionedTablesClause.append("EXEC sp_autostats '" + tableName + "', 'OFF'");
		unpartitionedTablesClause.append("^");
		int start = 0;
		
	    while (itIndexes.hasNext())
	    {
	    	Index index =  itIndexes.next();
	    	String indexName = index.getName();
	    	String createIndex = index.getDBMSSpecificDDL("mssql", "9", delimiter, indentation, false, tableName, false, UPGRADE, "0", false);   
	    	if(createIndex.indexOf("CREATE") > -1)
	    	{
	    		// Put in a condition to create the clustered index only if this does not exist.
	    		if(createIndex.indexOf("IW_" + table.getShortcut() + "_CLUS" + "_" +tableName.substring(tableName.length()-1)) > -1)
	    		{
	    			unpartitionedTablesClause.append("if not exists (select 1 from sys.indexes where name = '" + indexName + "' and object_name(object_id) = '" + tableName + "') ");
	    			unpartitionedTablesClause.append(createIndex);
	    			unpartitionedTablesClause.append(" ON [PRIMARY]" + delimiter);
	    			unpartitionedTablesClause.append("^");
	    		}
	    		else
	    		{
	    			unpartitionedTablesClause.append(createIndex);
	    			if(unpartitionedTablesClause.indexOf(" WITH ", start) > -1)
	    				unpartitionedTablesClause.append(", DROP_EXISTING ON [PRIMARY]" + delimiter);
	    			else
	    				unpartitionedTablesClause.append(" WITH DROP_EXISTING ON [PRIMARY]" + delimiter);
	    			
	    			unpartitionedTablesClause.append("^");
	    		}
	    		start = unpartitionedTablesClause.length();
	    	}
	    }

	    unpartitionedTablesClause.append(table.addIndexForSummary("mssql", "9", tableName));	
    	unpartitionedTablesClause.append(" ON [PRIMARY]");
	    unpartitionedTablesClause.append("^");
	    
	    // Without a clustered index, a temporary one on the timestamp column is created on PRIMARY
	    // and then dropped. This moves the table's data to PRIMARY and leaves it there as a heap.
	    if(unpartitionedTablesClause.indexOf(" CLUSTERED") == -1)
	    {
	    	unpartitionedTablesClause.append("CREATE CLUSTERED INDEX IDX_CLUS" + " ON " + tableName + "("+ table.getShortcut() + "_TIMESTAMP" + ") ON [PRIMARY]");
	    	unpartitionedTablesClause.append("^");
	    	unpartitionedTablesClause.append("DROP INDEX " + tableName + ".IDX_CLUS");
	    	unpartitionedTablesClause.append("^");
	    }
	    
	    return unpartitionedTablesClause;
	}
	
	
	/**
	 * This method uses the migrateData stored procedure in order to migrate the data from the partition view table 
	 * to the new partitioned table using the SWITCH command.
	 * The start and end dates are taken from the partition view table name.
	 * @param newTable The partitioned table.
	 * @param oldTableName The name of the partition view table.
	 * @param conn
	 * @return The value returned by the stored procedure: the number of rows or an error code.
	 * @throws SQLException
	 */
	private int  migrateRowsToNewPartitionedTableWithSwitching(StatisticsTable newTable, String oldTableName, Connection conn) throws SQLException
	{
		CallableStatement callStmt = null;
		String newTableName = newTable.getName();
		
		// The dates are cut out of the partition view table name. With a new table name of length
		// n, startDate runs from index n+1 up to the next "_". endDate starts after the following
		// "_" and stops two characters before the end. For example, new table "T" and old table
		// "T_AAAAAAAA_BBBBBBBB_D" give startDate "AAAAAAAA" and endDate "BBBBBBBB". The trailing
		// "_D" is dropped.
		String startDate = oldTableName.substring(newTableName.length() + 1, oldTableName.indexOf("_", newTableName.length() + 1));
		// Assumes the old name is exactly newTableName + "_" + start + "_" + end + a two-character
		// suffix. Any other shape yields wrong dates or a StringIndexOutOfBoundsException.
		String endDate = oldTableName.substring(oldTableName.indexOf("_" , newTableName.length() + 2) + 1, oldTableName.length() - 2);
		try
		{
			int returnValue = 0;
			
			// JDBC escape syntax for a call with a return value. Parameter 1 is the procedure's
			// integer result, so the inputs start at index 2.
			callStmt = conn.prepareCall("{? = call " + "migrateData(?,?,?,?)" + "}");
			
			// First parameter is the int returned by the stored procedure
			callStmt.registerOutParameter(1, java.sql.Types.INTEGER);
			
			callStmt.setString(2, newTableName);
			callStmt.setString(3, oldTableName);
			callStmt.setString(4, startDate);
			callStmt.setString(5, endDate);
			
			callStmt.execute();
			returnValue = callStmt.getInt(1);

			return returnValue;
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		finally
		{
			if (callStmt != null)
				callStmt.close();
		}
	}
	
	/**
	 * Class fields.
	 */
	private long m_oldTablesRows = 0;
	/**
	 * m_oldTablesRows, m_newTablesRows and m_oldTableMaxDate hold the debug figures of the current
	 * table only. They are reset after each table.
	 */
	private long m_newTablesRows = 0;
	private String m_oldTableMaxDate = null;
	/**
	 * Defaults to true. It is changed by the constructor's registry read and set to false when
	 * migrate is false.
	 */
	private boolean m_debug = true;
	
	/**
	 * Runs one fixed, guarded clustered index creation on the pw pool. Errors are printed to
	 * standard output only.
	 */
	public void runAgainstPMDBforDebug()
	{
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
		conn = m_cm.getConnection("pw");
		stmt = conn.createStatement();
		
		String query = "if not exists( " +
				 " select 1 from sys.indexes where name = 'IW_SQRE_CLUS_D' " +
				 	"\tand object_name(object_id) = 'PW_SQRE_SM_RESULTS_D_20110501_20110601_D') " +
				" CREATE CLUSTERED INDEX IW_SQRE_CLUS_D ON PW_SQRE_SM_RESULTS_D_20110501_20110601_D ( " +
				"\tSQRE_PWII_INSTANCE_ID ASC," +
				"\tSQRE_TIMESTAMP ASC) ON [PRIMARY]" ;
		
		stmt.execute(query);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
			try
			{
				if (conn != null)
					m_cm.freeConnection(conn);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
	}
	
	
	/**
	 * Prints the statements built for the fixed debug table without running them.
	 */
	public static void main(String[] args)
	{
		try
		{
			UpgradeSQLServerTo95 update = new UpgradeSQLServerTo95();
			System.out.println(update.getUnpartitionedTableAndIndexesClauseForDebug());
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
