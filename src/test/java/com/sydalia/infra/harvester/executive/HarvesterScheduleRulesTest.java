package com.sydalia.infra.harvester.executive;

import static org.junit.Assert.assertEquals;

import com.sydalia.shared.util.harvester.HarvestProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Rules the harvester schedule rests on: the servers list manager tells unchanged, changed and
 * new or gone servers apart by comparing them, and each task harvests the oldest files first.
 */
public class HarvesterScheduleRulesTest
{
	private static ServerPropertiesHierarchic server(String name, int retries, String source)
	{
		ServerPropertiesHierarchic server = new ServerPropertiesHierarchic(name, retries);
		server.addProperty(new HarvestProperties(source, "/dest", "dat", "stp", 100, false));
		return server;
	}

	@Test
	public void serversCompareByNameThenByTheirSettings()
	{
		ServerPropertiesHierarchic comparator = new ServerPropertiesHierarchic();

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

		Collections.sort(files, new HarvesterFileInfo());

		assertEquals("b.dat", files.get(0).getFileName());
		assertEquals("a.dat", files.get(1).getFileName());
		assertEquals("c.dat", files.get(2).getFileName());
	}
}
