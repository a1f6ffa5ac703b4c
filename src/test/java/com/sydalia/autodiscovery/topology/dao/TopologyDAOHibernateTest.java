/*
 * Writes topologies through the Hibernate DAOs into a fresh in-memory database and reads them
 * back. addDetectorResponse replays the save sequence in order. It first saves new partial
 * servers. Then it removes each stored server matching the discovered one, together with its
 * instances. Next it saves the full server with its instances and sockets. Last it links sockets
 * to instances, saves connections and links remote sockets to their twins. The first test stores
 * two responses that connect an apache on db1 to a tomcat on app1, reads the link back, then
 * rediscovers db1 empty. The second test checks how servers are matched by IP or name.
 */
package com.sydalia.autodiscovery.topology.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sydalia.autodiscovery.topology.ADSocket;
import com.sydalia.autodiscovery.topology.Connection;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.autodiscovery.topology.NetworkConnection;
import com.sydalia.autodiscovery.topology.Server;
import com.sydalia.autodiscovery.topology.TopologyBasicEntity.DiscoveryStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The topology saved and read back through the Hibernate DAOs, in the order Topology.addDetectorResponse
 * runs them, on an in-memory HSQLDB built from the shipped hibernate.cfg.xml and mappings.
 */
public class TopologyDAOHibernateTest
{
	/**
	 * Rebuilt for each test by openStore and closed by closeStore.
	 */
	private SessionFactory m_sessionFactory;
	/**
	 * Each DAO call is given the ADDBContext, and so the session, to work in.
	 */
	private ServerDAOHibernate m_serverDAO = new ServerDAOHibernate();
	private InstanceDAOHibernate m_instanceDAO = new InstanceDAOHibernate();
	private ADSocketDAOHibernate m_socketDAO = new ADSocketDAOHibernate();
	private ConnectionDAOHibernate m_connectionDAO = new ConnectionDAOHibernate();

	@Before
	public void openStore()
	{
		Configuration cfg = new Configuration().configure("products/auto-discovery/hibernate.cfg.xml");
		// A new database name per test, taken from nanoTime, so no test sees another's rows.
		cfg.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:topology" + System.nanoTime());
		// create builds the schema from the mappings when the factory is built.
		cfg.setProperty("hibernate.hbm2ddl.auto", "create");
		m_sessionFactory = cfg.buildSessionFactory();
	}

	@After
	public void closeStore()
	{
		m_sessionFactory.close();
	}

	private ADDBContext newContext()
	{
		// Each context wraps its own Hibernate session, which the caller must close.
		return new ADDBContextHibernate(m_sessionFactory.openSession());
	}

	private static Server server(String name, String ips)
	{
		Server server = new Server(name, DiscoveryStatus.FULL);
		// IPS takes several addresses separated by spaces.
		server.setServerProperty(Server.IPS, ips);
		return server;
	}

	private static Instance instance(String host, String product, String pid)
	{
		Instance instance = new Instance(host);
		instance.setProperty(Instance.PRODUCT_NAME, product);
		instance.setProperty(Instance.PID, pid);
		return instance;
	}

