/*
 * Builds an install root in a temporary folder with a pools file that points at an in-memory
 * HSQLDB database. It copies the shipped DbServer query file under that root, refreshes the query
 * loader and the pools, and creates the server table with a free query. Each test then writes rows
 * through DbServer and reads them back with its lookups. The tests share one table, so each uses
 * its own ids (101 to 107).
 */
package com.sydalia.infra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.retriever.PredefinedQueriesLoader;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.I3DbQuery;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server row written and read back through DbServer, its shipped queries and I3DbQuery, on an
 * in-memory HSQLDB pool as the main server runs it.
 */
public class DbServerJobTest
{
	/**
	 * A class rule, so the root folder lives as long as the setUp state that points at it.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		// The pool type hsql uses the in-memory database mainsrv as SA with at most 2 connections,
		// and main is an alias for that pool.
		write("products/i3fp/registry/connection-pools/jdbc/pools.xml", "<pools>"
				+ "<hsql><type>hsql</type><database>mem:mainsrv</database><user>SA</user><max-connections>2</max-connections></hsql>"
				+ "<main><alias>hsql</alias></main></pools>");
		// the query files are installed under the root, as the installer lays them out
		try (InputStream in = DbServer.class.getResourceAsStream("/com/sydalia/shared/retriever/predefined_queries/in_db_server.xml"))
		{
			File target = new File(s_root.getRoot(), "products/dbms/files/predefined_queries/in_db_server.xml");
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath());
		}
		// The query file is copied before this refresh, and the pools file is written before the
		// pools are refreshed; without that order, neither would be found.
		PredefinedQueriesLoader.getInstance().refresh();
		ConnectionManager.getInstance().refreshPools(null, true);
		QueriesBuilder builder = new QueriesBuilder("hsql", true);
		// The table must hold every column that DbServer writes. INSM_DELETED has no default, so
		// add must supply it.
		builder.addFreeQuery("create", "CREATE TABLE PS_INSM_SERVER_MACHINE (INSM_ID INTEGER PRIMARY KEY, INSM_INPX_ID INTEGER DEFAULT 0 NOT NULL,"
				+ " INSM_NAME VARCHAR(256) NOT NULL, INSM_FULL_NAME VARCHAR(256) NOT NULL, INSM_INSTALLATION_AGENT VARCHAR(1) NOT NULL,"
				+ " INSM_JRE VARCHAR(1) DEFAULT 'T' NOT NULL, INSM_PORT INTEGER NOT NULL, INSM_PRECISE_HOME VARCHAR(256) NOT NULL,"
				+ " INSM_PLATFORM_FLAVOR VARCHAR(100) NOT NULL, INSM_PLATFORM_OS VARCHAR(100), INSM_PLATFORM_MODEL VARCHAR(100),"
				+ " INSM_PLATFORM_CPUS INTEGER, INSM_PLATFORM_CORES INTEGER, INSM_PLATFORM_BITS INTEGER, INSM_PLATFORM_VERSION VARCHAR(100),"
				+ " INSM_TIME_OFFSET BIGINT DEFAULT 0 NOT NULL, INSM_TZ_OFFSET INTEGER DEFAULT 0 NOT NULL, INSM_DAYLIGHT INTEGER DEFAULT 0 NOT NULL,"
				+ " INSM_RELAY VARCHAR(1) DEFAULT 'F' NOT NULL, INSM_ENABLED VARCHAR(1) DEFAULT 'T' NOT NULL, INSM_MONITORED VARCHAR(1) DEFAULT 'T' NOT NULL,"
				+ " INSM_VM VARCHAR(1) DEFAULT 'F' NOT NULL, INSM_SSL VARCHAR(1) DEFAULT 'F' NOT NULL, INSM_SSL_PORT INTEGER DEFAULT 0 NOT NULL,"
				+ " INSM_CONSUMER VARCHAR(1) DEFAULT 'F' NOT NULL, INSM_CONSUME_TARGET VARCHAR(256), INSM_BIND VARCHAR(1) DEFAULT 'F' NOT NULL,"
				+ " INSM_CREATE_TIME TIMESTAMP NOT NULL, INSM_UPDATE_TIME TIMESTAMP NOT NULL, INSM_DELETED VARCHAR(1) NOT NULL)", null);
		// Checks the answer to the free query named create before any test runs.
		I3DbQuery.checkAnswer(builder.runRequestInFocal().getRootElement(), "create", "free");
	}

	private static void write(String path, String text) throws Exception
	{
		File file = new File(s_root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fills every field that the table needs, with proxy 3 and a folder containing an apostrophe.
	 * Nothing is stored until add is called.
	 */
	private static DbServer newServer(int id, String name, int port, boolean monitored) throws Exception
	{
		// Passing false instead builds an object that reads its row on use, as the missing-row and
		// copy tests show.
		DbServer server = new DbServer(id, true);
		server.setName(name);
		server.setFullName(name + ".example.com");
		server.setPort(port);
		server.setInstallationFolder("/opt/i3's home");
		server.setOsFlavor(FactoryOsFlavor.UNIX);
		server.setOsType(FactoryOsType.LINUX);
		server.setOsVersion(new OsVersion("5.14"));
		server.setOsHardwareModel("x86_64");
		server.setCpus(4);
		server.setCores(8);
		server.setBits(64);
		server.setEnabled(true);
		server.setMonitored(monitored);
		server.setInstallationAgent(true);
		server.setJre(true);
		server.setProxy(new DbProxy(3, false));
		return server;
	}

