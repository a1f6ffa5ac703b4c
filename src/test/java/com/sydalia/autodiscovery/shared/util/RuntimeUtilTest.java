/*
 * Runs cat with about 200 KB of input and expects the same text back. The timeout turns a hang,
 * such as both pipes filling while input is still being written, into a failure.
 */
package com.sydalia.autodiscovery.shared.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class RuntimeUtilTest
{
	@Test(timeout = 60000)
	public void largeInputIsEchoedBackWhileItIsStillBeingWritten() throws Exception
	{
		StringBuilder input = new StringBuilder();
		for (int i = 0; i < 20000; i++)
		{
			input.append("line ").append(i).append('\n');
		}
		String output = RuntimeUtil.runCommand("cat", new ByteArrayInputStream(input.toString().getBytes("US-ASCII")), true);
		assertEquals(input.toString(), output);
	}
}
