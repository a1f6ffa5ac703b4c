package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The instance name rules, as the setup entry and the thin server's remote instance install
 * (letters, digits, '.', '_' and '-') apply them.
 */
public class EntryInstanceNameValidateTest
{
	private static final List<Character> THIN_CHARS = Arrays.asList('.', '_', '-');

	@Test
	public void namesBreakingABasicRuleOrCarryingOtherCharactersAreRejected() throws Exception
	{
		EntryInstanceNameValidate.validateInstanceName("orders.app_1-b", new UiMessage(17659), THIN_CHARS);

		for (String name : new String[] { "", "orders.", "orders..app", "ord'ers", "ord\\ers", "ord ers" })
		{
			try
			{
				EntryInstanceNameValidate.validateInstanceName(name, new UiMessage(17659), THIN_CHARS);
				fail(name);
			}
			catch (PssInternalException e)
			{
				assertEquals(17659, e.getErrorNumber());
			}
		}

		// the quote stays rejected even when a caller allows it
		try
		{
			EntryInstanceNameValidate.validateInstanceName("ord'ers", new UiMessage(17659), Arrays.asList('\''));
			fail();
		}
		catch (PssInternalException e)
		{
			assertEquals(17659, e.getErrorNumber());
		}
	}
}
