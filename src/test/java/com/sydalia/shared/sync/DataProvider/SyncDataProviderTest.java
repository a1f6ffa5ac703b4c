/*
 * Tests three parts of the sync data provider. The first two run against a fresh in-memory HSQLDB
 * per test: purging deleted rows under a where clause, and a JDBC row iterator whose result set
 * cannot be read. The third turns an XML row into field values by declared type. openDb gives each
 * test its own named database with one live row and one deleted row. The shutdown in finally drops
 * that database, so no test sees another's data.
 */
package com.sydalia.shared.sync.DataProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.shared.sync.Config.TableConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.jdom.Element;
import org.junit.Test;

public class SyncDataProviderTest
{
	private static Connection openDb(String name) throws Exception
	{
		// The name makes the database private to the calling test. HSQLDB keeps a mem: database
		// alive until shutdown.
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
		Statement statement = connection.createStatement();
		statement.execute("create table SRC_T (ID int, DEL char(1), UPD timestamp, KIND varchar(10))");
		PreparedStatement insert = connection.prepareStatement("insert into SRC_T values (?, ?, ?, ?)");
		Timestamp old = new Timestamp(1000L);
		// Row 1 is live ('F') of kind b, and row 2 is deleted ('T') of kind a. Both have an update
		// time of 1000 ms, well before the cutoff used in the purge.
		Object[][] rows = { { 1, "F", old, "b" }, { 2, "T", old, "a" } };
		for (Object[] row : rows)
		{
			for (int i = 0; i < row.length; i++)
			{
				insert.setObject(i + 1, row[i]);
			}
			insert.executeUpdate();
		}
		return connection;
	}

	@Test
	public void purgeKeepsLiveRowsMatchingOneBranchOfTheWhereClause() throws Exception
	{
		Connection connection = openDb("purge");
		try
		{
			Element src = new Element("src").setAttribute("table_name", "SRC_T");
			src.addContent(new Element("sync_fields").setAttribute("update_time", "UPD").setAttribute("deleted", "DEL"));
			Element table = new Element("table").addContent(src);
			// The or clause lets live row 1 match the b branch. The expected count of one purged
			// row holds only if the clause stays grouped when joined with the deletion and time
			// conditions.
			table.addContent(new Element("where").setText("KIND='a' or KIND='b'"));
			SrcJDBCDbAccess access = new SrcJDBCDbAccess(new TableConfig(table));
			// The source connection is set directly, so the access object uses this test's
			// database.
			access.src = connection;

			// Only row 2, deleted and updated before now, is purged, and row 1 is the single row
			// left.
			assertEquals(1, access.purgeDeleted(new Timestamp(System.currentTimeMillis())));
			ResultSet rs = connection.createStatement().executeQuery("select ID from SRC_T");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		finally
		{
			connection.createStatement().execute("shutdown");
		}
	}

	@Test
	public void readFailureIsNotTakenForTheEndOfTheRows() throws Exception
	{
		Connection connection = openDb("iterate");
		try
		{
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("select ID from SRC_T");
			// The result set is closed before the iterator reads it, so its next() fails.
			rs.close();
			try
			{
				// The failed read has to surface as IllegalStateException. Returning false would
				// look like a normal end of rows.
				new JDBCResultSetIterator(statement, rs).hasNext();
				fail("a failed read must not end the rows quietly");
			}
			catch (IllegalStateException e)
			{
			}
		}
		finally
		{
			connection.createStatement().execute("shutdown");
		}
	}

	@Test
	public void rowColumnsLoadByTheirDeclaredType() throws Exception
	{
		Element row = new Element("row");
		// Type 4 is java.sql.Types.INTEGER, so ID loads as an Integer. NAME has no type and stays
		// a String.
		row.addContent(new Element("ID").setAttribute("type", "4").setText("12"));
		row.addContent(new Element("NAME").setText("x"));
		DataInterface data = new DataLoaderFromXMLRowSet().toData(row);
		assertEquals(Integer.valueOf(12), data.getFieldValue("ID"));
		assertEquals("x", data.getFieldValue("NAME"));
	}
}
