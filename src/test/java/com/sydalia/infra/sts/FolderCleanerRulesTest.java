package com.sydalia.infra.sts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.sts.core.collector.FolderCleaner;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cleaner of the failures folders deletes the oldest files once the kept files reach the size
 * limit, also when together they pass 2 GB.
 */
public class FolderCleanerRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void keptFilesPastTwoGigabytesStillTriggerTheSizeCleanup() throws Exception
	{
		// two 1.5 GB files, sparse so they take no disk space
		File older = m_folder.newFile("1797517539690_301");
		File newer = m_folder.newFile("1797517599690_301");
		for (File file : new File[] { older, newer })
			try (RandomAccessFile sparse = new RandomAccessFile(file, "rw"))
			{
				sparse.setLength(1536L * 1024 * 1024);
			}
		older.setLastModified(System.currentTimeMillis() - 120000);
		newer.setLastModified(System.currentTimeMillis() - 60000);

		new FolderCleaner(3600 * 1000, 1024L * 1024 * 1024, 100, m_folder.getRoot().getPath()).doClean(0);

		assertFalse(older.exists());
		assertTrue(newer.exists());
	}
}
