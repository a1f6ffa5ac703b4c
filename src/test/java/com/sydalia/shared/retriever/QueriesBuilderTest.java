/*
 * Runs the query engine inside the test JVM against an in-memory HSQLDB. setUp writes, under a
 * temporary root, the pool definitions (an hsql pool of two connections and a main alias to it)
 * and a predefined query file with hsql and oracle sections. It reloads the query loader and
 * creates the tables. The tests then build requests with QueriesBuilder and run them in process,
 * read answers as XML rowsets or row maps, and check error codes, pool sharing, shipped query
 * files and answer backup files. All tests share one database, so each uses its own tables, or
 * rows that do not disturb the others.
 */
package com.sydalia.shared.retriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query engine in one JVM as the I3FP runs it: pools from the registry files under the root
 * folder, predefined queries from their file, an in-memory HSQLDB.
 */
public class QueriesBuilderTest
{
	/**
	 * A class rule, so one root folder serves setUp and every test. The pool and query files must
	 * exist before the first query runs.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	private static final String FILE = "test_predefined_queries.xml";

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The root folder and I3FP flag go in before any file is read, because the pool and query
		// files are looked up under this root.
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		// An hsql pool limited to two connections, and main as an alias to it. poolsFromRegistry
		// relies on both.
		write("products/i3fp/registry/connection-pools/jdbc/pools.xml", "<pools>"
				+ "<hsql><type>hsql</type><database>mem:retriever</database><user>SA</user><max-connections>2</max-connections></hsql>"
				+ "<main><alias>hsql</alias></main></pools>");
		// The engine looks up queries by the pool's type, so the hsql section is used and the
		// oracle GetServers is never reached. AddServers holds two statements with a ';' inside a
		// quoted literal. In GetServers, ~table~ is a required parameter and !~order~ is an
		// optional one.
		write("products/dbms/files/predefined_queries/" + FILE, "<predefined-queries><hsql>"
				+ "<predefined-query name=\"AddServers\"><query-text value=\"insert into ~table~ (ID, NAME) values (?, ?);"
				+ " insert into ~table~ (ID, NAME) values (?, 'x;y')\"/></predefined-query>"
				+ "<predefined-query name=\"GetServers\"><query-text value=\"select ID, NAME from ~table~ where ID &gt;= ? !~order~\"/></predefined-query>"
				+ "<predefined-query name=\"CountServers\"><query-text value=\"select count(*) as N from ~table~\"/></predefined-query>"
				+ "</hsql><oracle><predefined-query name=\"GetServers\"><query-text value=\"select 1 from dual\"/></predefined-query></oracle>"
				+ "</predefined-queries>");
		// Reloads the predefined query files so the one just written is known.
		PredefinedQueriesLoader.getInstance().refresh();
		run("create table PS_TEST (ID integer, NAME varchar(20), CREATED timestamp)");
		run("create table PS_SERVERS (ID integer, NAME varchar(20))");
	}

	private static void write(String path, String text) throws Exception
	{
		File file = new File(s_root.getRoot(), path);
		file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		out.write(text);
		out.close();
	}

	/**
	 * Runs one free SQL text through the main alias and returns the answer's root element. Several
	 * statements may be joined with ';' in one call, as later tests do.
	 */
	private static Element run(String sql) throws Exception
	{
		QueriesBuilder builder = new QueriesBuilder("main", true);
		builder.addFreeQuery("free", sql, null);
		return builder.runRequestInFocal().getRootElement();
	}

	/**
	 * Every rowset, and the answer root itself, carries an error child whose code is "0" on
	 * success.
	 */
	private static Element error(Element holder)
	{
		return holder.getChild("error");
	}

	@Test
	public void predefinedQueryWithBindVariables() throws Exception
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("table", "PS_SERVERS");
		List<BindVariable> variables = new ArrayList<BindVariable>();
		// The variables are given out of order on purpose. They are applied by id: 1 and 2 fill
		// the first insert (10 and a'b) and 3 fills the second (12). The quoted ';' must not split
		// the text.
		variables.add(new BindVariable(3, "12", "integer"));
		variables.add(new BindVariable(1, "10", "integer"));
		variables.add(new BindVariable(2, "a'b", "string"));
		QueriesBuilder builder = new QueriesBuilder("hsql", true);
		builder.addPreDefinedRequest("add", "AddServers", FILE, null, parameters, variables);
		Element answer = builder.runRequestInFocal().getRootElement();
		// The ~table~ parameter becomes PS_SERVERS in both statements.
		assertEquals("0", error(answer).getChildText("code"));
		// the two statements, the variables in the order of their ids, the ';' in quotes kept
		assertEquals(2, I3DbQuery.countAffectedRows(answer));

