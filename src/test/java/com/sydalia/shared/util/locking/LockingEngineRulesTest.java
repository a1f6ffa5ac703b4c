/*
 * Checks that LockingEngine.get resolves two spellings of a path to the same SafeFile, so a lock
 * taken through one blocks a timed lock through the other until it is released.
 */
package com.sydalia.shared.util.locking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One lock object per registry file, whatever the spelling of its path.
 */
public class LockingEngineRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void oneFileSpelledTwoWaysSharesOneLock() throws Exception
	{
		File root = m_folder.getRoot();
		String plain = new File(root, "registry/a.xml").getPath();
		// The other/.. detour names the same file as plain, and neither folder is created.
		String roundabout = root.getPath() + "/registry/other/../a.xml";
		SafeFile first = LockingEngine.get(plain);
		assertSame(first, LockingEngine.get(roundabout));

		first.lock();
		try
		{
			// The timed lock gives up and returns false while first holds the lock.
			assertFalse(LockingEngine.get(roundabout).lock(50));
		}
		finally
		{
			first.unLock();
		}
		// After unLock the file can be locked again; the final unLock releases it before the
		// folder is removed.
		assertTrue(LockingEngine.get(roundabout).lock(50));
		first.unLock();
	}
}
