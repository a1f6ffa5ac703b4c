/*
 * Checks the permission cache: saveResult writes one file per check into
 * PERMISSIONS_CACHE_DIRECTORY, and getResult, given the failed server call, answers from that
 * file. Class setup points the communication root at a temporary folder, writes a password
 * settings file there and empties the cache directory. The test then copies one user's file over
 * another's and expects getResult to refuse it with PssInternalException, so a cached result
 * answers only the check it was saved for.
 */
package com.sydalia.shared.util.roles.core.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The permission results kept for checks made while the main server cannot be reached.
 */
public class PermissionsCacheManagerTest
{
	/**
	 * A class rule keeps one temporary root for the whole class, since setUp runs once.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The communication root becomes the temporary folder, under which settings.xml is written
		// next.
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		File settings = new File(s_root.getRoot(), "infra/passwords/settings.xml");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), "<settings><_EncryptI3_X_/></settings>".getBytes(StandardCharsets.UTF_8));
		// the cache lies in the working folder, which an earlier run may have left files in
		File cache = new File(PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY);
		if (cache.exists())
			for (File file : cache.listFiles())
				file.delete();
	}

	@Test
	public void cachedResultAnswersOnlyTheCheckItWasSavedFor() throws Exception
	{
		// User 7 is cached as granted and user 8 as refused for the same check.
		File granted = save("7", true);
		File refused = save("8", false);
		assertTrue(get("7"));
		assertFalse(get("8"));

		// After the copy, user 8's file holds what was saved for user 7, and getResult must reject
		// it rather than answer true.
		Files.copy(granted.toPath(), refused.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try
		{
			get("8");
			fail();
		}
		catch (PssInternalException expected)
		{
		}
	}

	/**
	 * Finds the file saveResult created by comparing the directory listing before and after; if no
	 * new name appears, as when that file already existed, it fails.
	 */
	private static File save(String userId, boolean result) throws Exception
	{
		File directory = new File(PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY);
		// A missing directory counts as empty.
		List<String> before = directory.exists() ? Arrays.asList(directory.list()) : Arrays.<String>asList();
		PermissionsCacheManager.saveResult(userId, "TECHNOLOGY", "OR", "ADMINISTRATE", "EXECUTE", false, false, result, null);
		for (String name : directory.list())
			if (!before.contains(name))
				return new File(directory, name);
		throw new AssertionError("no cache file saved for user " + userId);
	}

	/**
	 * Asks about the same check as save, passing an exception for the failed call to the main
	 * server.
	 */
	private static boolean get(String userId) throws Exception
	{
		return PermissionsCacheManager.getResult(userId, "TECHNOLOGY", "OR", "ADMINISTRATE", "EXECUTE", false, false,
				new PssInternalException(17859, "main server unreachable"), null);
	}
}
