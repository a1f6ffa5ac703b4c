/*
 * Tests ComplexIPRepository, which resolves an address to country, region and city IDs. load()
 * writes a configuration naming a user XML file and a product CSV file, creates the repository
 * through InstanceFactory and calls load(). Lookups try the user ranges first, then the product
 * table, and otherwise return DATA_UNKNOWN IDs. The second test shows the user ranges still serve
 * when the CSV file does not exist.
 */
package com.sydalia.api.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydalia.api.dataloader.stepsimp.ipdb.ComplexIPRepository;
import com.sydalia.api.dataloader.stepsimp.ipdb.IPData;
import com.sydalia.api.dataloader.stepsimp.ipdb.IPRepository;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IP location lookup: the user ranges first, then the product table, else unknown.
 */
public class IPRepositoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File write(String name, String text) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Both paths are written into the configuration as given; neither file has to exist at this
	 * point.
	 */
	IPRepository load(File userData, File symData) throws Exception
	{
		File conf = write("repository.xml", "<locale-repository class='com.sydalia.api.dataloader.stepsimp.ipdb.ComplexIPRepository'>"
			+ "<user-data-path>" + userData + "</user-data-path><ipsym-data-path>" + symData + "</ipsym-data-path></locale-repository>");
		IPRepository created = (IPRepository) InstanceFactory.newInstance(ConfFactory.createXMLConf(conf.getPath()));
		// Uses the object that load() returns, not the one created.
		return created.load();
	}

	/**
	 * Compares all three IDs, in the order country, region, city.
	 */
	static void assertLocation(IPData data, int country, int region, int city)
	{
		assertEquals(country, data.getCountryID());
		assertEquals(region, data.getRegionID());
		assertEquals(city, data.getCityId());
	}

	@Test
	public void userRangesWinOverTheProductTableAndMissesAreUnknown() throws Exception
	{
		File user = write("ipdata.xml", "<ipdata>"
			+ "<ip-range-default><low-range>10.0.0.0</low-range><hi-range>10.0.0.255</hi-range>"
			+ "<country-id>5</country-id><region-id>6</region-id><city-id>7</city-id></ip-range-default>"
			+ "<ip-range-default><low-range>172.16.0.0</low-range><hi-range>172.16.0.255</hi-range>"
			+ "<country-id>8</country-id><region-id>8</region-id><city-id>8</city-id></ip-range-default>"
			// a numeric range starting at the same address replaces the dotted one
			+ "<ip-range-long><low-range>2886729728</low-range><hi-range>2886729983</hi-range>"
			+ "<country-id>31</country-id><region-id>32</region-id><city-id>33</city-id></ip-range-long></ipdata>");
		File sym = write("ipsym.csv", "# low,high,country,region,city\n"
			+ "10.0.0.0,10.255.255.255,9,10,11\n\n"
			+ "3232235520,3232301055,44,45,46\n");
		IPRepository repository = load(user, sym);

		assertLocation(repository.findIPRange("10.0.0.7"), 5, 6, 7);
		assertLocation(repository.findIPRange("10.0.1.0"), 9, 10, 11);
		// The upper bound of a range is inclusive.
		assertLocation(repository.findIPRange("10.255.255.255"), 9, 10, 11);
		assertLocation(repository.findIPRange("192.168.3.4"), 44, 45, 46);
		// Gets 31, 32, 33 rather than 8, 8, 8, because the numeric range replaced the dotted one
		// with the same start.
		assertLocation(repository.findIPRange("172.16.0.9"), 31, 32, 33);
		IPData unknown = repository.findIPRange("8.8.8.8");
		assertLocation(unknown, IPData.DATA_UNKNOWN, IPData.DATA_UNKNOWN, IPData.DATA_UNKNOWN);
		assertEquals("8.8.8.8", unknown.getStringIP());
	}

	@Test
	public void withoutTheProductTableTheUserRangesStillServe() throws Exception
	{
		File user = write("ipdata.xml", "<ipdata><ip-range-default><low-range>10.0.0.0</low-range><hi-range>10.0.0.255</hi-range>"
			+ "<country-id>5</country-id><region-id>6</region-id><city-id>7</city-id></ip-range-default></ipdata>");
		// missing.csv is never written, yet load still returns a working repository.
		IPRepository repository = load(user, new File(tmp.getRoot(), "missing.csv"));

		assertLocation(repository.findIPRange("10.0.0.1"), 5, 6, 7);
		// Each ID of a miss is checked against the literal 1 here.
		assertLocation(repository.findIPRange("11.0.0.1"), 1, 1, 1);
	}
}
