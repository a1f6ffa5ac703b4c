/*
 * Tests the logging path of this package. A logger got by name writes through a FileHandler whose
 * INFO level filters the records, in the format of SimpleFormatter. Moving a StreamHandler to a
 * new stream closes the old one with the XML tail and opens the new one with the head.
 * XMLFormatter writes one record element with escaped message text.
 */
package com.belderex.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The logging job: a named logger from the LogManager writes through a FileHandler.
 */
public class LoggingJobTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void namedLoggerWritesFormattedRecordsAtOrAboveTheHandlerLevel() throws Exception
	{
		Logger logger = Logger.getLogger("test.job.writer");
		// The same name gives one shared instance, whether asked for through the manager or
		// through Logger.
		assertSame(logger, LogManager.getLogManager().getLogger("test.job.writer"));
		assertSame(logger, Logger.getLogger("test.job.writer"));
		logger.setLevel(Level.ALL);

		// The logs subfolder does not exist yet, so the handler must create it.
		File file = new File(m_folder.getRoot(), "logs/job.log");
		FileHandler handler = new FileHandler(file.getPath());
		handler.setFormatter(new SimpleFormatter());
		// The logger lets every level through. The handler's INFO level is what keeps the FINE
		// record out.
		handler.setLevel(Level.INFO);
		logger.addHandler(handler);
		try
		{
			logger.log(new LogRecord(Level.WARNING, "disk almost full"));
			logger.log(new LogRecord(Level.FINE, "detail that stays out"));
			LogRecord failed = new LogRecord(Level.INFO, "second line");
			failed.setThrown(new IllegalStateException("broken pipe"));
			logger.log(failed);
		}
		finally
		{
			logger.removeHandler(handler);
		}

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The expected first line is: a timestamp with milliseconds, the level, the logger name,
		// the calling class and method, then " : " and the message. \R accepts any line break, and
		// (?s) lets the remaining records follow.
		assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING test\\.job\\.writer "
			+ "com\\.belderex\\.util\\.logging\\.LoggingJobTest\\.namedLoggerWritesFormattedRecordsAtOrAboveTheHandlerLevel : disk almost full\\R.*"));
		assertTrue(text, text.contains("INFO test.job.writer"));
		// The exception attached to the record is written out with its class and message.
		assertTrue(text, text.contains("java.lang.IllegalStateException: broken pipe"));
		assertFalse(text, text.contains("detail that stays out"));
	}

	@Test
	public void aNewOutputStreamStartsWithTheHead()
	{
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(first, new XMLFormatter());
		handler.publish(new LogRecord(Level.SEVERE, "one"));
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		// Switching streams writes the tail to the first stream, then the second stream begins
		// with a fresh XML head.
		handler.setOutputStream(second);
		handler.publish(new LogRecord(Level.SEVERE, "two"));
		assertTrue(first.toString(), first.toString().endsWith("</log>\n"));
		assertTrue(second.toString(), second.toString().startsWith("<?xml version=\"1.0\""));
	}

	@Test
	public void xmlFormatterWritesOneEscapedRecordElement()
	{
		XMLFormatter formatter = new XMLFormatter();
		LogRecord record = new LogRecord(Level.SEVERE, "a < b & c");
		record.setLoggerName("x.y");
		// getTail is called with null and still returns the closing text.
		String xml = formatter.getHead(new StreamHandler()) + formatter.format(record) + formatter.getTail(null);
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<log>\n<record>\n"));
		assertTrue(xml, xml.contains("  <logger>x.y</logger>\n  <level>SEVERE</level>\n"));
		assertTrue(xml, xml.contains("  <message>a &lt; b &amp; c</message>\n"));
		assertTrue(xml, xml.endsWith("</record>\n</log>\n"));
		// Splitting on "<record>" gives one more piece than there are elements, so this asserts
		// exactly one record.
		assertEquals(1, xml.split("<record>").length - 1);
	}
}
