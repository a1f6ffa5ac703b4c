/*
 * Tests the shared utilities: IP address conversion in both directions, isA matching through cause
 * chains, and the directory-capacity and leftover-file cleanup in FileUtil and FileCleanupUtil.
 * write() creates files with a set size and modification time, so that age-based choices are
 * fixed.
 */
package com.sydalia.api.sharedutil.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileCleanupUtil;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void ipAddressesConvertBothWaysAndRejectBadText()
	{
		long value = IPUtil.getIpInLong("166.98.16.11");
		// 166, 98, 16 and 11 are A6, 62, 10 and 0B in hex, giving 0xA662100B.
		assertEquals(0xA662100BL, value);
		assertEquals("166.98.16.11", IPUtil.getIpInString(value));
		// The top address, 4294967295, fits in the long and converts back unchanged.
		assertEquals("255.255.255.255", IPUtil.getIpInString(IPUtil.getIpInLong("255.255.255.255")));
		// Too few parts, an octet over 255, and text that is not a number; each throws
		// NumberFormatException.
		for (String bad : new String[] { "1.2.3", "1.2.3.256", "a.b.c.d" })
		{
			try
			{
				IPUtil.getIpInLong(bad);
				fail(bad);
			}
			catch (NumberFormatException expected)
			{
			}
		}
	}

	@Test
	public void isAFollowsTheCauseChain()
	{
		Collection<Class<?>> io = Collections.<Class<?>>singletonList(IOException.class);
		ApiRTException wrapped = new ConfigurationException(new IOException("disk"));
		// The IOException is found as the cause, so the wrapper matches.
		assertTrue(wrapped.isA(io));
		assertFalse(new ApiRTException("plain").isA(io));
		// The match goes through two levels of wrapping, and FileNotFoundException counts as an
		// IOException.
		assertTrue(new ApiException(new ApiRTException(new java.io.FileNotFoundException())).isA(io));
		// Takes a class instead of an instance; it matches because the list holds
		// RuntimeException.
		assertTrue(ExceptionUtils.isOneOfAny(Arrays.<Class<?>>asList(RuntimeException.class), ConfigurationException.class));
	}

	@Test
	public void outOfCapacityDeletesOldestMatchingFilesOnly() throws Exception
	{
		File dir = m_folder.newFolder("errors");
		// Each file is 10 bytes; the modification times are 1000, 2000 and 500 ms.
		File oldest = write(dir, "a.dat.err", 10, 1000);
		File newer = write(dir, "b.dat.err", 10, 2000);
		File other = write(dir, "c.keep", 10, 500);
		assertEquals(30, FileUtil.getDirectoryTotalSizeInBytes(dir.getPath()));
		// Limits 3 and 0 count as reached for this 30-byte, three-file directory, while limits 0
		// and 31 do not.
		assertTrue(FileUtil.isDirectoryReachMaxCapacity(dir.getPath(), 3, 0));
		assertFalse(FileUtil.isDirectoryReachMaxCapacity(dir.getPath(), 0, 31));

		// Only .err files are candidates: c.keep, though it is the oldest, stays, and of the two
		// .err files only a, the older, is removed.
		FileUtil.handleDirectoryOutOfCapacity(dir.getPath(), ".err", 3, 0);
		assertFalse(oldest.exists());
		assertTrue(newer.exists());
		assertTrue(other.exists());
	}

	@Test
	public void leftStateFilesGoOnlyWhenTheirSignatureIsGoneAndTheyAreOld() throws Exception
	{
		File dir = m_folder.newFolder("input");
		// 10 seconds old, past the 5000 ms limit used below.
		long old = System.currentTimeMillis() - 10000;
		File orphan = write(dir, "a.state", 1, old);
		File kept = write(dir, "b.state", 1, old);
		write(dir, "b.sig", 1, old);
		File young = write(dir, "c.state", 1, System.currentTimeMillis());
		// a.state has no a.sig and is old, so it goes; b.state keeps its b.sig; c.state is too
		// young.
		FileCleanupUtil.deleteLeftedFiles(dir.getPath(), ".state", ".sig", 5000);
		assertFalse(orphan.exists());
		assertTrue(kept.exists());
		assertTrue(young.exists());
	}

	private File write(File dir, String name, int size, long modified) throws IOException
	{
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		// Set after closing the stream, so the write cannot move the time again.
		file.setLastModified(modified);
		return file;
	}
}
