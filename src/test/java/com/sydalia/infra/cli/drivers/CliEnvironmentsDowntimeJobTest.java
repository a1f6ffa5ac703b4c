package com.sydalia.infra.cli.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The environments, downtime and action item actions of the command line, run through CliScript
 * against the main server started in this JVM from the shipped root.
 */
public class CliEnvironmentsDowntimeJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void environmentsListWritesTheSiteMapOfAFreshInstallation() throws Exception
	{
		cli("-action", "environments-list", "-output-file", "environments.xml");
		Element environments = new SAXBuilder().build(new File("environments.xml")).getRootElement();
		assertEquals("environments", environments.getName());
		assertEquals("0", environments.getChild("rowset-info").getChildText("total-rows"));
	}

	@Test
	public void downtimeUpdateShiftsTheRulesByWholeHoursOnly() throws Exception
	{
		cli("-action", "downtime-update", "-offset", "2");
		assertFails("two", "-action", "downtime-update", "-offset", "two");
	}

	@Test
	public void actionItemsAreListedAndHandlingNeedsAType() throws Exception
	{
		cli("-action", "action-item-list");
		assertFails("argument (-type) must be provided", "-action", "action-item-handle");
	}

	private static void cli(String... arguments) throws Exception
	{
		CliScript.runCli(CliJobSupport.withAdmin(arguments), false);
	}

	private static void assertFails(String expected, String... arguments) throws Exception
	{
		try
		{
			cli(arguments);
			fail("no error for " + String.join(" ", arguments));
		}
		catch (PssInternalException | NumberFormatException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}
}
