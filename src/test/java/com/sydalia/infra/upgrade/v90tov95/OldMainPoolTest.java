/*
 * Writes a pools.xml with an in-memory hsql pool and a main pool on the in-memory main90 database.
 * It fills main90 with one server machine row and its installation row, then points the
 * process-wide root folder, flags and site configuration at the same port and machine name. Taking
 * and freeing one hsql connection makes ConnectionManager read the pool definitions first, as the
 * backup does. It then calls UpgradeScriptV95's private createPoolForOldMainScript and getProxyId
 * by reflection and expects the machine row's proxy id back through the renamed pool.
 */
package com.sydalia.infra.upgrade.v90tov95;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 9.5 upgrade renames the 9.0 main's pool to hsql-upgraded in the registry and at once reads
 * the old proxy id through it, after the backup has already used the pools.
 */
public class OldMainPoolTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	@Test
	public void renamedPoolServesTheOldProxyId() throws Exception
	{
		File pools = new File(m_root.getRoot(), "products/i3fp/registry/connection-pools/jdbc/pools.xml");
		pools.getParentFile().mkdirs();
		Files.write(pools.toPath(), ("<pools><hsql><type>hsql</type><database>mem:infra90</database><user>SA</user></hsql>"
				+ "<main><type>hsql</type><database>mem:main90</database><user>SA</user></main></pools>").getBytes(StandardCharsets.UTF_8));
		// This connection creates main90; an HSQLDB mem database outlives its connections within
		// the JVM, so the main pool later sees these tables.
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:main90", "SA", "");
				Statement statement = connection.createStatement())
		{
			statement.execute("create table PS_INSM_SERVER_MACHINE(INSM_ID int, INSM_INPX_ID int, INSM_NAME varchar(256), INSM_PORT int, INSM_DELETED varchar(1))");
			statement.execute("create table PS_INLL_INSTALLATION(INLL_INSM_ID int, INLL_INPR_CODE varchar(2), INLL_INIT_CODE varchar(5), INLL_DELETED varchar(1))");
			// Machine 1014 carries proxy id 7 with the name and port given to manualUpdate below;
			// the installation row ties it to the product and code given.
			statement.execute("insert into PS_INSM_SERVER_MACHINE values (1014, 7, 'main90', 4100, 'F')");
			statement.execute("insert into PS_INLL_INSTALLATION values (1014, 'IN', 'FP', 'F')");
		}
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		SiteConfigParms.manualUpdate("localhost", 4100, "main90");
		// the backup's checkpoint has read the pool definitions before the rename
		ConnectionManager.getInstance().freeConnection(ConnectionManager.getInstance().getConnection("hsql"));

		UpgradeScriptV95 upgrade = new UpgradeScriptV95(true, false, null);
		call(upgrade, "createPoolForOldMainScript");
		// invoke boxes the result, and 7 is boxed to Integer, so getProxyId must return an int for
		// the two to be equal.
		assertEquals(7, call(upgrade, "getProxyId"));
	}

	private static Object call(UpgradeScriptV95 upgrade, String name) throws Exception
	{
		// With no parameter types, only the no-argument method of that name is found;
		// setAccessible lifts its private access.
		Method method = UpgradeScriptV95.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(upgrade);
	}
}