	/** Saves one detector response the way Topology.addDetectorResponse does. */
	private void addDetectorResponse(Server fullServer, List<Server> partialServers, List<Instance> instances,
		List<ADSocket> localSockets, List<Connection> connections, List<ADSocket> remoteSockets) throws Exception
	{
		ADDBContext context = newContext();
		try
		{
			// Partial servers go first, in their own transaction; saveNewPartialServers skips
			// names already stored, as the second test shows.
			context.beginTransaction();
			m_serverDAO.saveNewPartialServers(context, partialServers);
			context.commitTransaction();
			// Matching is by shared IP or name, so a rediscovered server finds its earlier copy
			// even with fewer IPs.
			List<Server> matching = m_serverDAO.getMatchingServers(context, fullServer);
			context.beginTransaction();
			// Twin socket links for the matching servers are cleared before those servers are
			// deleted.
			m_socketDAO.updateTwinSocketsToNullForServers(context, matching);
			context.commitTransaction();
			// The instance IDs are read while the matching servers are still stored, since they
			// are looked up through those servers and deleted only after them.
			List<Long> instanceIDs = m_instanceDAO.getInstancesIdsForServers(context, matching);
			context.beginTransaction();
			m_serverDAO.deleteServers(context, matching);
			context.commitTransaction();
			context.beginTransaction();
			m_instanceDAO.deleteInstancesByIDs(context, instanceIDs);
			context.commitTransaction();
			context.beginTransaction();
			// The server, its instances and its local sockets share one transaction.
			m_serverDAO.saveFullyDiscoveredServer(context, fullServer);
			m_instanceDAO.saveInstances(context, fullServer, instances);
			m_socketDAO.saveSockets(context, fullServer, localSockets);
			context.commitTransaction();
			context.beginTransaction();
			// Runs only after the local sockets and instances are committed, with the pid match
			// before the other one.
			m_socketDAO.relateLocalSocketsToInstancesByPid(context, fullServer);
			m_socketDAO.relateLocalSocketsToInstancesByOther(context, fullServer);
			context.commitTransaction();
			context.beginTransaction();
			// Remote sockets are saved before the connections that refer to them.
			m_socketDAO.saveSockets(context, fullServer, remoteSockets);
			m_connectionDAO.saveConnections(context, connections);
			context.commitTransaction();
			context.beginTransaction();
			// Runs last, once remote sockets are stored; as the first test shows, a remote socket
			// gets tied to the stored socket with its IP and port on another server.
			m_socketDAO.relateRemoteSocketsToTwinSockets(context, fullServer);
			context.commitTransaction();
		}
		finally
		{
			// Closed even when a step throws.
			context.close();
		}
	}

	@Test
	public void topologySavedReadBackAndReplaced() throws Exception
	{
		// app1 runs a tomcat listening on port 80
		Server app1 = server("app1", "10.0.0.9");
		Instance tomcat = instance("app1", "tomcat", "300");
		// Pid 300 is the tomcat's, so the pid rule can tie this listening socket to it.
		ADSocket tomcatPort = new ADSocket("app1", "10.0.0.9", 80, true, true, 300, 1, "www", "java", DiscoveryStatus.FULL);
		addDetectorResponse(app1, Collections.<Server>emptyList(), Arrays.asList(tomcat), Arrays.asList(tomcatPort),
			Collections.<Connection>emptyList(), Collections.<ADSocket>emptyList());

		// db1 runs an oracle and an apache that calls the tomcat on app1; mail1 is only seen from db1
		Server db1 = server("db1", "10.0.0.1 10.0.0.2");
		Instance oracle = instance("db1", "oracle", "100");
		Instance apache = instance("db1", "apache", "200");
		// Pid 100 ties the listener to the oracle, and pid 200 ties the client below to the
		// apache.
		ADSocket listener = new ADSocket("db1", "10.0.0.1", 1521, true, true, 100, 1, "oracle", "tnslsnr", DiscoveryStatus.FULL);
		ADSocket client = new ADSocket("db1", "10.0.0.1", 40000, false, true, 200, 1, "www", "httpd", DiscoveryStatus.FULL);
		// Same IP and port as tomcatPort, seen from db1; this is the remote socket later tied to
		// it.
		ADSocket remote = new ADSocket("db1", "10.0.0.9", 80, true, false, DiscoveryStatus.PARTIAL);
		Connection toTomcat = new NetworkConnection(client, remote, Connection.ConnectionDirection.OUTGOING, NetworkConnection.TCP, DiscoveryStatus.FULL);
		// app1 is already stored as a full server, so of these two only mail1 is saved as partial.
		addDetectorResponse(db1, Arrays.asList(new Server("app1"), new Server("mail1")), Arrays.asList(oracle, apache),
			Arrays.asList(listener, client), Arrays.asList(toTomcat), Arrays.asList(remote));

		ADDBContext context = newContext();
		try
		{
			assertEquals(Arrays.asList("app1", "db1"), m_serverDAO.getServerNames(context, DiscoveryStatus.FULL));
			assertEquals(Arrays.asList("mail1"), m_serverDAO.getServerNames(context, DiscoveryStatus.PARTIAL));
			Server stored = m_serverDAO.getCompleteServerByName(context, "db1");
			List<String> ips = Arrays.asList(stored.getIps());
			assertTrue(ips.contains("10.0.0.1") && ips.contains("10.0.0.2") && ips.size() == 2);
			// Found through its second IP.
			assertEquals("db1", m_serverDAO.getServerByIP(context, "10.0.0.2").getName());
			assertEquals(Collections.singletonMap("10.0.0.1", "db1"), m_serverDAO.getServersNamesByIPs(context, new String[] {"10.0.0.1", "10.0.0.5"}));
			assertEquals(2, m_instanceDAO.getServerInstances(context, "db1").size());
			Instance storedApache = m_instanceDAO.getInstancesByServerAndTechnology(context, "db1", "apache").get(0);
			assertEquals("200", storedApache.getProperty(Instance.PID));
			// the tomcat's listening port was recorded from its socket
			assertEquals("80", m_instanceDAO.getServerInstances(context, "app1").get(0).getProperty(Instance.PORTS));

			// the apache reaches the tomcat: its remote socket was tied to the tomcat's listening socket
			List<Connection> connections = m_instanceDAO.getInstanceConnections(context, storedApache);
			assertEquals(1, connections.size());
			Instance remoteEnd = (Instance) connections.get(0).getRemoteEntity();
			assertEquals("tomcat", remoteEnd.getProperty(Instance.PRODUCT_NAME));
			Map<Instance, List<Connection>> all = m_instanceDAO.getInstancesConnections(context);
			assertEquals(1, all.size());
			// Both reads use one session, so Hibernate returns the same object for the same row
			// and assertSame holds.
			assertSame(storedApache, all.keySet().iterator().next());
		}
		finally
		{
			context.close();
		}

		// db1 discovered again, now without instances: the old copy goes with all that hung on it
		addDetectorResponse(server("db1", "10.0.0.1"), Collections.<Server>emptyList(), Collections.<Instance>emptyList(),
			Collections.<ADSocket>emptyList(), Collections.<Connection>emptyList(), Collections.<ADSocket>emptyList());
		context = newContext();
		try
		{
			assertEquals(0, m_instanceDAO.getServerInstances(context, "db1").size());
			assertEquals(0, m_instanceDAO.getInstancesConnections(context).size());
			assertEquals(1, m_instanceDAO.getServerInstances(context, "app1").size());
			assertNull(m_serverDAO.getServerByIP(context, "10.0.0.2"));
			assertEquals(Arrays.asList("app1", "db1"), m_serverDAO.getServerNames(context, DiscoveryStatus.FULL));
		}
		finally
		{
			context.close();
		}
	}

