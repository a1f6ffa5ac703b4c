/*
 * Copies the whole shipped install root into a class-wide temporary folder and repoints the hsql
 * pool file at the copy. It then sets the process-wide root folder and flags so the "main" pool
 * opens that copy. Two environments of five app tiers each are inserted, with connections between
 * tiers, and UpdateApptiersLocation runs once. Both tests only read tier locations back. Each
 * test's comment gives the placement order it expects, and three tiers are checked against the
 * places listed in the class comment.
 */
package com.sydalia.infra.upgrade.v90tov95;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.upgrade.v90tov95.db.UpdateApptiersLocation;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 9.5 upgrade places the app tiers of each environment on the diagram, connected tiers first,
 * on a copy of the shipped install root. Five tiers take the places (20,60) (20,40) (40,20)
 * (60,40) (60,60) in list order.
 */
public class ApptiersLocationTest
{
	/**
	 * A class rule, so the copied database and the placement done once in placeTiers serve both
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder m_root = new TemporaryFolder();

	/**
	 * One timestamp literal fills every create and update time column.
	 */
	private static final String TIME = "'2026-12-17 00:00:00.000000'";

	@BeforeClass
	public static void placeTiers() throws Exception
	{
		Path shipped = new File(System.getProperty("basedir", "."), "install-root").toPath();
		Path root = m_root.getRoot().toPath();
		// Files.walk holds directories open, so its stream is closed by try-with-resources.
		try (Stream<Path> paths = Files.walk(shipped))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(path))
				{
					// Re-roots each file's path below the shipped root under the temporary folder;
					// only files are copied, and their directories are created as needed.
					Path target = root.resolve(shipped.relativize(path).toString());
					Files.createDirectories(target.getParent());
					Files.copy(path, target);
				}
		}
		Path pool = root.resolve("products/i3fp/registry/connection-pools/jdbc/pools/hsql.xml");
		// The shipped pool names ./products relative to the working directory; making it absolute
		// under the copy keeps the upgrade off the shipped database.
		Files.write(pool, new String(Files.readAllBytes(pool), StandardCharsets.UTF_8)
				.replace("./products", root + "/products").getBytes(StandardCharsets.UTF_8));
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		try (Connection connection = ConnectionManager.getInstance().getConnection("main"); Statement statement = connection.createStatement())
		{
			// hr: a uses b, then c uses b too, then e uses f
			environment(statement, 961, "hr", 971, 5);
			// Tiers 971 to 975 are the a, b, c, e, f of the comment above, in that order.
			connect(statement, 971, 972);
			connect(statement, 973, 972);
			connect(statement, 974, 975);
			// crm: p uses q, then p uses r too, then s uses t
			environment(statement, 981, "crm", 991, 5);
			// Tiers 991 to 995 are p, q, r, s, t.
			connect(statement, 991, 992);
			connect(statement, 991, 993);
			connect(statement, 994, 995);
		}
		new UpdateApptiersLocation().doWork();
	}

	private static void environment(Statement statement, int id, String name, int firstTier, int tiers) throws Exception
	{
		statement.execute("INSERT INTO PS_INEN_ENVIRONMENT VALUES(" + id + ",0,'" + name + "','SMT',NULL,-1," + id
				+ ",'F',NULL,NULL,NULL,NULL,NULL,NULL," + TIME + "," + TIME + ",'F')");
		for (int i = 0; i < tiers; i++)
			statement.execute("INSERT INTO PS_INAP_APP_TIER VALUES(" + (firstTier + i) + "," + id + ",'t" + i + "','OR','DB',NULL,"
					+ (i + 1) + ",0,0,'F',NULL,NULL," + TIME + "," + TIME + ",'F')");
	}

	private static void connect(Statement statement, int consumer, int producer) throws Exception
	{
		// The consumer tier goes first in the row, the producer second.
		statement.execute("INSERT INTO PS_INAC_APP_TIERS_CONNECTION VALUES(" + consumer + "," + producer + "," + TIME + "," + TIME + ",'F')");
	}

	private static String location(int tier) throws Exception
	{
		// Opens its own connection per call and returns the location as "x,y".
		try (Connection connection = ConnectionManager.getInstance().getConnection("main"); Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery("select INAP_LOCATION_X, INAP_LOCATION_Y from PS_INAP_APP_TIER where INAP_ID = " + tier))
		{
			result.next();
			return result.getInt(1) + "," + result.getInt(2);
		}
	}

	@Test
	public void secondConsumerGoesBeforeItsPlacedProducer() throws Exception
	{
		// a, c, b, e, f
		assertEquals("20,40", location(973));
		// In the order a, c, b, e, f, tier b (972) is third, so it takes (40,20), and c (973)
		// second takes (20,40).
		assertEquals("40,20", location(972));
		// e is fourth and takes (60,40).
		assertEquals("60,40", location(974));
	}

	@Test
	public void newProducerGoesAfterItsPlacedConsumer() throws Exception
	{
		// p, r, q, s, t
		assertEquals("20,40", location(993));
		// In the order p, r, q, s, t, tier r (993) is second and takes (20,40).
		assertEquals("40,20", location(992));
		// q is third, (40,20), and s (994) fourth, (60,40).
		assertEquals("60,40", location(994));
	}
}
