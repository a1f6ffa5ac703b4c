package com.sydalia.infra.i3focalpoint;

import com.sydalia.infra.roles.core.CacheManagerSyncAndClearProxyWorker;
import com.sydalia.shared.util.requests.Requestor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Starts the main server in this test JVM, as its README command does, on a fresh copy of the
 * shipped install root. The programs read their files relative to the working folder, so the
 * copy is made there: each surefire fork has a folder of its own, and its own listener port.
 */
public final class MainServerTestSupport
{
	public static final int PORT = Integer.getInteger("mainServerPort", 20702)
		+ 10 * Integer.parseInt(new File("").getAbsoluteFile().getName().replaceAll("\\D", "0"));

	private static boolean m_started = false;

	private MainServerTestSupport()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (m_started)
			return;
		Path root = new File("").getAbsoluteFile().toPath();
		Path shipped = new File(System.getProperty("basedir", "."), "install-root").toPath();
		if (!root.getFileName().toString().startsWith("fork"))
			throw new IllegalStateException("the server's root must be a fork folder, not " + root);
		for (String top : new String[] {"infra", "products", "distribution", "logs"})
			delete(root.resolve(top));
		copy(shipped, root);
		Files.createDirectories(root.resolve("products/i3fp/sync/disable"));
		Files.createDirectories(root.resolve("infra/sentry/agents"));
		for (String queue : new String[] {"general", "smartlink", "correlation"})
		{
			Files.createDirectories(root.resolve("infra/sts/backup/" + queue));
			Files.createDirectories(root.resolve("infra/sts/failures/" + queue));
		}
		for (String file : new String[] {"infra/setup.xml", "infra/listener/etc/listener_ports.xml",
				"products/i3fp/registry/products/infrastructure/main/details.xml"})
			replace(root.resolve(file), "20702", String.valueOf(PORT));
		System.setProperty("PSIN_STDOUT", "true");
		I3FocalPointMain.main(new String[0]);
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			try (Socket socket = new Socket("localhost", PORT))
			{
				break;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
		m_started = true;
	}

	/**
	 * Sends one request as the GUI does, with the shipped administrator's login-user-id, and
	 * returns its response, also when the handler answers with a stream.
	 */
	public static Element sendAsGui(Requestor requestor, String type, Element data) throws Exception
	{
		requestor.setCheckForErrors(false);
		data.addContent(new Element("login-user-id").setText("1"));
		requestor.addRequest(type, data);
		if (requestor.sendRequests() == null)
			return new SAXBuilder().build(requestor.getResponseStream()).getRootElement().getChild("response");
		return requestor.getFirstResponse();
	}

	/**
	 * Waits for the sync to the proxies that a change of users or roles starts in the background.
	 * The main's own proxy shares its database here, so a change made while that sync copies the
	 * tables can be undone by it.
	 */
	public static void awaitRolesSync() throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof CacheManagerSyncAndClearProxyWorker)
				thread.join();
	}

	/**
	 * Runs statements (e.g. the rows a setup would write) on the database the server has open in
	 * this JVM.
	 */
	public static void execute(String... statements) throws Exception
	{
		try (Connection connection = database(); Statement statement = connection.createStatement())
		{
			for (String sql : statements)
				statement.execute(sql);
		}
	}

	/**
	 * Inserts rows (e.g. "PS_INCE_INSTANCE VALUES(...") that end in the creation and update times and
	 * the deleted flag, which this appends.
	 */
	public static void insertRows(String... rows) throws Exception
	{
		String time = "'2026-12-17 00:00:00.000000'";
		for (String row : rows)
			execute("INSERT INTO " + row + "," + time + "," + time + ",'F')");
	}

	/**
	 * The first column of the first row of a query on the server's database.
	 */
	public static String value(String query) throws Exception
	{
		try (Connection connection = database(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query))
		{
			result.next();
			return result.getString(1);
		}
	}

	private static Connection database() throws Exception
	{
		return DriverManager.getConnection("jdbc:hsqldb:file:./products/i3fp/db/infra", "SA", "");
	}

	private static void replace(Path file, String from, String to) throws IOException
	{
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(Path from, Path to) throws IOException
	{
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	private static void delete(Path path) throws IOException
	{
		if (!Files.exists(path))
			return;
		try (Stream<Path> paths = Files.walk(path))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