	@Test
	public void matchingServersShareAnIpOrAName() throws Exception
	{
		Server db1 = server("db1", "10.0.0.1");
		// db1 gets a second name next to its one IP, so it can be matched either way.
		db1.setServerProperty("serverName", "db1.example");
		ADDBContext context = newContext();
		try
		{
			context.beginTransaction();
			m_serverDAO.saveFullyDiscoveredServer(context, db1);
			m_serverDAO.saveFullyDiscoveredServer(context, server("web1", "10.0.0.3"));
			context.commitTransaction();

			// Matched through the alias alone.
			assertEquals(Arrays.asList(db1), m_serverDAO.getMatchingServers(context, new Server("db1.example")));
			// Matched through a shared IP under a different name.
			assertEquals(Arrays.asList(db1), m_serverDAO.getMatchingServers(context, server("other", "10.0.0.1")));
			assertEquals(0, m_serverDAO.getMatchingServers(context, new Server("db2")).size());
			assertEquals(Arrays.asList("10.0.0.7"), m_serverDAO.getIPsWithoutServerNames(Arrays.asList("10.0.0.3", "10.0.0.7"), context));

			// a partial server is stored only when no server of that name is
			context.beginTransaction();
			// db1 is already stored as full, so only db9 is added.
			m_serverDAO.saveNewPartialServers(context, Arrays.asList(new Server("db1"), new Server("db9")));
			context.commitTransaction();
			assertEquals(Arrays.asList("db9"), m_serverDAO.getServerNames(context, DiscoveryStatus.PARTIAL));
		}
		finally
		{
			context.close();
		}
	}
}
