/*
 * Runs the whole load path of a statistics unit. A load class is generated from a DDML definition
 * and compiled with the system Java compiler into a temporary folder. StsLoaderPW finds it through
 * the thread's context class loader and uses it to insert rows over a pooled HSQLDB connection.
 * The registry holds one "pw-sts" pool on an in-memory database, and the table is created by hand
 * in the column order the generated insert uses. Rows are added, committed and read back to check
 * truncation, long values and nulls. The loader must refuse a column set with no load class or
 * without JEIS_PWHG_ID.
 */
package com.sydalia.shared.dbms.nrt.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.utils.StsTablesLoadClassesGenerator;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.tools.ToolProvider;

import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rows of an STS unit loaded through the load class generated for the table, as the I3FP
 * loads them into the warehouse (an in-memory HSQLDB here).
 */
public class StsLoaderPWTest
{
	/**
	 * A per-test folder, holding the registry, the generated sources and the compiled classes.
	 */
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	/**
	 * One statistics table whose method column is VARCHAR(300) with prefix truncation. The load
	 * class turns that into keeping the last 100 characters, a third of the declared length.
	 */
	private static final String DDML = "<tables-definition product='JE'>"
			+ " <table-definition name='PW_JEIS_INVOC_S' type='STATISTICS'>"
			+ "  <column-definition name='JEIS_PWHG_ID' data-type='INTEGER' data-length='4' null='FALSE' type='IDENTIFIER'/>"
			+ "  <column-definition name='JEIS_PWII_INSTANCE_ID' data-type='INTEGER' data-length='9' null='FALSE' type='IDENTIFIER'/>"
			+ "  <column-definition name='JEIS_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>"
			+ "  <column-definition name='JEIS_RECIEVED_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>"
			+ "  <column-definition name='JEIS_METHOD' data-type='VARCHAR' data-length='300' null='TRUE' type='IDENTIFIER' should-be-truncated='prefix'/>"
			+ "  <column-definition name='JEIS_COUNT_SUM' data-type='INTEGER' data-length='12' null='TRUE' type='SUM'/>"
			+ "  <summary-timeslice name='PW_JEIS_INVOC_T'/>"
			+ " </table-definition>"
			+ "</tables-definition>";

	/**
	 * The loaded columns in the order each row supplies them. JEIS_RECIEVED_TIMESTAMP is left out,
	 * and the not-null check on it below shows that the load fills it without a row value.
	 */
	private static final String[] COLUMNS = { "JEIS_PWHG_ID", "JEIS_PWII_INSTANCE_ID", "JEIS_TIMESTAMP", "JEIS_METHOD", "JEIS_COUNT_SUM" };

