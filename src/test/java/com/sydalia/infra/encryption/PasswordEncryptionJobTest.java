/*
 * Tests password encryption against a settings file written into a temporary install root. The
 * file at first names only the internal method. EncryptionSettings reads the current method, and
 * FactoryEncryptionHandler maps it to a handler. createNewEntry adds an aes key that becomes
 * current, and I3Encrypt then encrypts with that key. The tests check round trips across key
 * changes, a parameter handed out encrypted, the refusal of an unknown key, and kept spaces.
 */
package com.sydalia.infra.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerAesKey;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Password encryption as the main server sets it up on its first start: the settings file under
 * the install root names the current method; an aes key added to it becomes current.
 */
public class PasswordEncryptionJobTest
{
	/**
	 * A class rule, so one folder serves as the install root for every test in the class.
	 */
	@ClassRule
	public static TemporaryFolder s_root = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The root must be set before the settings file is written and before any
		// EncryptionSettings or I3Encrypt is used. The settings are looked up under
		// infra/passwords of this root.
		CommunicationRootFolder.setRootFolder(s_root.getRoot().getPath());
		File settings = new File(s_root.getRoot(), "infra/passwords/settings.xml");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), "<settings><_EncryptI3_X_/></settings>".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void passwordsRoundTripBeforeAndAfterAnAesKeyIsAdded() throws Exception
	{
		EncryptionSettings settings = new EncryptionSettings();
		// With only the internal entry in the settings, the current method maps to the internal
		// handler.
		assertTrue(new FactoryEncryptionHandler().produceHandler(settings.getCurrentEncryption()) instanceof EncryptionHandlerI3Internal);
		String internal = new I3Encrypt().encrypt("s3cret pass");
		assertEquals("s3cret pass", new I3Encrypt().decrypt(internal));

		// Adding a key makes it current. I3Encrypt output from then on starts with that key's
		// prefix.
		settings.createNewEntry(new EncryptionHandlerAesKey());
		assertEquals("_EncryptI3_A_1_", settings.getCurrentEncryption());
		String aes = new I3Encrypt().encrypt("s3cret pass");
		assertTrue(aes.startsWith("_EncryptI3_A_1_"));
		assertEquals("s3cret pass", new I3Encrypt().decrypt(aes));
		// what was encrypted before the switch still decrypts
		assertEquals("s3cret pass", new I3Encrypt().decrypt(internal));

		// a second key becomes current; texts of the first key still decrypt with it
		settings.createNewEntry(new EncryptionHandlerAesKey());
		assertEquals("_EncryptI3_A_2_", settings.getCurrentEncryption());
		String second = new I3Encrypt().encrypt("s3cret pass");
		// substring(15) drops the 15-character prefix, for example "_EncryptI3_A_1_", so only the
		// cipher parts are compared. The two keys must give different text for the same password.
		assertNotEquals(aes.substring(15), second.substring(15));
		assertEquals("s3cret pass", new I3Encrypt().decrypt(aes));
		assertEquals("s3cret pass", new I3Encrypt().decrypt(second));
	}

	@Test
	public void aPasswordParameterHandsItsValueEncryptedAsTheSetupScriptsReadIt() throws Exception
	{
		Parameters parameters = new Parameters();
		// The value is stored as I3Encrypt output, and the call hands it back encrypted in the
		// settings' current method. Decrypting it must give back the plain text.
		parameters.setParameter("oracle-i3-encrypted-password", new I3Encrypt().encrypt("db pass"));
		// kept internally encrypted, given back in the current method of the settings
		assertEquals("db pass", new I3Encrypt().decrypt(parameters.getPasswordParameterValueAsEncrypted("oracle-i3-encrypted-password", true)));
	}

	@Test
	public void aTextOfAnUnknownKeyIsRefused() throws Exception
	{
		try
		{
			// Key 9 is not in the settings, so decrypting must throw PssInternalException. Any
			// other exception escapes the catch and fails the test.
			new I3Encrypt().decrypt("_EncryptI3_A_9_00112233");
			fail("a key missing from the settings must not decrypt");
		}
		catch (PssInternalException e)
		{
			// expected
		}
	}

	@Test
	public void spacesAroundAnInternallyEncryptedPasswordSurviveDecryption() throws Exception
	{
		// Leading and trailing spaces are part of the password and must not be trimmed by the
		// internal round trip.
		assertEquals(" db pass ", new I3Encrypt().decryptI3Internal(new I3Encrypt().encryptI3Internal(" db pass ")));
	}
}
