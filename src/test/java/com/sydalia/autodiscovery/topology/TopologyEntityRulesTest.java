/*
 * Builds topology entities in memory and checks their equals and hashCode. Servers match on any of
 * their names, and instances on server, product and pid. Sockets match on address and port, with
 * the detecting server counting only for loopback addresses. Properties match on name and value.
 * The tests also check that a server stays monitored while a monitor still covers one of its IPs,
 * and how single and set properties take new values and lose one.
 */
package com.sydalia.autodiscovery.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.autodiscovery.topology.TopologyBasicEntity.DiscoveryStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The identity rules the topology DAOs and Topology rely on: which entities count as one.
 */
public class TopologyEntityRulesTest
{
	@Test
	public void serversAreOneWhenTheyShareAName()
	{
		Server db1 = new Server("db1", DiscoveryStatus.FULL);
		// Adds a second name; getServerNames lists the constructor name first, then this one.
		db1.setServerProperty("serverName", "db1.example");
		assertEquals(Arrays.asList("db1", "db1.example"), Arrays.asList(db1.getServerNames()));
		// Equal through the alias alone, though this server was built with the other name.
		assertTrue(db1.equals(new Server("db1.example")));
		assertFalse(db1.equals(new Server("db2")));

		// IPS holds space-separated addresses, which getIps splits apart.
		db1.setServerProperty(Server.IPS, "10.0.0.1 10.0.0.2");
		List<String> ips = Arrays.asList(db1.getIps());
		assertTrue(ips.contains("10.0.0.1") && ips.contains("10.0.0.2") && ips.size() == 2);
	}

	@Test
	public void serversThatAreOneHashAlike()
	{
		Server db1 = new Server("db1", DiscoveryStatus.FULL);
		db1.setServerProperty("serverName", "db1.example");
		Server db1Example = new Server("db1.example");
		assertTrue(db1.equals(db1Example));
		// Equal servers must hash alike for hash sets and maps to treat them as one, so the hash
		// cannot come from the constructor name alone.
		assertEquals(db1.hashCode(), db1Example.hashCode());
	}

	@Test
	public void instancesAreOneByServerProductAndPid()
	{
		Instance first = new Instance("db1");
		first.setProperty(Instance.PRODUCT_NAME, "oracle");
		first.setProperty(Instance.PID, "100");
		Instance same = new Instance("db1");
		same.setProperty(Instance.PRODUCT_NAME, "oracle");
		same.setProperty(Instance.PID, "100");
		Instance otherPid = new Instance("db1");
		otherPid.setProperty(Instance.PRODUCT_NAME, "oracle");
		otherPid.setProperty(Instance.PID, "101");
		Instance otherHost = new Instance("db2");
		otherHost.setProperty(Instance.PRODUCT_NAME, "oracle");
		otherHost.setProperty(Instance.PID, "100");

		// Same server, product and pid.
		assertEquals(first, same);
		assertEquals(first.hashCode(), same.hashCode());
		// Only the pid differs.
		assertFalse(first.equals(otherPid));
		// Only the host differs.
		assertFalse(first.equals(otherHost));
	}

	@Test
	public void anInstanceWithoutPidIsNotOneWithAPid()
	{
		Instance withPid = new Instance("db1");
		withPid.setProperty(Instance.PRODUCT_NAME, "oracle");
		withPid.setProperty(Instance.INSTANCE_NAME, "orcl");
		withPid.setProperty(Instance.PID, "100");
		Instance withoutPid = new Instance("db1");
		withoutPid.setProperty(Instance.PRODUCT_NAME, "oracle");
		withoutPid.setProperty(Instance.INSTANCE_NAME, "orcl");

		// Checked both ways, since equals must stay symmetric when one side has no pid.
		assertFalse(withPid.equals(withoutPid));
		assertFalse(withoutPid.equals(withPid));
	}

