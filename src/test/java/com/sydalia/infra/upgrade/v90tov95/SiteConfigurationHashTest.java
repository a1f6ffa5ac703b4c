package com.sydalia.infra.upgrade.v90tov95;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The 9.5 upgrade derives a proxy's new id from the i3fp hash: the main stores it in i3fp.xml and
 * the registry, a proxy gets it as text and turns it into its id.
 */
public class SiteConfigurationHashTest
{
	private static SiteConfiguration load(String xml) throws Exception
	{
		SiteConfiguration configuration = new SiteConfiguration();
		configuration.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return configuration;
	}

	@Test
	public void hashSurvivesTheI3fpFileAndGivesTheSameProxyId() throws Exception
	{
		SiteConfiguration main = load("<i3fp><address>Main.Example.Com</address><port>4100</port><local-machine>main</local-machine></i3fp>");
		// a 9.0 file carries no hash yet
		assertNull(main.getI3fpHash());

		main.setI3fpHash(main.getHexHash(main.getI3fpAddress(), main.getI3fpPort()));
		SiteConfiguration reloaded = load(new XmlPrinter(main.toXml()).toString());

		assertEquals(main.getI3fpHash(), reloaded.getI3fpHash());
		assertEquals(main.getI3fpHashAsInteger(), reloaded.getI3fpHashAsInteger());
		assertTrue(reloaded.getI3fpHashAsInteger() >= 0);
	}

	@Test
	public void hashDependsOnPortNotOnNameCase() throws Exception
	{
		SiteConfiguration configuration = new SiteConfiguration();
		String hash = configuration.getHexHash("proxy1.example.com", 4100);
		assertEquals(hash, configuration.getHexHash("PROXY1.example.com", 4100));
		assertTrue(!hash.equals(configuration.getHexHash("proxy1.example.com", 4101)));

		configuration.setI3fpHash(hash);
		assertEquals(Integer.parseInt(hash, 16), configuration.getI3fpHashAsInteger());
	}
}
