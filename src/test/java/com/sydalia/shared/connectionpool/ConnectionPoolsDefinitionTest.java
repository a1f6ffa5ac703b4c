/*
 * Runs the pool definition and move code against a registry laid out in a temporary folder, as the
 * I3FP main thread sees it. Pools added through addPool are written as registry trees. The tests
 * read them back with QuickRegistry and open them through the ConnectionManager singleton on
 * in-memory HSQLDB databases. ConnectionPoolMove turns url and driver definitions into separate
 * host, port, database and instance children. The folder, registry and manager are shared by every
 * test of the class, so each test uses its own pool names.
 */
package com.sydalia.shared.connectionpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pool definitions written to the registry as the installers write them, and read by the pools.
 */
public class ConnectionPoolsDefinitionTest
{
	/**
	 * A class rule, so the folder lives from setUp through the last test; a per-test folder would
	 * be deleted under a registry that is set up only once.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	/**
	 * Registry path of the JDBC pool definitions below the registry root; a proxy's copy puts its
	 * own prefix in front.
	 */
	private static final String POOLS = "/registry/connection-pools/jdbc/pools/";

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The root folder, the I3FP flag and the main-thread flag are set before any registry
		// access, so reads and writes go to files under the temporary folder.
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		// the registry is written in place by the main thread of the I3FP
		MainThread.setMainThread(true);
		// The "old" pool is written in the url and driver form that ConnectionPoolMove converts.
		// proxy3 gets an empty pools file so that a pool can be added to that proxy's copy.
		write("products/i3fp/registry/connection-pools/jdbc/pools.xml", "<pools><old><type>hsql</type><url>jdbc:hsqldb:mem:old</url>"
				+ "<driver>org.hsqldb.jdbcDriver</driver></old></pools>");
		write("products/i3fp/main/registry_proxies/proxy3/registry/connection-pools/jdbc/pools.xml", "<pools/>");
		// Releasing the manager drops pools it may still hold from earlier use in the JVM, before
		// any test asks it for connections.
		ConnectionManager.getInstance().release();
	}

	private static void write(String path, String text) throws Exception
	{
		File file = new File(s_root.getRoot(), path);
		// Parent folders are created first because the registry paths are several levels deep.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void addedPoolConnects() throws Exception
	{
		// An HSQL pool on an in-memory database with an empty registry prefix, which puts it in
		// the I3FP's own registry.
		ConnectionPoolsDefinition.getInstance().addPool("added", DBTypes.getDBType("HSQL"), "2.7", "SA", null, null, 0,
				"mem:added", 2, 10, 0, false, false, null, null, "");
		Connection connection = ConnectionManager.getInstance().getConnection("added");
		assertFalse(connection.isClosed());
		ConnectionManager.getInstance().freeConnection(connection);
		// The pool was defined with getDBType("HSQL"), yet its type reads back in lower case as
		// "hsql".
		assertEquals("hsql", ConnectionManager.getInstance().getPoolType("added"));
	}

	@Test
	public void definitionsOfTheInstallers() throws Exception
	{
		// an Oracle instance pool in a proxy's copy of the registry: the SID, no service name
		ConnectionPoolsDefinition.getInstance().addPool("ORCL-db01", DBTypes.ORACLE, "11.2", "i3", "ENC", "db01.example", 1521,
				"ORCL", 20, 10000, 0, false, false, "ORCL", null, "/main/registry_proxies/proxy3/");
		// Read back from proxy3's copy: the port is stored as text and no service-name child is
		// written. The I3FP's own manager does not see the pool as defined.
		Element oracle = QuickRegistry.getTree("/main/registry_proxies/proxy3" + POOLS + "ORCL-db01");
		assertEquals("oracle", oracle.getChildText("type"));
		assertEquals("ORCL", oracle.getChildText("sid"));
		assertEquals("1521", oracle.getChildText("port"));
		assertEquals("20", oracle.getChildText("max-connections"));
		assertNull(oracle.getChildText("service-name"));
		assertFalse(ConnectionManager.getInstance().isPoolDefined("ORCL-db01"));

		// the warehouse on SQL Server as a Windows user
		ConnectionPoolsDefinition.getInstance().addPool("pw", DBTypes.getDBType("mssql"), "10.0", "CORP\\dba", "ENC", "sql01", 1433,
				"PWDB", 199, 600, 0, false, true, "INST1", null, "", false, true);
		// The SQL Server pool goes through the overload with two more booleans and sits in the
		// main registry. Its user "CORP\\dba" is split at the backslash into domain CORP and user
		// dba.
		Element pw = QuickRegistry.getTree(POOLS + "pw");
		assertEquals("PWDB", pw.getChildText("database"));
		assertEquals("INST1", pw.getChildText("instance"));
		assertEquals("CORP", pw.getChildText("domain"));
		assertEquals("dba", pw.getChildText("user"));
		assertEquals("mssql", ConnectionManager.getInstance().getPoolType("pw"));
	}

	@Test
	public void refreshingAnAliasLeavesItsPoolUsable() throws Exception
	{
		ConnectionPoolsDefinition.getInstance().addPool("real", DBTypes.getDBType("HSQL"), "2.7", "SA", null, null, 0,
				"mem:real", 2, 10, 0, false, false, null, null, "");
		// Adds a pool "other" whose whole definition is an alias to "real".
		QuickRegistry.setTree(POOLS, new Element("other").addContent(new Element("alias").setText("real")));
		ConnectionManager manager = ConnectionManager.getInstance();
		// Both names hand out a connection and take it back before the refresh, so both pools are
		// open when the alias is refreshed.
		manager.freeConnection(manager.getConnection("real"));
		manager.freeConnection(manager.getConnection("other"));

		// Refreshing the alias must leave the pool it points to working, so the next connection
		// from "real" must be open.
		manager.refreshPools("other", true);
		Connection connection = manager.getConnection("real");
		assertFalse(connection.isClosed());
		manager.freeConnection(connection);
	}

	@Test
	public void oracleUrlWithoutSlashesKeepsItsPort() throws Exception
	{
		Element definition = new Element("p");
		// Without the leading "//", the number after the colon is still taken as the port and the
		// name after the slash as a service name, not a SID.
		ConnectionPoolMove.moveUrl(definition, "jdbc:oracle:thin:@db03:1521/PWSVC");
		assertEquals("db03", definition.getChildText("host"));
		assertEquals("1521", definition.getChildText("port"));
		assertEquals("PWSVC", definition.getChildText("service-name"));
		assertNull(definition.getChild("sid"));
	}

	@Test
	public void urlsMoveToTheirParts() throws Exception
	{
		// The first move of "old" reports a change and replaces url and driver, so
		// "jdbc:hsqldb:mem:old" leaves the database "mem:old". A second move finds nothing to
		// convert, and a pool that does not exist reports false too.
		assertTrue(ConnectionPoolMove.getInstance().updatePool("old"));
		Element old = QuickRegistry.getTree(POOLS + "old");
		assertNull(old.getChild("url"));
		assertNull(old.getChild("driver"));
		assertEquals("mem:old", old.getChildText("database"));
		assertFalse(ConnectionPoolMove.getInstance().updatePool("old"));
		assertFalse(ConnectionPoolMove.getInstance().updatePool("none"));

		Element definition = new Element("p");
		ConnectionPoolMove.moveUrl(definition, "jdbc:oracle:thin:@//db02:1522/PWSVC");
		assertEquals("db02", definition.getChildText("host"));
		assertEquals("PWSVC", definition.getChildText("service-name"));
		// A SQL Server url sets the type to "mssql". It is split into the host, the named instance
		// after the backslash, and the database from DatabaseName.
		ConnectionPoolMove.moveUrl(definition = new Element("p"), "jdbc:microsoft:sqlserver://sql02\\SECOND:1433;DatabaseName=pwdb");
		assertEquals("mssql", definition.getChildText("type"));
		assertEquals("SECOND", definition.getChildText("instance"));
		assertEquals("pwdb", definition.getChildText("database"));
		assertEquals("sql02", definition.getChildText("host"));
		try
		{
			// A url of a kind the move does not know throws PssInternalException.
			ConnectionPoolMove.moveUrl(new Element("p"), "jdbc:odbc:pw");
			fail("an unknown url must throw");
		}
		catch (PssInternalException e)
		{
			// expected
		}
	}
}
