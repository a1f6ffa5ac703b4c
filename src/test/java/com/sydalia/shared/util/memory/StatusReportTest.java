package com.sydalia.shared.util.memory;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StatusReportTest
{
	@Test
	public void mainPrintsTheMemoryInKilobytes()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			StatusReport.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String line = buffer.toString().trim();
		assertTrue(line, line.matches("Memory Status: time\\(\\d+, .+\\) total\\(\\d+K\\) free\\(\\d+K\\)"));
	}
}
