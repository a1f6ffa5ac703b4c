package com.sydalia.infra.setup.core.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * How an update class reads a script that it runs through the setup API (UpdateClassUtilities
 * allows only failures of the old API there): the restart script of a restart update answers in
 * the setup-script protocol.
 */
public class ScriptOldOutputConvertorTest
{
	@Test
	public void aSetupApiScriptIsReadAsItIsAndOnlyAnOldFailIsConverted() throws Exception
	{
		ScriptOldOutputConvertor stdout = new ScriptOldOutputConvertor(new ByteArrayInputStream(
				"not a result\n+PROGRESS\n+100 100\n+FAIL\n+17613:cannot unzip\n+PARAM file=a.zip\n".getBytes(StandardCharsets.UTF_8)));
		stdout.setAllowActionItems(false, true);
		for (String line : new String[] {"PROGRESS", "100 100", "FAIL-RESOURCE", "17613:cannot unzip", "PARAM file=a.zip"})
			assertEquals(line, stdout.readLine());
		assertNull(stdout.readLine());
	}
}
