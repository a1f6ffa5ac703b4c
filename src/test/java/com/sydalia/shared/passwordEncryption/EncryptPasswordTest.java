/*
 * Checks that EncryptPassword and DeEncryptPassword round-trip passwords. Each result must have
 * the expected length, use only a fixed range of characters, differ from the input and decrypt
 * back to it exactly.
 */
package com.sydalia.shared.passwordEncryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class EncryptPasswordTest
{
	@Test
	public void encryptedPasswordsArePrintableAndDecryptBack()
	{
		for (String password : new String[] { "a", "ab", "secret", "P@ss word 123" })
		{
			String encrypted = EncryptPassword.encryptString(password);
			// The length is two characters per input character plus two more, so "ab" must give 6
			// characters.
			assertEquals(2 * (password.length() + 1), encrypted.length());
			// Every output character lies between '@' and 'O', a span of 16 characters.
			assertTrue(encrypted.chars().allMatch(c -> c >= '@' && c <= 'O'));
			assertNotEquals(password, encrypted);
			assertEquals(password, DeEncryptPassword.deEncryptString(encrypted));
		}
	}

	@Test
	public void spacesAroundAPasswordSurviveDecryption()
	{
		// Leading and trailing spaces must come back unchanged, so decryption may not trim them.
		assertEquals(" pass word ", DeEncryptPassword.deEncryptString(EncryptPassword.encryptString(" pass word ")));
	}
}