	@Test
	public void socketsAreOneByAddressAndLoopbackByDetectionServer()
	{
		ADSocket seenFromDb1 = new ADSocket("db1", "10.0.0.9", 80, true, false, DiscoveryStatus.PARTIAL);
		ADSocket seenFromWeb1 = new ADSocket("web1", "10.0.0.9", 80, true, false, DiscoveryStatus.PARTIAL);
		// The same address and port seen from two detecting servers is one socket, with one hash.
		assertEquals(seenFromDb1, seenFromWeb1);
		assertEquals(seenFromDb1.hashCode(), seenFromWeb1.hashCode());
		// For this non-loopback socket the server name is its IP, not the detecting server.
		assertEquals("10.0.0.9", seenFromDb1.getServerName());

		ADSocket loopbackOnDb1 = new ADSocket("db1", "127.0.0.1", 80, true, true, DiscoveryStatus.FULL);
		ADSocket loopbackOnWeb1 = new ADSocket("web1", "127.0.0.1", 80, true, true, DiscoveryStatus.FULL);
		// The same loopback address on two servers gives two sockets, each named after its
		// detecting server.
		assertFalse(loopbackOnDb1.equals(loopbackOnWeb1));
		assertEquals("db1", loopbackOnDb1.getServerName());
		// Only the port differs.
		assertFalse(seenFromDb1.equals(new ADSocket("db1", "10.0.0.9", 8080, true, false, DiscoveryStatus.PARTIAL)));
	}

	@Test
	public void aServerKeepsTheMonitorsOfEachOfItsIps()
	{
		I3MonitoredServersCache cache = new I3MonitoredServersCache();
		cache.setI3MonitoredServers("i3A", new HashSet<String>(Arrays.asList("10.0.0.1")));
		cache.setI3MonitoredServers("i3B", new HashSet<String>(Arrays.asList("10.0.0.2")));
		// Each monitor covers one of the two IPs of db1.
		cache.setServerIPs("db1", new String[] {"10.0.0.1", "10.0.0.2"});

		// i3B stops monitoring db1; i3A still monitors it
		cache.setI3MonitoredServers("i3B", new HashSet<String>());
		assertTrue(cache.isMonitoredByI3("db1"));
	}

	@Test
	public void propertiesAreOneByNameAndValue()
	{
		Instance instance = new Instance();
		Set<Property> stored = new HashSet<Property>();
		stored.add(new Property(Instance.PID, "100", instance));
		stored.add(new Property(Instance.PID, "100", instance));
		stored.add(new Property(Instance.PORTS, "1521", instance));
		stored.add(new Property(Instance.PORTS, "1522", instance));
		// The two PID 100 entries collapse into one, while the two PORTS values stay apart.
		assertEquals(3, stored.size());

		// properties as loaded from the store: a new single value replaces the stored one
		instance.setAdProperties(stored);
		instance.setProperty(Instance.PID, "200");
		// PID takes one value, so 200 replaces 100 rather than joining it.
		assertEquals("200", instance.getProperty(Instance.PID));
		// Still three entries: replacing the PID value left no extra property behind.
		assertEquals(3, instance.getAdProperties().size());
		// a set property keeps every value and adds to them
		instance.addProperty(Instance.PORTS, "1523");
		// getProperty joins the values of a set property with spaces.
		List<String> ports = Arrays.asList(instance.getProperty(Instance.PORTS).split(" "));
		assertTrue(ports.containsAll(Arrays.asList("1521", "1522", "1523")) && ports.size() == 3);
	}

	@Test
	public void removingOneValueOfASetPropertyKeepsTheOthers()
	{
		Instance instance = new Instance("db1");
		// A space-separated value is stored as one Property per value.
		instance.setProperty(Instance.PORTS, "1521 1522");
		// Walks a copy, so removeProperty can change the instance's own collection during the
		// loop.
		for (Property property : new HashSet<Property>(instance.getAdProperties()))
		{
			if (property.getValue().equals("1521"))
			{
				instance.removeProperty(property);
			}
		}
		assertEquals("1522", instance.getProperty(Instance.PORTS));
	}
}
