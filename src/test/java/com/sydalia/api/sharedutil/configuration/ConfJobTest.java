/*
 * Tests the XML configuration reader through ConfFactory. The first test builds a main file that
 * includes part of a second file, refers to its own nodes, lists repeated children and names a
 * class to instantiate, then reads each kind of value back. The second test checks that each kind
 * of bad entry, and a missing file, raises ConfigurationException.
 */
package com.sydalia.api.sharedutil.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfJobTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * A configuration file with an included part, a ref inside the document and created objects.
	 */
	@Test
	public void readsAnXmlConfigurationWithIncludesRefsAndInstances() throws Exception
	{
		File shared = write("shared.xml", "<shared><limits><max>40</max></limits></shared>");
		// limits pulls /limits from shared.xml; copy refers to /defaults in this same document.
		File main = write("main.xml",
				"<configuration>"
				+ "<name> loader </name>"
				+ "<period>250</period>"
				+ "<limits include=\"" + shared.getPath() + "\" ref=\"/limits\"/>"
				+ "<defaults><enabled>TRUE</enabled></defaults>"
				+ "<copy ref=\"/defaults\"/>"
				+ "<hosts><host>a</host><host>b</host></hosts>"
				+ "<object class=\"" + Counter.class.getName() + "\"><start>7</start></object>"
				+ "</configuration>");
		Conf conf = ConfFactory.createXMLConf(main.getPath());

		assertEquals("configuration", conf.getHeader());
		// The value is returned with its surrounding spaces.
		assertEquals(" loader ", conf.getString("name"));
		assertEquals(250, conf.getLong("period"));
		// A missing key returns the given default, 5.
		assertEquals(5, conf.getLong("missing", 5));
		// The ref is resolved inside the included file, so max is 40.
		assertEquals(40, conf.getConf("limits").getLong("max"));
		// The upper-case "TRUE" still reads as true.
		assertTrue(conf.getConf("copy").getBoolean("enabled"));
		assertArrayEquals(new String[] { "a", "b" }, conf.getStringArray("hosts", "host"));
		// A missing parent gives null here, not an exception.
		assertNull(conf.getStringArray("nothing", "host"));
		List<Conf> hosts = conf.getConf("hosts").getConfsList("host");
		assertEquals("b", hosts.get(1).getValue());

		// InstanceFactory creates the class named in the class attribute and calls init with that
		// node, so start becomes 7.
		Counter counter = (Counter)com.sydalia.api.sharedutil.utilities.InstanceFactory.newInstance(conf.getConf("object"));
		assertEquals(7, counter.m_start);

		// refresh reports false right after loading.
		assertFalse(conf.getRefreshableConf().refresh());
	}

	@Test
	public void missingEntriesAndBadReferencesThrow() throws Exception
	{
		// Each child is broken in a different way: hosts has children but is read as a string, r
		// refers to a missing path, i includes a missing file, o names an unknown class, and p has
		// no class.
		File main = write("bad.xml", "<c><hosts><host>a</host></hosts><r ref=\"/no/such\"/><i include=\"/no/such.xml\" ref=\"/x\"/>"
				+ "<o class=\"no.such.Class\"/><p/></c>");
		Conf conf = ConfFactory.createXMLConf(main.getPath());
		String[] bad = { "missing", "hosts", "r", "i", "o", "p" };
		for (String name : bad)
		{
			try
			{
				if (name.equals("hosts"))
					conf.getString(name);
				else if (name.equals("o") || name.equals("p"))
					com.sydalia.api.sharedutil.utilities.InstanceFactory.newInstance(conf.getConf(name));
				else
					conf.getConf(name);
				// Passes the name to fail, so a failure shows which entry did not throw.
				fail(name);
			}
			catch (ConfigurationException expected)
			{
			}
		}
		try
		{
			// A configuration file that does not exist throws as well.
			ConfFactory.createXMLConf(new File(m_folder.getRoot(), "none.xml").getPath());
			fail();
		}
		catch (ConfigurationException expected)
		{
		}
	}

	private File write(String name, String text) throws Exception
	{
		// TemporaryFolder.newFile throws if the name already exists, so each name is used once per
		// test.
		File file = m_folder.newFile(name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * Public and static, so InstanceFactory can create it by its binary name, the one getName
	 * returns with the $ sign.
	 */
	public static class Counter implements Configurable
	{
		int m_start;

		public void init(Conf configuration)
		{
			// The long value is narrowed to int.
			m_start = (int)configuration.getLong("start");
		}
	}
}