	@Test
	public void unitRowsGoThroughTheLoadClassOfTheirColumns() throws Exception
	{
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		// The pools file under the I3FP registry defines "pw-sts" with the hsql type on an
		// in-memory database.
		File pools = new File(m_root.getRoot(), "products/i3fp/registry/connection-pools/jdbc/pools.xml");
		pools.getParentFile().mkdirs();
		Files.write(pools.toPath(), "<pools><pw-sts><type>hsql</type><database>mem:sts</database><user>SA</user></pw-sts></pools>"
				.getBytes(StandardCharsets.UTF_8));
		// Releasing makes the manager read the definition written just above.
		ConnectionManager.getInstance().release();

		// the load class, generated from the DDML and compiled as the build compiles it
		Tables tables = DdmlFileReader.readTables(new SAXBuilder().build(new StringReader(DDML)).getRootElement(), null);
		final File sources = m_root.newFolder("src");
		// The anonymous subclass does its work in an instance initializer, which sets
		// m_outputRootDir before generateJavaClass runs. Passing true makes the generator write
		// the hsql source to disk instead of returning it.
		new StsTablesLoadClassesGenerator(tables)
		{
			{
				m_outputRootDir = sources.getPath() + File.separator;
				generateJavaClass(tables.getTable("PW_JEIS_INVOC_S"), "hsql", true);
			}
		};
		// Only one table is generated, so the first file in the product's package folder is its
		// load class.
		File source = new File(sources, "com/sydalia/shared/dbms/nrt/loader/tables/JE").listFiles()[0];
		File classes = m_root.newFolder("classes");
		// Compiles against the test's own class path with annotation processing off, and a return
		// code of 0 means the source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-proc:none", "-cp",
				System.getProperty("java.class.path"), "-d", classes.getPath(), source.getPath()));
		// The class name StsLoaderPW will look up, without its package, must match the generated
		// file name.
		assertEquals(source.getName(), StsLoaderPW.getLoadClassName("PW_JEIS_INVOC_S", COLUMNS).replaceAll(".*\\.", "") + ".java");

		// The context loader is replaced by one that also sees the compiled class, and the finally
		// block puts the previous loader back.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, previous));
		Connection connection = ConnectionManager.getInstance().getConnection("pw-sts");
		try
		{
			// With autocommit off, the rows are committed through commitRows.
			connection.setAutoCommit(false);
			// Columns follow the generated insert order, with the received timestamp first. The
			// count sum is bigint because 12345678901 is beyond the int range.
			connection.createStatement().execute("create table PW_JEIS_INVOC_S (JEIS_RECIEVED_TIMESTAMP timestamp not null, "
					+ "JEIS_PWHG_ID integer not null, JEIS_PWII_INSTANCE_ID integer, JEIS_TIMESTAMP timestamp, "
					+ "JEIS_METHOD varchar(300), JEIS_COUNT_SUM bigint)");
			StsEntryProperties unit = new StsEntryProperties("PW_JEIS_INVOC_S", 7, 1304244000000L, StsEntryPropertiesType.INSTANCE, null);
			// The loader is chosen from the unit's table and the list of loaded columns.
			StsLoaderPW loader = StsLoaderPW.getLoader(connection, unit, COLUMNS);
			StringBuffer method = new StringBuffer();
			// 120 characters cycling through a to z, which is 20 more than the 100 kept, so prefix
			// truncation drops the first 20.
			for (int i = 0; i < 120; i++)
				method.append((char) ('a' + i % 26));
			loader.addRow(new String[] { "3", "7", "2011-05-01 10:00:00.000", method.toString(), "12345678901" });
			// Nulls in the optional columns must load as SQL nulls.
			loader.addRow(new String[] { "3", "7", "2011-05-01 10:05:00.000", null, null });
			loader.commitRows();
			// After the load, getPwDbmsType reports "hsql", the type of the pool used.
			assertEquals("hsql", StsLoaderPW.getPwDbmsType());

			ResultSet rows = connection.createStatement().executeQuery("select * from PW_JEIS_INVOC_S order by JEIS_TIMESTAMP");
			// The earlier JEIS_TIMESTAMP sorts first, so this row holds the long method and the
			// large count.
			rows.next();
			assertEquals(3, rows.getInt("JEIS_PWHG_ID"));
			assertNotNull(rows.getTimestamp("JEIS_RECIEVED_TIMESTAMP"));
			// the method keeps its last hundred characters
			assertEquals(method.substring(20), rows.getString("JEIS_METHOD"));
			// 12345678901 passes only if the value is bound as a long and not as an int.
			assertEquals(12345678901L, rows.getLong("JEIS_COUNT_SUM"));
			rows.next();
			assertEquals(null, rows.getString("JEIS_METHOD"));

			// no load class for other columns, no load of a statistics unit without its PWHG_ID
			expectFailure(connection, unit, new String[] { "JEIS_PWII_INSTANCE_ID", "JEIS_TIMESTAMP", "JEIS_OTHER" });
			// This list holds every real loaded column except JEIS_PWHG_ID, so the refusal comes
			// from that missing identifier and not from an unknown column.
			expectFailure(connection, unit, new String[] { "JEIS_PWII_INSTANCE_ID", "JEIS_TIMESTAMP", "JEIS_METHOD", "JEIS_COUNT_SUM" });
		}
		finally
		{
			ConnectionManager.getInstance().freeConnection(connection);
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	/**
	 * getLoader must throw PssInternalException, and a returned loader fails the test.
	 */
	private static void expectFailure(Connection connection, StsEntryProperties unit, String[] columns)
	{
		try
		{
			StsLoaderPW.getLoader(connection, unit, columns);
			fail("no loader for the columns");
		}
		catch (PssInternalException e)
		{
			// expected
		}
	}
}