	@Test
	public void addedServerLoadsBackWithItsFields() throws Exception
	{
		DbServer server = newServer(101, "alpha", 20702, true);
		server.setSsl(true);
		server.setSslPort(20443);
		server.add();

		DbServer loaded = DbServer.loadById(101, true);
		assertEquals("alpha", loaded.getName());
		assertEquals("alpha.example.com", loaded.getFullName());
		assertEquals(20702, loaded.getPort());
		assertEquals("values go in as bind variables, quotes and all", "/opt/i3's home", loaded.getInstallationFolder());
		// Flavor and type are compared by their database names, not as objects.
		assertEquals(FactoryOsFlavor.UNIX.getDbName(), loaded.getOsFlavor().getDbName());
		assertEquals(FactoryOsType.LINUX.getDbName(), loaded.getOsType().getDbName());
		assertEquals(8, loaded.getCores());
		assertEquals(3, loaded.getProxy().getId());
		assertTrue(loaded.getSsl());
		assertEquals(20443, loaded.getSslPort());
		// Consumer fields were never set, so they load back as null and false.
		assertNull(loaded.getConsumeTarget());
		assertFalse(loaded.getConsumer());
		assertFalse(loaded.getIsDeleted());
	}

	@Test
	public void updateWritesTheChangedFieldsAndALogicalDeleteHidesTheServerFromNameLookups() throws Exception
	{
		newServer(102, "beta", 20702, true).add();
		DbServer beta = DbServer.loadById(102, true);
		beta.setConsumer(true);
		beta.setConsumeTarget("alpha");
		beta.update();
		assertEquals("alpha", DbServer.loadById(102, true).getConsumeTarget());
		// The last flag of the name lookups makes a missing row throw rather than return null, as
		// missingRowsFollowTheMandatoryFlag shows.
		assertEquals(102, DbServer.loadByNameGlobal("beta", false, true).getId());

		// The delete is logical: loadById still finds the row, now marked deleted, while the name
		// lookup returns null.
		beta.delete();
		assertTrue(DbServer.loadById(102, true).getIsDeleted());
		assertNull(DbServer.loadByNameGlobal("beta", true, false));
	}

	@Test
	public void nameLookupsSkipUnmonitoredServersUnlessAsked() throws Exception
	{
		// gamma is stored unmonitored, so only the lookups called with true as the second flag
		// find it.
		newServer(103, "gamma", 20702, false).add();
		assertNull(DbServer.loadByNameGlobal("gamma", false, false));
		assertEquals(103, DbServer.loadByNameGlobal("gamma", true, true).getId());
		assertEquals(103, DbServer.loadByProxyFullNameAndPort(new DbProxy(3, false), "gamma.example.com", 20702, true, true).getId());
		// The same host and port under proxy 4 is not a match, and the non-mandatory call returns
		// null.
		assertNull(DbServer.loadByProxyFullNameAndPort(new DbProxy(4, false), "gamma.example.com", 20702, true, false));
	}

	@Test
	public void missingRowsFollowTheMandatoryFlag() throws Exception
	{
		assertNull(DbServer.loadById(999, false));
		try
		{
			DbServer.loadByNameGlobal("nobody", true, true);
			fail("a mandatory lookup of a missing server must throw");
		}
		catch (DatabaseException e)
		{
			// A mandatory lookup that finds nothing throws a DatabaseException with error number
			// 17595.
			assertEquals(17595, e.getErrorNumber());
		}
		try
		{
			// The constructor with false does not fail by itself; reading the name loads the row
			// 999 and throws.
			new DbServer(999, false).getName();
			fail("loading a missing row must throw");
		}
		catch (DatabaseException e)
		{
			// expected
		}
	}

	@Test
	public void addingAnExistingIdFailsAndAddIfNotExistKeepsTheStoredRow() throws Exception
	{
		newServer(104, "delta", 20702, true).add();
		try
		{
			// INSM_ID is the primary key, so a second add with id 104 is refused.
			newServer(104, "delta2", 20702, true).add();
			fail("a second row with the same id must be refused");
		}
		catch (DatabaseException e)
		{
			// expected
		}
		// addIfNotExist returns false and leaves the stored name delta in place.
		assertFalse(newServer(104, "delta3", 20702, true).addIfNotExist());
		assertEquals("delta", DbServer.loadById(104, true).getName());
	}

	@Test
	public void copyFromAServerKnownOnlyByItsIdTakesItsStoredFields() throws Exception
	{
		newServer(105, "epsilon", 20702, true).add();
		DbServer copy = new DbServer(106, true);
		// The source is known only by id 105, so copyProperties reads its stored fields into the
		// new object 106.
		copy.copyProperties(new DbServer(105, false));
		assertEquals("epsilon", copy.getName());
		assertEquals(20702, copy.getPort());
	}

	@Test
	public void fieldValueFollowsAChangedField() throws Exception
	{
		newServer(107, "zeta", 20702, true).add();
		DbServer zeta = DbServer.loadById(107, true);
		assertEquals("zeta", zeta.getFieldValue(DbServer.NAME));
		// getFieldValue reflects the in-memory change with no update call.
		zeta.setName("zeta2");
		assertEquals("zeta2", zeta.getFieldValue(DbServer.NAME));
	}
}
