/*
 * Tests Parameters in two ways. A value set written with toStringWithSeparator and parsed by
 * fromStringWithSeparator must return each value unchanged, and password values are masked unless
 * the debug flag is true. The validate methods must accept the ends of their ranges and refuse
 * values just outside them. The helpers with and assertRefused build a set holding only "p" and
 * demand a PssInternalException. ComplexParameter matching of chosen entries against found ones is
 * checked last.
 */
package com.sydalia.infra.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Arrays;

import org.junit.Test;

/**
 * The separator form the thin-client messages travel in, and the validations the setup entries
 * run on their parameters.
 */
public class ParametersRulesTest
{
	@Test
	public void theSeparatorFormReadsBackEveryValueAndMasksPasswordsOutsideDebug() throws Exception
	{
		Parameters parameters = new Parameters();
		// The value holds a newline, a comma and an '=', the characters most likely to clash with
		// a separator form. Reading it back unchanged shows they are kept apart from the
		// separators.
		parameters.setParameter("error-message", "line 1\nline 2, a=b");
		parameters.setParameter("empty", "");
		parameters.setParameter("i3-time", 1234567890123L);

		Parameters back = Parameters.fromStringWithSeparator(parameters.toStringWithSeparator(false));
		assertEquals(3, back.size());
		assertEquals("line 1\nline 2, a=b", back.getParameterValue("error-message", true));
		assertEquals("", back.getParameterValue("empty", true));
		assertEquals(Long.valueOf(1234567890123L), back.getParameterValueAsLong("i3-time", true));
		// An empty string parses to a set with no entries, not to one blank entry.
		assertEquals(0, Parameters.fromStringWithSeparator("").size());

		Parameters secret = new Parameters();
		secret.setParameter("db-clear-password", "pw");
		// The db-clear-password value is replaced by the mask when the flag is false and written
		// as is when it is true.
		assertEquals("db-clear-password=*** password ***", secret.toStringWithSeparator(false));
		assertEquals("db-clear-password=pw", secret.toStringWithSeparator(true));
	}

	/**
	 * Runs the check named by check on "p" as a mandatory parameter and fails the test if it
	 * returns. Any name without a case, such as "empty", falls through to validateNotEmpty.
	 */
	private static void assertRefused(Parameters parameters, String check) throws Exception
	{
		try
		{
			switch (check)
			{
				case "port": parameters.validatePort("p", true); break;
				case "integer": parameters.validateInteger("p", true); break;
				case "length": parameters.validateLength("p", true, 5); break;
				case "alnum": parameters.validateEnglishAlphaNumeric("p", "._-", true); break;
				default: parameters.validateNotEmpty("p");
			}
			fail(check + " must refuse (" + parameters.getParameterValue("p", false) + ")");
		}
		catch (PssInternalException e)
		{
			// expected
		}
	}

	/**
	 * A null value leaves "p" unset, which the optional-versus-mandatory checks below rely on.
	 */
	private static Parameters with(String value) throws Exception
	{
		Parameters parameters = new Parameters();
		if (value != null)
			parameters.setParameter("p", value);
		return parameters;
	}

	@Test
	public void validationsAcceptTheirRangeAndRefuseTheRest() throws Exception
	{
		// Port bounds: 1 and 65535 pass, while 0, 65536 and "80a" are refused.
		with("1").validatePort("p", true);
		with("65535").validatePort("p", true);
		assertRefused(with("0"), "port");
		assertRefused(with("65536"), "port");
		assertRefused(with("80a"), "port");
		assertRefused(with("12.5"), "integer");
		with("abcde").validateLength("p", true, 5);
		assertRefused(with("abcdef"), "length");
		with("srv-1.example_2").validateEnglishAlphaNumeric("p", "._-", true);
		assertRefused(with("srv 1"), "alnum");
		// An accented letter is refused although it is a letter, because only English letters,
		// digits and the listed characters "._-" pass.
		assertRefused(with("srv\u00e91"), "alnum");
		// A value of two spaces is refused as empty.
		assertRefused(with("  "), "empty");

		// a missing optional parameter passes every check, a missing mandatory one fails
		Parameters none = with(null);
		none.validatePort("p", false);
		none.validateInteger("p", false);
		none.validateLength("p", false, 1);
		none.validateEnglishAlphaNumeric("p", "", false);
		none.validateNotEmpty("p", false);
		assertRefused(none, "port");
		assertRefused(none, "empty");
		// A missing parameter yields the default given, and its encrypted password is null when it
		// is not mandatory.
		assertEquals("d", none.getParameterValueWithDefault("p", "d"));
		assertNull(none.getPasswordParameterValueAsEncrypted("p", false));
	}

	@Test
	public void complexValuesMustMatchTheAllowedOnesOnEveryAttribute() throws Exception
	{
		// the RAC instances chosen must be ones found (EntryOaRacInstancesVerify)
		ComplexParameter found = new ComplexParameter("oa-rac-instances", "name=orcl2;server=db2||name=orcl3;server=db3");
		// The chosen entry equals one found entry on both name and server, so verification passes.
		new ComplexParameter("oa-rac-instances", "name=orcl3;server=db3").verifyCollection(found);
		// "name=orcl3" lacks the server attribute and the other entry adds port. Both are refused,
		// so a chosen entry must match a found one on its whole attribute set, with nothing
		// missing and nothing extra.
		for (String chosen : new String[] { "name=orcl3", "name=orcl3;server=db3;port=1521" })
		{
			try
			{
				new ComplexParameter("oa-rac-instances", chosen).verifyCollection(found);
				fail(chosen + " is none of the instances found");
			}
			catch (PssInternalException e)
			{
				// expected
			}
		}

		// an entry without the checked attribute has no allowed value (SetupParameters.validateCollection)
		assertTrue(new ComplexParameter("p", "type=a||type=b").contains(Arrays.asList("a", "b"), "type"));
		// The second entry has no type attribute, so contains is false even though "b" is among
		// the allowed values.
		assertFalse(new ComplexParameter("p", "type=a||name=b").contains(Arrays.asList("a", "b"), "type"));
	}
}
