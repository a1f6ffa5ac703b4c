/*
 * Pins down behaviour of the product logging classes through three independent tests. The first
 * checks that product levels equal the core library's levels by value, without being the same
 * objects. The second drives a size-limited file handler past its limit and checks the names and
 * contents of the files it rotates out. The third starts threads inside chosen thread groups and
 * reads the log context each one sees.
 */
package com.sydalia.shared.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belderex.util.logging.LogRecord;
import com.belderex.util.logging.SimpleFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the product logger rests on: its levels against the core's, the file handler that keeps
 * one file name and moves full files aside, and the log context of thread groups.
 */
public class SharedLoggerRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void productLevelsCompareWithTheCoreLevels()
	{
		assertEquals(com.belderex.util.logging.Level.FINER.intValue(), Level.FINER.intValue());
		// assertEquals passes while assertNotSame below also passes, so equality must come from
		// value comparison between two distinct Level instances.
		assertEquals(com.belderex.util.logging.Level.SEVERE, Level.SEVERE);
		assertNotSame(com.belderex.util.logging.Level.SEVERE, Level.SEVERE);
		// Parsing the name gives back the standard numeric weight, 900 for WARNING.
		assertEquals(900, Level.parseString("WARNING").intValue());
		assertTrue(Level.ALL.intValue() < Level.FINEST.intValue() && Level.SEVERE.intValue() < Level.OFF.intValue());
	}

	@Test
	public void fileHandlerExtKeepsItsNameAndMovesFullFilesAside() throws Exception
	{
		File dir = m_folder.newFolder("logs");
		File file = new File(dir, "app.log");
		// The arguments are a 60-byte limit and 2 rotated files. Each formatted record below is
		// longer than 60 bytes, so every publish after the first moves the current file aside.
		FileHandlerExt handler = new FileHandlerExt(file.getPath(), 60, 2);
		handler.setFormatter(new SimpleFormatter());
		// Three records: record 1 ends in the first rotated file, record 2 in the second, and
		// record 3 stays in app.log.
		for (int i = 1; i <= 3; i++)
			handler.publish(new LogRecord(Level.INFO, "record number " + i + " padded to pass the limit"));

		// After the rotations the handler still reports the original path, because the live file
		// keeps its name.
		assertEquals(file.getPath(), handler.getFileName());
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(Arrays.toString(names), 3, names.length);
		// After sorting, app.log comes first because '.' sorts before '0'.
		assertEquals("app.log", names[0]);
		// A rotated name carries the index and then a stamp of a four-digit year and five
		// two-digit fields, all separated by hyphens.
		assertTrue(names[1], names[1].matches("app0-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
		assertTrue(names[2], names[2].matches("app1-.*\\.log"));
		assertTrue(read(new File(dir, names[1])).contains("record number 1 "));
		assertTrue(read(new File(dir, names[2])).contains("record number 2 "));
		// The live file must hold only the latest record. Finding record 2 in it would mean the
		// rotation copied the data instead of starting a new file.
		String current = read(file);
		assertTrue(current, current.contains("record number 3 ") && !current.contains("record number 2 "));
	}

	@Test
	public void threadsFindTheContextOfTheirNearestBoundGroup() throws Exception
	{
		// Only this group is bound to a context, made of a handler file name and four codes. The
		// nested group inherits it through the parent chain, and the unbound group has no bound
		// ancestor.
		ThreadGroup bound = new LogThreadGroupExtension("ctx.group.file", "IN", "FP", "inst1", "tech1");
		ThreadGroup nested = new ThreadGroup(bound, "nested");
		ThreadGroup unbound = new ThreadGroup("unbound");

		// The lookup happens on a thread created inside the group, because the context is found
		// from the running thread's group.
		LogContext inNested = contextIn(nested);
		assertEquals("ctx.group.file", inNested.getHandlerFileName());
		assertEquals("IN", inNested.getProductCode());
		assertEquals("FP", inNested.getInstallationCode());
		assertEquals("inst1", inNested.getInstanceName());
		assertEquals("tech1", inNested.getTechnologyCode());
		// A thread with no bound group up its chain sees the same context as the test thread.
		assertSame(LogContext.getLogContext(), contextIn(unbound));

		// Binding the nested group gives it its own context. The next two checks show the nested
		// threads now see the new binding while the parent group keeps its original one.
		LogContext rebound = LogContext.bindLogContext(nested, "ctx.nested.file");
		assertSame(rebound, contextIn(nested));
		assertEquals("ctx.group.file", contextIn(bound).getHandlerFileName());
	}

	/**
	 * Runs LogContext.getLogContext() on a new thread in the given group and returns what that
	 * thread saw. join() makes the read complete before the value is returned.
	 */
	private static LogContext contextIn(ThreadGroup group) throws InterruptedException
	{
		final AtomicReference<LogContext> found = new AtomicReference<LogContext>();
		Thread thread = new Thread(group, new Runnable()
		{
			public void run()
			{
				found.set(LogContext.getLogContext());
			}
		});
		thread.start();
		thread.join();
		return found.get();
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