		// Runs CountServers in the same file with the same parameters, confirming the two inserts
		// are in the table.
		I3DbQuery count = new I3DbQuery("CountServers", FILE, parameters);
		assertTrue(count.skipToNextRow());
		assertEquals(2, count.getCurrentRowColumnValueAsInteger("N"));

		variables = new ArrayList<BindVariable>();
		variables.add(new BindVariable(1, "11", "integer"));
		builder = new QueriesBuilder("hsql", true);
		// without its parameter the optional !~order~ is left out
		builder.addPreDefinedRequest("get", "GetServers", FILE, null, parameters, variables);
		// ID >= 11 matches only the row with ID 12.
		assertEquals(1, I3DbQuery.countAffectedRows(builder.runRequestInFocal().getRootElement()));

		// With order given, the optional part is filled in and both rows come back, highest ID
		// first.
		parameters.put("order", "order by ID desc");
		variables = new ArrayList<BindVariable>();
		variables.add(new BindVariable(1, "10", "integer"));
		builder = new QueriesBuilder("hsql", true);
		builder.addPreDefinedRequest("get", "GetServers", FILE, null, parameters, variables);
		Element rows = builder.runRequestInFocal().getRootElement();
		I3DbQuery.checkAnswer(rows, "GetServers", FILE);
		Element rowset = rows.getChild("rowset");
		assertEquals("2", rowset.getChild("rowset-info").getChildText("affected-rows"));
		List<?> list = I3DbQuery.getListOfRows(rows);
		// The first row is ID 12, whose NAME was the quoted literal x;y. The second is ID 10,
		// whose quote went through the bind variable intact.
		assertEquals("12", ((Element) list.get(0)).getChildText("ID"));
		assertEquals("x;y", ((Element) list.get(0)).getChildText("NAME"));
		assertEquals("a'b", ((Element) list.get(1)).getChildText("NAME"));
	}

	@Test
	public void freeQueryPagingAndNull() throws Exception
	{
		// A row with a null NAME and a timestamp with a fraction of .6, to check how both are
		// rendered.
		run("insert into PS_TEST (ID, NAME, CREATED) values (100, null, '2020-01-02 03:04:05.6')");
		run("insert into PS_TEST (ID, NAME) values (101, 'b')");
		QueriesBuilder builder = new QueriesBuilder("hsql", true);
		// With these MetaDataBuilder arguments the answer holds one of the two matching rows and
		// flags that more rows remain.
		builder.addFreeQuery("page", "select ID, NAME, CREATED from PS_TEST where ID >= 100 order by ID", new MetaDataBuilder(1, 0, 10));
		Document doc = builder.runRequestInFocal();
		Element rowset = doc.getRootElement().getChild("rowset");
		assertEquals("page", rowset.getAttributeValue("id"));
		assertEquals("1", rowset.getChild("rowset-info").getChildText("affected-rows"));
		assertEquals("true", rowset.getChild("rowset-info").getChildText("more-rows"));
		Element row = rowset.getChild("row");
		// A null column comes back as an empty element, not a missing one.
		assertEquals("", row.getChildText("NAME"));
		// The timestamp fraction is padded to three digits, .6 becoming .600.
		assertEquals("2020-01-02 03:04:05.600", row.getChildText("CREATED"));
		assertEquals("0", error(rowset).getChildText("code"));

		// in the I3FP the rows are read from the result set one at a time
		I3DbFreeQuery query = new I3DbFreeQuery("select ID, CREATED from PS_TEST where ID >= 100 order by ID");
		// I3DbFreeQuery hands back one row at a time as a column-to-text map, and null after the
		// last row.
		HashMap<String, String> first = query.getNext();
		assertEquals("2020-01-02 03:04:05.600", first.get("CREATED"));
		assertEquals("101", query.getNext().get("ID"));
		assertEquals(null, query.getNext());
		// Releases the result set and its connection once the rows are read.
		query.free();
	}

	@Test
	public void errorAnswers() throws Exception
	{
		// Three requests in one builder. Each gets its own rowset and error, in the order added,
		// so one failure does not stop the others.
		QueriesBuilder builder = new QueriesBuilder("hsql", false);
		builder.addFreeQuery("bad", "select NOPE from PS_TEST", null);
		// An empty parameter table leaves ~table~ unfilled in GetServers.
		builder.addPreDefinedRequest("missing", "GetServers", FILE, null, new Hashtable<String, String>(), null);
		builder.addFreeQuery("good", "select count(*) as N from PS_TEST", null);
		Element answer = builder.runRequestInFocal().getRootElement();
		List<?> rowsets = answer.getChildren("rowset");
		Element bad = error((Element) rowsets.get(0));
		assertEquals(Integer.toString(QueriesBuilder.ERROR_DATABASE), bad.getChildText("code"));
		// A database error also carries the driver's own text as its external description.
		assertTrue(bad.getChildText("external-description").length() > 0);
		// a ~name~ placeholder without its parameter
		assertEquals(Integer.toString(QueriesBuilder.ERROR_REQUEST), error((Element) rowsets.get(1)).getChildText("code"));
		assertEquals("0", error((Element) rowsets.get(2)).getChildText("code"));
		// The answer's top-level code matches the database error of the first rowset.
		assertEquals(bad.getChildText("code"), error(answer).getChildText("code"));

		try
		{
			// checkAnswer throws when the answer holds an error, and the thrown message stack
			// keeps the database text that names the bad column.
			I3DbQuery.checkAnswer(answer, "bad", "free");
			fail("an error answer must throw");
		}
		catch (RetrieverException e)
		{
			assertTrue(e.getMessageStackTrace().indexOf("NOPE") != -1);
		}
	}

	@Test
	public void startQueriesShippedWithTheCode() throws Exception
	{
		// A table in the shape the shipped infrastructure queries read. Both rows are live, and
		// only the first is flagged as a relay.
		run("create table PS_INSM_SERVER_MACHINE (INSM_FULL_NAME varchar(50), INSM_PORT integer, INSM_RELAY char(1), INSM_DELETED char(1))");
		run("insert into PS_INSM_SERVER_MACHINE values ('relay.example', 20702, 'T', 'F');"
				+ "insert into PS_INSM_SERVER_MACHINE values ('other.example', 20702, 'F', 'F')");
		String file = "in_in_predefined_queries.xml";
		// Queries come from the files shipped with the code, not from the test file.
		// CheckInfraData counts the two live servers.
		assertEquals("2", I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("CheckInfraData", file), "SERVERS_COUNT"));
		assertTrue(Integer.parseInt(I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("CheckInfraScript", file), "TABLES_COUNT")) >= 3);
		I3DbQuery.runAndCheck("SetParamDB", file);
		I3DbQuery.runAndCheck("ReorgDB", file);
		// An empty parameter table is passed, and the relay query must return the relay row, 'T'
		// in INSM_RELAY, with its port.
		Element row = I3DbQuery.getRow(I3DbQuery.runAndCheck("GetRelayServers", "in_communication_relay.xml", new Hashtable<String, String>()));
		assertEquals("relay.example", row.getChildText("NAME"));
		assertEquals("20702", row.getChildText("PORT"));
	}

	@Test
	public void poolsFromRegistry() throws Exception
	{
		ConnectionManager manager = ConnectionManager.getInstance();
		assertEquals("hsql", manager.getPoolType("main"));
		assertFalse(manager.isPoolDefined("pw"));
		try
		{
			// pw is not defined in pools.xml, so getConnection throws instead of returning null.
			manager.getConnection("pw");
			fail("an undefined pool must throw");
		}
		catch (ConnectionPoolException e)
		{
			// expected
		}

		// the alias shares the connections of its pool, which hands out at most two
		Connection first = manager.getConnection("main");
		// The alias and the pool draw on the same two connections, so the pool is full after these
		// two calls.
		Connection second = manager.getConnection("hsql");
		assertEquals("hsql", ((ConnectionTimestamp) first).getPoolType());
		// The wrapper reports the real pool type and exposes the physical connection it holds.
		Connection physical = ((ConnectionTimestamp) first).getConnection();
		manager.freeConnection(first);
		// Freeing closes the wrapper, but the physical connection goes back to the pool.
		assertTrue(first.isClosed());
		Connection third = manager.getConnection("hsql");
		// The third request reuses the physical connection freed from first.
		assertSame(physical, ((ConnectionTimestamp) third).getConnection());
		manager.freeConnection("hsql", second);
		manager.freeConnection("hsql", third);
		// Both connections are back in the pool, so the alias can hand one out again.
		Connection fourth = manager.getConnection("main");
		assertNotNull(fourth);
		manager.freeConnection(fourth);
	}

	@Test
	public void foreignKeyCheckFindsTheOrphans() throws Exception
	{
		// Live row 10 points to live key 1. Row 11 points to key 2, which is deleted. Row 12
		// points to key 3, which does not exist. Row 13 is itself deleted, and row 14 has no key.
		run("create table PS_TESTK (K_ID integer, K_DELETED char(1));"
				+ "create table PS_TESTR (R_ID integer, R_K_ID integer, R_DELETED char(1));"
				+ "insert into PS_TESTK values (1, 'F');insert into PS_TESTK values (2, 'T');"
				+ "insert into PS_TESTR values (10, 1, 'F');insert into PS_TESTR values (11, 2, 'F');"
				+ "insert into PS_TESTR values (12, 3, 'F');insert into PS_TESTR values (13, 3, 'T');"
				+ "insert into PS_TESTR values (14, null, 'F')");
		Parameters parameters = new Parameters();
		parameters.setParameter("table", "PS_TESTR");
		parameters.setParameter("table_key_column", "R_K_ID");
		parameters.setParameter("table_deleted_column", "R_DELETED");
		parameters.setParameter("table_id_column", "R_ID");
		parameters.setParameter("key_table", "PS_TESTK");
		parameters.setParameter("key_id_column", "K_ID");
		parameters.setParameter("key_deleted_column", "K_DELETED");
		// CheckForeignKey comes from a shipped query file. The parameters name the checked table,
		// its columns and the key table with its columns.
		I3DbResultSetQuery query = new I3DbResultSetQuery("CheckForeignKey", "in_cli2_predefined_queries.xml", parameters, null);
		List<String> orphans = new ArrayList<String>();
		for (HashMap<String, String> row = query.getNext(); row != null; row = query.getNext())
		{
			// An orphan row has no live key to join, so its KEY column is null or empty.
			assertTrue(row.get("KEY") == null || row.get("KEY").length() == 0);
			orphans.add(row.get("ID"));
		}
		query.free();
		// a key to a deleted row or to no row; deleted rows and rows without a key are left out
		java.util.Collections.sort(orphans);
		assertEquals("[11, 12]", orphans.toString());
	}

	@Test
	public void answerKeptInItsBackupFile() throws Exception
	{
		run("create table PS_FLAGS (IP varchar(20), BLOCKED char(1))");
		run("insert into PS_FLAGS values ('10.0.0.1', 'T');insert into PS_FLAGS values ('10.0.0.2', 'F')");
		write("products/dbms/files/predefined_queries/flags.xml", "<predefined-queries><hsql><predefined-query name=\"GetAll\">"
				+ "<query-text value=\"select IP, BLOCKED from PS_FLAGS order by IP\"/></predefined-query></hsql></predefined-queries>");
		File backup = new File(s_root.getRoot(), "infra/backup/flags_cache.xml");
		backup.getParentFile().mkdirs();
		// The constructor runs the query and writes the answer to the backup file before the rows
		// are read.
		I3DbQuery query = new I3DbQuery("GetAll", "flags.xml", backup.getPath());
		assertTrue(backup.isFile());
		assertTrue(query.skipToNextRow());
		assertTrue(query.getCurrentRowColumnValueAsBoolean("BLOCKED"));
		assertTrue(query.skipToNextRow());
		assertFalse(query.getCurrentRowColumnValueAsBoolean("BLOCKED"));
	}
}
