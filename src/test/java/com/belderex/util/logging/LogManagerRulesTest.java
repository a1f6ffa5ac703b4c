/*
 * Tests the level rules of this logging package. Level.parseString reads names and numbers. The
 * LogManager looks up a level through the dotted parents of a name. A level set on a manager name
 * reaches existing and later loggers beneath it. Global handlers apply their levels together with
 * a logger filter. readConfiguration sets the default and named levels. Loggers are shared by name
 * across tests, so each test uses its own prefix: rules, set, filtered and conf.
 */
package com.belderex.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The rules the logging job rests on: level names, the dotted-parent level lookup of the
 * LogManager, and a manager level reaching the loggers under a name.
 */
public class LogManagerRulesTest
{
	@Test
	public void parseStringKnowsNamesNumbersAndNothingElse()
	{
		assertSame(Level.FINER, Level.parseString("FINER"));
		// Spaces around a name are trimmed. A number maps to the level with that int value, so
		// 1000 gives SEVERE. Names are case sensitive, and unknown text or null give null rather
		// than an exception.
		assertSame(Level.WARNING, Level.parseString(" WARNING "));
		assertSame(Level.SEVERE, Level.parseString("1000"));
		assertNull(Level.parseString("finer"));
		assertNull(Level.parseString("LOUD"));
		assertNull(Level.parseString(null));
		assertTrue(Level.ALL.intValue() < Level.FINEST.intValue() && Level.SEVERE.intValue() < Level.OFF.intValue());
	}

	@Test
	public void newLoggerTakesTheLevelOfItsNearestRegisteredParent()
	{
		LogManager manager = LogManager.getLogManager();
		Logger parent = Logger.getLogger("rules.parent");
		parent.setLevel(Level.FINE);

		// Neither the leaf nor the child is registered, so the lookup climbs to rules.parent and
		// takes FINE.
		assertSame(Level.FINE, manager.getLevel("rules.parent.child.leaf"));
		assertSame(Level.FINE, Logger.getLogger("rules.parent.child.leaf").getLevel());
		// "rules.parentx" is no child of "rules.parent"; neither it nor "rules" is registered.
		assertEquals(manager.getLevel(null), manager.getLevel("rules.parentx"));
		// A null name gives the default level, which is INFO under the standard configuration.
		assertEquals(Level.INFO, manager.getLevel(null));
	}

	@Test
	public void managerLevelReachesChildrenOnlyAndLaterLoggers()
	{
		LogManager manager = LogManager.getLogManager();
		Logger child = Logger.getLogger("set.node.child");
		Logger sibling = Logger.getLogger("set.nodeling");
		sibling.setLevel(Level.WARNING);

		// set.node.child lies under set.node by dotted name, so it takes FINEST. set.nodeling only
		// shares the text prefix, so it keeps WARNING. set.node.later is created afterwards and
		// takes FINEST too.
		manager.setLevel("set.node", Level.FINEST);

		assertSame(Level.FINEST, child.getLevel());
		assertSame(Level.WARNING, sibling.getLevel());
		assertSame(Level.FINEST, Logger.getLogger("set.node.later").getLevel());
	}

	@Test
	public void loggerAndGlobalHandlersFollowTheirLevelsAndFilter() throws Exception
	{
		LogManager manager = LogManager.getLogManager();
		final StringBuilder seen = new StringBuilder();
		Handler recorder = new Handler()
		{
			public void publish(LogRecord record)
			{
				seen.append(record.getMessage()).append(';');
			}

			public void close()
			{
			}

			public void flush()
			{
			}
		};
		// The recorder passes CONFIG and above, the logger passes FINE and above, and the filter
		// drops any message starting with "drop".
		recorder.setLevel(Level.CONFIG);
		Logger logger = Logger.getLogger("filtered.logger");
		logger.setLevel(Level.FINE);
		logger.setFilter(new Filter()
		{
			public boolean isLoggable(LogRecord record)
			{
				return !record.getMessage().startsWith("drop");
			}
		});
		manager.addGlobalHandler(recorder);
		try
		{
			// FINER fails the logger level, FINE fails the handler level and CONFIG fails the
			// filter, so only the INFO record reaches the recorder.
			logger.log(new LogRecord(Level.FINER, "below logger"));
			logger.log(new LogRecord(Level.FINE, "below handler"));
			logger.log(new LogRecord(Level.CONFIG, "drop me"));
			logger.log(new LogRecord(Level.INFO, "kept"));
		}
		finally
		{
			// The handler is removed in finally so that it does not stay on the shared manager for
			// later tests.
			manager.removeGlobalHandler(recorder);
		}
		assertEquals("kept;", seen.toString());
		assertFalse(logger.isLoggable(Level.FINER));
		logger.setLevel(Level.OFF);
		// Even at level OFF, the OFF level is not loggable.
		assertFalse(logger.isLoggable(Level.OFF));
	}

	@Test
	public void readConfigurationSetsDefaultAndNamedLevels() throws Exception
	{
		LogManager manager = LogManager.getLogManager();
		String config = ".handlers=com.belderex.util.logging.ConsoleHandler\n.level=WARNING\nconf.named.level=FINEST\n"
			+ "com.belderex.util.logging.ConsoleHandler.level=SEVERE\n";
		try
		{
			// The configuration sets the default .level to WARNING, conf.named to FINEST, and one
			// global console handler at SEVERE. conf has no level of its own, so it gets the
			// default WARNING.
			manager.readConfiguration(new ByteArrayInputStream(config.getBytes("ISO-8859-1")));
			assertSame(Level.FINEST, Logger.getLogger("conf.named").getLevel());
			assertSame(Level.WARNING, manager.getLevel("conf"));
			assertEquals(1, manager.getGlobalHandlers().length);
			assertSame(Level.SEVERE, manager.getGlobalHandlers()[0].getLevel());
		}
		finally
		{
			// Rereading the standard configuration in finally restores the default. The last
			// assertion checks that conf is back at INFO.
			manager.readConfiguration();
		}
		assertSame(Level.INFO, manager.getLevel("conf"));
	}
}
