/*
 * Checks how Arguments parses a command line and applies its rules before a driver sees it. Names
 * are lower-cased while values are kept, a unique prefix of a registered name is expanded by
 * fixArgumentsByValidArguments, repeated names gather their values, passwords are masked in
 * toString, and malformed lines fail in the constructor. validate is where an unknown or ambiguous
 * name is refused, and ScriptDriver.getSetupParameters lays -parameter values over a parameters
 * file. Each test builds its own Arguments, and only the last test uses the temporary folder.
 */
package com.sydalia.infra.cli.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the command line's arguments follow before any driver runs.
 */
public class ArgumentsRulesTest
{
	/**
	 * A fresh temporary folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private static Arguments arguments(String... values) throws PssInternalException
	{
		return new Arguments(values);
	}

	@Test
	public void uniquePrefixExpandsExactNameWinsAmbiguousPrefixIsRefused() throws Exception
	{
		// -po is the only prefix of port here, while -serv starts both server and servers.
		Arguments arguments = arguments("-SERVER", "Host1", "-serv", "b,c", "-po", "7");
		arguments.addValidArgument("server");
		arguments.addValidArgument("servers");
		arguments.addValidArgument("port");
		// Expansion runs only after the valid names are registered.
		arguments.fixArgumentsByValidArguments();

		// names are lower-cased, values kept; "server" is exact although "servers" starts with it
		assertEquals("Host1", arguments.getArgument("server", true));
		assertEquals("7", arguments.getArgument("port", true));
		// "serv" is a prefix of both server and servers, so it stays as given and is refused
		assertEquals("b,c", arguments.getArgument("serv", true));
		assertFails(arguments, "argument (serv) is not valid argument");

		// the action is found by a unique prefix before any argument is registered
		assertEquals("act", arguments("-act", "encrypt", "-a2", "x").getMatchArg("action"));
		assertEquals("action", arguments("-a", "encrypt", "-ac", "x").getMatchArg("action"));
	}

	@Test
	public void prefixWithoutNameEqualsValueIsTheParametersFile() throws Exception
	{
		Arguments arguments = arguments("-para", "settings.xml", "-i3-password", "secret");
		// validate performs both mappings, so the lookups come after it.
		arguments.validate();

		// without "=" the prefix cannot be -parameter, so it is -parametersfile
		assertEquals("settings.xml", arguments.getArgument("parametersfile", true));
		// the old name is kept under its new one
		assertEquals("secret", arguments.getArgument("i3-encrypted-password", true));
	}

	@Test
	public void repeatedNamesGatherTheirValues() throws Exception
	{
		Arguments arguments = arguments("-parameter", "a=1", "-parameter", "b=2");
		arguments.validate();
		// Both values of -parameter are kept, as a set.
		assertEquals(new HashSet<Object>(Arrays.asList("a=1", "b=2")), arguments.getMultipleArgument("parameter"));

		// two prefixes of the same name are merged under it
		Arguments prefixes = arguments("-po", "1", "-por", "2");
		prefixes.addValidArgument("port");
		prefixes.fixArgumentsByValidArguments();
		// The exact name and its prefix forms are all gathered under port.
		assertEquals(new HashSet<Object>(Arrays.asList("1", "2")), prefixes.getMultipleArgument("port"));

		// A name given once still reads as a one-value set, and an absent name reads as an empty
		// set.
		assertEquals(new HashSet<Object>(Arrays.asList("x")), arguments("-n", "x").getMultipleArgument("n"));
		assertTrue(arguments.getMultipleArgument("absent").isEmpty());
	}

	@Test
	public void aRepeatedUpperCaseNameKeepsEveryValue() throws Exception
	{
		// Upper-case repeats are lower-cased first and still gather into one set.
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), arguments("-Server", "a", "-Server", "b").getMultipleArgument("server"));
	}

	@Test
	public void repeatedPrefixesOfOneNameMergeTheirValues() throws Exception
	{
		Arguments arguments = arguments("-port", "1", "-port", "2", "-po", "3", "-po", "4");
		arguments.addValidArgument("port");
		arguments.fixArgumentsByValidArguments();
		// Exact and prefix forms, each repeated, end up as one set of four values; toString shows
		// each value in the form value(4).
		assertEquals(new HashSet<Object>(Arrays.asList("1", "2", "3", "4")), arguments.getMultipleArgument("port"));
		assertTrue(arguments.toString().contains("value(4)"));
	}

	@Test
	public void aRepeatedPasswordIsMaskedInTheText() throws Exception
	{
		// Neither of two clear passwords given for the same name may appear in toString.
		String text = arguments("-i3-clear-password", "first", "-i3-clear-password", "second").toString();
		assertFalse(text, text.contains("first") || text.contains("second"));
	}

	@Test
	public void malformedCommandLinesAreErrors() throws Exception
	{
		// Each line fails during parsing: a name with no value after it, a value with no dash
		// before its name, and a bare dash.
		assertConstructionFails(new String[] { "-action", "encrypt", "-password" }, "value must be provided for (-password) argument");
		assertConstructionFails(new String[] { "action", "encrypt" }, "unknown argument (action)");
		assertConstructionFails(new String[] { "-", "x" }, "unknown argument (-)");
	}

	@Test
	public void parameterOverridesTheParametersFile() throws Exception
	{
		// The file sets setup-mode and gui-port; on the command line only gui-port is overridden.
		File file = m_folder.newFile("parameters.xml");
		SetupParameters inFile = new SetupParameters();
		inFile.setParameter("setup-mode", "install");
		inFile.setParameter("gui-port", "20702");
		inFile.saveToFile(file.getPath());

		// The override for gui-port must win over the file's 20702, and setup-mode must come
		// through from the file unchanged.
		Arguments arguments = arguments("-parametersfile", file.getPath(), "-parameter", "GUI-Port=30702", "-parameter", "url=http://h:1/a=b");
		arguments.validate();
		SetupParameters parameters = ScriptDriver.getSetupParameters(arguments);

		assertEquals("install", parameters.getParameterValue("setup-mode", true));
		// names are lower-cased and split at the first "="
		assertEquals("30702", parameters.getParameterValue("gui-port", true));
		assertEquals("http://h:1/a=b", parameters.getParameterValue("url", true));

		// A -parameter with no = passes validate but fails in getSetupParameters.
		Arguments noValue = arguments("-parameter", "gui-port");
		noValue.validate();
		try
		{
			ScriptDriver.getSetupParameters(noValue);
			fail("a -parameter without = is accepted");
		}
		catch (PssInternalException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("should be in the form of XXX=YYY"));
		}
	}

	/**
	 * Expects validate to throw a PssInternalException whose message contains the text; if it
	 * passes, the test fails and prints the arguments.
	 */
	private static void assertFails(Arguments arguments, String expected)
	{
		try
		{
			arguments.validate();
			fail("validated: " + arguments);
		}
		catch (PssInternalException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	/**
	 * The same check for the constructor, which is where malformed lines fail.
	 */
	private static void assertConstructionFails(String[] values, String expected)
	{
		try
		{
			new Arguments(values);
			fail("parsed: " + String.join(" ", values));
		}
		catch (PssInternalException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}
}
