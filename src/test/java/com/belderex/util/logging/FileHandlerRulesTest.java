/*
 * Tests the FileHandler of this logging package. It checks that %h and %t expand in the pattern,
 * and that a size limit with a count gives file names with an index and a time stamp. It also
 * checks that a file pushed past the limit sends writing to the next index, and that reopening the
 * file for each record appends without printing errors. Last, it checks that records published at
 * once by several threads are all written.
 */
package com.belderex.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileHandler's pattern expansion, rotation by size and reopening of the file per record.
 */
public class FileHandlerRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void patternExpandsHomeOrTempAndRotationInsertsIndexAndTime() throws Exception
	{
		FileHandler home = new FileHandler("%h/logs/a.log");
		// %h expands to the user.home system property.
		assertEquals(System.getProperty("user.home") + "/logs/a.log", home.allocateFileName());

		FileHandler temp = new FileHandler("%t/b.log");
		// %t expands to a fixed directory chosen by the path separator, not to the java.io.tmpdir
		// property.
		assertEquals((File.separatorChar == '/' ? "/var/tmp" : "C:/temp") + "/b.log", temp.allocateFileName());

		// The limit is 100 bytes and the count is 2. Each allocation takes the next index modulo 2
		// and adds a date and time stamp, so the three calls give indexes 0, 1, then 0 again.
		FileHandler rotating = new FileHandler("/x/app.log", 100, 2);
		assertTrue(rotating.allocateFileName().matches("/x/app0-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
		assertTrue(rotating.allocateFileName().matches("/x/app1-.*\\.log"));
		assertTrue(rotating.allocateFileName().matches("/x/app0-.*\\.log"));
	}

	@Test
	public void fileOverTheLimitMovesToTheNextIndex() throws Exception
	{
		File dir = m_folder.newFolder("rot");
		// The limit is 60 bytes across two files. The test expects exactly app0 and app1, with
		// app0 over 60 bytes, so the size is checked only after a record has been written.
		FileHandler handler = new FileHandler(new File(dir, "app.log").getPath(), 60, 2);
		handler.setFormatter(new SimpleFormatter());
		for (int i = 0; i < 3; i++)
			handler.publish(new LogRecord(Level.INFO, "record number " + i + " with some text"));

		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(Arrays.toString(names), 2, names.length);
		assertTrue(names[0], names[0].startsWith("app0-") && names[0].endsWith(".log"));
		assertTrue(names[1], names[1].startsWith("app1-") && names[1].endsWith(".log"));
		assertTrue(new File(dir, names[0]).length() > 60);
	}

	@Test
	public void reopeningPerRecordAppendsWithoutErrors() throws Exception
	{
		File file = new File(m_folder.getRoot(), "plain.log");
		FileHandler handler = new FileHandler(file.getPath());
		handler.setFormatter(new SimpleFormatter());
		// System.err is swapped for a buffer, so any error the reopening prints can be asserted
		// absent. The finally block restores it even if a publish throws.
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try
		{
			handler.publish(new LogRecord(Level.INFO, "one"));
			handler.publish(new LogRecord(Level.INFO, "two"));
			// FINEST is still written, so this handler's level lets it through.
			handler.publish(new LogRecord(Level.FINEST, "three"));
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains(": one") && text.indexOf(": two") > text.indexOf(": one"));
		assertTrue(text, text.contains(": three"));
	}
	@Test
	public void recordsOfThreadsLoggingAtOnceAreAllWritten() throws Exception
	{
		// a server's threads share one handler per log file
		File file = new File(m_folder.getRoot(), "shared.log");
		FileHandler handler = new FileHandler(file.getPath());
		handler.setFormatter(new SimpleFormatter());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 200; i++)
					handler.publish(new LogRecord(Level.INFO, "record"));
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// A split limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of ": record" hits. Four threads each write 200 records, giving 800.
		assertEquals(800, text.split(": record", -1).length - 1);
	}
}
