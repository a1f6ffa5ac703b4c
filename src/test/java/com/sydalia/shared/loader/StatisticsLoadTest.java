/*
 * Creates a statistics table in an in-memory HSQL database from its DDML definition, writes four
 * rows into a load stream with LoadBuilder, loads them with a one-row-per-call
 * SAXStatisticsBatchLoaderHandler subclass, and reads the table back. The end-of-statement
 * indicator is static state: it is set to ";" so the generated DDL can be split into single
 * statements, and reset to null in finally. The database is shut down at the end so that nothing
 * of it remains.
 */
package com.sydalia.shared.loader;

import static org.junit.Assert.assertEquals;

import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A statistics table created from its DDML definition in an in-memory HSQL database, then
 * loaded from a load stream.
 */
public class StatisticsLoadTest
{
	/**
	 * The unique STS-only index on instance id, timestamp and method is what makes a row a
	 * duplicate; the JEIS_PWHG_ID value is not part of it.
	 */
	private static final String INVOCATIONS =
			"<tables-definition product='JE'>" +
			" <table-definition name='PW_JEIS_INVOC_S' type='STATISTICS'>" +
			"  <column-definition name='JEIS_PWHG_ID' data-type='INTEGER' data-length='4' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_PWII_INSTANCE_ID' data-type='INTEGER' data-length='9' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_RECIEVED_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_METHOD' data-type='VARCHAR' data-length='300' null='TRUE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_ELAPSED_AVG' data-type='FLOAT' null='TRUE' type='AVG'/>" +
			"  <index-definition name='IS_JEIS_KEY' unique='TRUE' primary='FALSE' sts-only-index='TRUE'" +
			"   columns-order='JEIS_PWII_INSTANCE_ID ASC JEIS_TIMESTAMP ASC JEIS_METHOD ASC'/>" +
			" </table-definition>" +
			"</tables-definition>";

	/** Sends each row as it comes, as the Oracle driver's own batching does. */
	private static class RowByRowLoader extends SAXStatisticsBatchLoaderHandler
	{
		RowByRowLoader(Connection conn, Table table, JobHistory jh) throws Exception
		{
			super(conn, 2, 10, table, true, false, jh, "pw");
		}

		protected void addDbmsAdditionalColumnsNames() {}

		protected void dbmsBatchUpdate() throws SQLException
		{
			// Runs the prepared statement at once, so each call stores exactly one row.
			pstmt.executeUpdate();
		}

		/**
		 * The remaining hooks do nothing, so no DBMS-specific extra columns or driver batch
		 * settings are involved.
		 */
		protected void dbmsExecuteUpdate() {}

		protected void setDriverBatchParameters() {}
	}

	@Test
	public void rowsOfALoadStreamGoToTheTableCreatedFromItsDefinition() throws Exception
	{
		Table table = DdmlFileReader.readTables(new SAXBuilder().build(new StringReader(INVOCATIONS)).getRootElement(), null)
				.getTable("PW_JEIS_INVOC_S");
		// Autocommit is turned off, so the DDL and loaded rows stay in one transaction on this
		// connection.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:statisticsload", "SA", "");
		try
		{
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			// HSQL scripts have no end of statement indicator of their own.
			Table.patchEndOfStatementIndicator(";");
			// The true argument puts the terminator after each statement, here ";", so the text
			// splits into statements.
			StringTokenizer statements = new StringTokenizer(table.getDBMSSpecificDDL("hsql", "2", false, "\n", "", true, null, false, null), ";");
			while (statements.hasMoreTokens())
			{
				String statement = statements.nextToken().trim();
				// Skips the empty pieces, such as the one after the final ";".
				if (statement.length() > 0)
					stmt.execute(statement);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			LoadBuilder builder = new LoadBuilder(stream, "pw");
			List<Object> columns = Arrays.<Object>asList("JEIS_PWHG_ID", "JEIS_PWII_INSTANCE_ID", "JEIS_TIMESTAMP",
					"JEIS_RECIEVED_TIMESTAMP", "JEIS_METHOD", "JEIS_ELAPSED_AVG");
			builder.addRowset("PW_JEIS_INVOC_S", columns, false, false, true, false);
			// "a<b>&c" holds XML special characters, and the assertion expects them back unchanged
			// after the SAX load.
			builder.addRowToRowset(Arrays.<Object>asList("1", "7", "2011-05-01 10:00:00", "2011-05-01 10:01:00", "a<b>&c", "1.5"));
			builder.addRowToRowset(Arrays.<Object>asList("1", "7", "2011-05-01 10:15:00", "2011-05-01 10:16:00", "a<b>&c", null));
			// The same key again: a duplicate, skipped.
			builder.addRowToRowset(Arrays.<Object>asList("2", "7", "2011-05-01 10:00:00", "2011-05-01 10:17:00", "a<b>&c", "9"));
			// The earliest timestamp, 09:45, so this row comes first in the ordered result.
			builder.addRowToRowset(Arrays.<Object>asList("1", "8", "2011-05-01 09:45:00", "2011-05-01 10:01:00", "m", "2.25"));
			// Flushed before the bytes are read, so the stream holds every row.
			builder.flushStream();

			RowByRowLoader loader = new RowByRowLoader(conn, table, new JobHistory("PW_JEIS_INVOC_S"));
			loader.load(new ByteArrayInputStream(stream.toByteArray()));

			ResultSet rs = stmt.executeQuery("SELECT JEIS_PWII_INSTANCE_ID, JEIS_METHOD, JEIS_ELAPSED_AVG FROM PW_JEIS_INVOC_S"
					+ " ORDER BY JEIS_TIMESTAMP");
			// Ordered by timestamp: 09:45 (8, 2.25), 10:00 (7, 1.5) and 10:15 (7, null). The
			// second 10:00 row for instance 7 and "a<b>&c", with 9, is not there.
			assertEquals("8 m 2.25 / 7 a<b>&c 1.5 / 7 a<b>&c null / ", rows(rs));
		}
		finally
		{
			// In finally, so a failure cannot leave ";" set for other code.
			Table.patchEndOfStatementIndicator(null);
			// SHUTDOWN discards the in-memory database before the connection closes.
			conn.createStatement().execute("SHUTDOWN");
			conn.close();
		}
	}

	/**
	 * Writes each row as "instance method average / ", so a null average appears as "null".
	 */
	private static String rows(ResultSet rs) throws SQLException
	{
		StringBuffer rows = new StringBuffer();
		while (rs.next())
			rows.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getObject(3)).append(" / ");
		return rows.toString();
	}
}
