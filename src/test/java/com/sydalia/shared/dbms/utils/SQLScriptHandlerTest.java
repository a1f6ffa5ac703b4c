/*
 * Runs SQL scripts through SQLScriptHandler on the "pw" pool and checks that SequenceGenerator
 * goes on from the highest id already stored in a table. setUp has to run before any connection is
 * taken. It points the root folder at a temporary folder, sets the I3FP and main-thread flags,
 * writes a pools.xml that declares "pw" as the in-memory HSQLDB "mem:scripts", and only then
 * releases the ConnectionManager. Both tests share that one database. write puts files under the
 * temporary root, and count reads a single number through a borrowed pool connection.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQL scripts and id sequences run on a pool of the registry, an in-memory HSQLDB.
 */
public class SQLScriptHandlerTest
{
	/**
	 * A class rule, so the folder and the pools file under it last for every test of the class;
	 * JUnit needs the field to be public static.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Set before pools.xml is written, so the relative registry path below resolves under the
		// temporary folder.
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		write("products/i3fp/registry/connection-pools/jdbc/pools.xml",
				"<pools><pw><type>hsql</type><database>mem:scripts</database><user>SA</user></pw></pools>");
		ConnectionManager.getInstance().release();
	}

	/**
	 * Creates any missing parent folders and overwrites an existing file. The returned path is
	 * what run and readStatements take.
	 */
	private static String write(String path, String text) throws Exception
	{
		File file = new File(s_root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Returns the first column of the first row, so the query must yield a row, as a count(*)
	 * always does.
	 */
	private static int count(String sql) throws Exception
	{
		Connection connection = ConnectionManager.getInstance().getConnection("pw");
		try
		{
			ResultSet rows = connection.createStatement().executeQuery(sql);
			rows.next();
			return rows.getInt(1);
		}
		finally
		{
			// Runs in finally, so the connection goes back to the pool even when the query throws.
			ConnectionManager.getInstance().freeConnection(connection);
		}
	}

	@Test
	public void scriptRunsItsStatements() throws Exception
	{
		// Mixes three terminators: ';', a lone '/' line and 'GO'. The ';' inside the literal 'a;b'
		// must not split statement 2, and statement 4 fails on a missing table.
		String script = write("infra/patch-scripts/fix.sql", "-- the table\n"
				+ "create table PS_SCRIPT (ID integer, NAME varchar(20));\n"
				+ "insert into PS_SCRIPT values (1, 'a;b');\n"
				+ "insert into PS_SCRIPT\n  values (2, 'b')\n/\n"
				+ "insert into PS_NO_TABLE values (3);\n"
				+ "insert into PS_SCRIPT values (3, 'c')\nGO\n");
		// With the fourth argument true, a failing statement is reported in the returned list and
		// the run goes on. With false, as below, it throws PssInternalException.
		List<String> ignored = new SQLScriptHandler().run("pw", script, "Dummy", true, false);
		assertEquals(1, ignored.size());
		assertTrue(ignored.get(0), ignored.get(0).indexOf("statement 4") != -1);
		// Rows 1, 2 and 3: statement 5 still ran after statement 4 failed.
		assertEquals(3, count("select count(*) from PS_SCRIPT"));
		assertEquals(1, count("select count(*) from PS_SCRIPT where NAME = 'a;b'"));

		// stopped at the failing statement, the rows it inserted before are rolled back
		script = write("update.sql", "insert into PS_SCRIPT values (4, 'd');\ninsert into PS_NO_TABLE values (5);\n"
				+ "insert into PS_SCRIPT values (6, 'f');\n");
		try
		{
			new SQLScriptHandler().run("pw", script, "Dummy", false, false);
			fail("a failing statement must stop the script");
		}
		catch (PssInternalException e)
		{
			// expected
		}
		// Still 3: row 4, inserted before the failure, is not kept, and row 6 never runs.
		assertEquals(3, count("select count(*) from PS_SCRIPT"));

		// a PL/SQL block keeps its ';' till its closing line
		List<String> statements = SQLScriptHandler.readStatements(write("block.sql",
				"BEGIN\n  delete from PS_SCRIPT;\n  commit;\nEND;\n/\nselect 1 from dual;\n"));
		assertEquals(2, statements.size());
		// The '/' line only ends the block and is not part of the statement text; the inner line
		// breaks are kept.
		assertEquals("BEGIN\n  delete from PS_SCRIPT;\n  commit;\nEND;", statements.get(0));
	}

	@Test
	public void sequenceGoesOnFromTheTable() throws Exception
	{
		// SEQ_ID values 41 and 7, inserted with the larger one first.
		new SQLScriptHandler().run("pw", write("seq.sql", "create table PW_SEQ_T (SEQ_ID bigint, TEXT varchar(9));\n"
				+ "insert into PW_SEQ_T values (41, 'x');\ninsert into PW_SEQ_T values (7, 'y');\n"), "Dummy", false, false);
		SequenceGenerator generator = SequenceGenerator.getGenerator("PW_SEQ_T", "pw");
		// 42 follows the maximum, 41, and not the last value inserted, 7.
		assertEquals(42, generator.next());
		// A second lookup for the same table and pool gives 43, so the counter is shared between
		// lookups.
		assertEquals(43, SequenceGenerator.getGenerator("PW_SEQ_T", "pw").next());
	}
}
