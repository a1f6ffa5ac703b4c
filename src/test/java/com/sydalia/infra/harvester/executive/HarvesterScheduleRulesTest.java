/*
 * Tests the harvester schedule rules without a running harvester. ServerPropertiesHierarchic is
 * used both as a comparator of server settings and as a value. HarvesterFileInfo acts as its own
 * comparator for the harvest order. FolderCheckTask is driven by an anonymous producer whose stop
 * flag the test flips between two runs.
 */
package com.sydalia.infra.harvester.executive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.util.harvester.HarvestProperties;
import com.sydalia.shared.util.harvester.ServerProperties;
import com.sydalia.shared.util.harvester.ServersProducerInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the harvester schedule rests on: the servers list manager tells unchanged, changed and
 * new or gone servers apart by comparing them, each task harvests the oldest files first, and the
 * folder check lets harvesting go on once the producer no longer asks for a stop.
 */
public class HarvesterScheduleRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Builds a server with one harvest property. Only the name, the retries and the source folder
	 * vary between the servers compared.
	 */
	private static ServerPropertiesHierarchic server(String name, int retries, String source)
	{
		ServerPropertiesHierarchic server = new ServerPropertiesHierarchic(name, retries);
		server.addProperty(new HarvestProperties(source, "/dest", "dat", "stp", 100, false));
		return server;
	}

	@Test
	public void serversCompareByNameThenByTheirSettings()
	{
		// The no-argument instance is used only as a comparator.
		ServerPropertiesHierarchic comparator = new ServerPropertiesHierarchic();

		// Equal names and settings give 0. The same name with another source or retry count gives
		// CHANGED. Different names give -1 or 1 by name, whatever the settings.
		assertEquals(0, comparator.compare(server("b", 2, "/src"), server("b", 2, "/src")));
		assertEquals(ServerPropertiesHierarchic.CHANGED, comparator.compare(server("b", 2, "/src"), server("b", 2, "/other")));
		assertEquals(ServerPropertiesHierarchic.CHANGED, comparator.compare(server("b", 2, "/src"), server("b", 5, "/src")));
		assertEquals(-1, comparator.compare(server("a", 2, "/src"), server("b", 2, "/src")));
		assertEquals(1, comparator.compare(server("zz", 2, "/src"), server("b", 2, "/src")));
	}

	private static HarvesterFileInfo file(String name, long created)
	{
		HarvesterFileInfo file = new HarvesterFileInfo();
		file.setFileFolder("/src");
		file.setFileName(name);
		file.setFileCreated(created);
		return file;
	}

	@Test
	public void filesAreHarvestedOldestFirst()
	{
		List<HarvesterFileInfo> files = new ArrayList<HarvesterFileInfo>();
		files.add(file("c.dat", 300));
		files.add(file("b.dat", 100));
		files.add(file("a.dat", 300));

		// Trace: b.dat, created at 100, comes first. a.dat and c.dat tie at 300 and come out as a
		// then c, although a was added last, so ties are broken by name.
		Collections.sort(files, new HarvesterFileInfo());

		assertEquals("b.dat", files.get(0).getFileName());
		assertEquals("a.dat", files.get(1).getFileName());
		assertEquals("c.dat", files.get(2).getFileName());
	}

	@Test
	public void harvestingStoppedByTheProducerResumesWhenTheDiskCheckIsOff() throws Exception
	{
		// no registry answers here, so the settings come from the cache: no free space check (-1)
		Files.write(new File(m_folder.getRoot(), "h1.xml").toPath(),
				"<harvester><min-disk-space-for-work>-1</min-disk-space-for-work></harvester>".getBytes(StandardCharsets.UTF_8));
		HarvesterConfig config = new HarvesterConfig("/registry/products/none/harvester", m_folder.getRoot().getPath(), "h1");
		// The settings must be loaded before the task reads them.
		config.loadRegistryParams();
		// An array, so the anonymous producer can read a flag the test changes later.
		final boolean[] stop = {true};
		FolderCheckTask task = new FolderCheckTask(config, new ServersProducerInterface()
		{
			public String getHarvesterI3RegistryPath() { return null; }
			public String getCommMsg() { return null; }
			public String getCashingPath() { return null; }
			public List<ServerProperties> getServersProperties() { return null; }
			public boolean stopHarvestingFromServers() { return stop[0]; }
		});

		// While the producer asks for a stop, the task sets the config's stop flag. Once it no
		// longer asks and no disk check applies, the next run clears the flag.
		task.execute();
		assertTrue(config.getStopHarvesting());
		stop[0] = false;
		task.execute();
		assertFalse(config.getStopHarvesting());
	}
}
