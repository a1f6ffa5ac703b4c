package com.sydalia.shared.util.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The programs read the output of the scripts and tools they run through Command.getAllResult.
 */
public class CommandTest
{
	@Test(timeout = 60000)
	public void aChildFillingItsStderrPipeBeforeItsStdoutEnds() throws Exception
	{
		Command command = new Command("head -c 200000 /dev/zero | tr '\\0' e >&2; echo done");
		command.run();
		assertEquals("done\n\n" + "e".repeat(200000), command.getAllResult());
	}
}
