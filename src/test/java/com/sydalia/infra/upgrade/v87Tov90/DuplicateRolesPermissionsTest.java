/*
 * Builds a throwaway install root in a temporary folder holding a copy of the shipped infra.script
 * database. Its pools.xml has a main pool aliasing an hsql pool that points at that copy. The test
 * sets the process-wide root folder, the i3fp flag and the main-thread flag, so ConnectionManager
 * serves "main" from the copy. It inserts one role permission row twice and runs
 * InfraDeleteDuplicateRolesPermissions. One row must remain, with create and update times equal
 * and within two minutes of the current UTC time, unlike the old times of the inserted rows.
 */
package com.sydalia.infra.upgrade.v87Tov90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb.InfraDeleteDuplicateRolesPermissions;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 8.7 to 9.0 upgrade's clean-up of duplicate role permissions, on a copy of the shipped main
 * database: the row it writes again takes its times from the database's nowgmt().
 */
public class DuplicateRolesPermissionsTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	@Test
	public void duplicateBecomesOneRowOfNowInGmt() throws Exception
	{
		File db = new File(m_root.getRoot(), "products/i3fp/db");
		db.mkdirs();
		// The basedir property, or the working directory, locates the shipped install root;
		// copying it leaves the shipped database untouched.
		Files.copy(new File(System.getProperty("basedir", "."), "install-root/products/i3fp/db/infra.script").toPath(),
				new File(db, "infra.script").toPath());
		File pools = new File(m_root.getRoot(), "products/i3fp/registry/connection-pools/jdbc/pools.xml");
		pools.getParentFile().mkdirs();
		// The database path ends in "infra", the base name of the copied infra.script, so HSQLDB
		// opens the copy.
		Files.write(pools.toPath(), ("<pools><hsql><type>hsql</type><database>" + db.getPath() + "/infra</database><user>SA</user></hsql>"
				+ "<main><alias>hsql</alias></main></pools>").getBytes(StandardCharsets.UTF_8));
		// These settings are static and stay in effect for later tests run in the same JVM.
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		// Both inserted rows are identical, so only their duplication tells them apart.
		String row = "(1, 101, 152, '0.*.hr.*.*', '2000-01-01 00:00:00', '2000-01-01 00:00:00', 'F')";
		try (Connection connection = ConnectionManager.getInstance().getConnection("main"); Statement statement = connection.createStatement())
		{
			statement.execute("insert into PS_INRP_ROLES_PERMISSIONS values " + row + ", " + row);

			new InfraDeleteDuplicateRolesPermissions().invoke();

			ResultSet result = statement.executeQuery("select count(*), max(INRP_CREATE_TIME), max(INRP_UPDATE_TIME) from PS_INRP_ROLES_PERMISSIONS where INRP_RESOURCE_CONTEXT = '0.*.hr.*.*'");
			result.next();
			assertEquals(1, result.getInt(1));
			// Compared against the UTC clock because the rewritten row takes its times from the
			// database's nowgmt().
			LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
			// abs() accepts a database clock slightly ahead of the test, and the message shows the
			// stored timestamp on failure.
			assertTrue(result.getTimestamp(2).toString(), Duration.between(result.getTimestamp(2).toLocalDateTime(), now).abs().toMinutes() < 2);
			// Create and update time come from the same nowgmt() value, so they must be equal.
			assertEquals(result.getTimestamp(2), result.getTimestamp(3));
		}
	}
}
