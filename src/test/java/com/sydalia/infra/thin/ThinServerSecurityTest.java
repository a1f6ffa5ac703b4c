/*
 * Checks ThinEncrypt with key files in separate package folders under a temporary root, and
 * ThinAuthenticator with per-user tokens. A value encrypted with a generated key decrypts with a
 * new ThinEncrypt on the same file, but gives different text with another package's key.
 * Decryption fails with PssInternalException once the key file is overwritten with four
 * characters. The authenticator accepts a user's own token and refuses another user's token.
 */
package com.sydalia.infra.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The secrets of a thin package open only with that package's key file, and the listener accepts
 * a trial package only with its user's token.
 */
public class ThinServerSecurityTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void packageSecretsOpenOnlyWithTheirKey() throws Exception
	{
		String keyFile = new File(m_folder.getRoot(), "pkg1/etc/key.aes").getPath();
		ThinEncrypt encrypt = new ThinEncrypt(keyFile);
		encrypt.generateKey();
		String encrypted = encrypt.encrypt("store-password");
		assertNotEquals("store-password", encrypted);
		// The second instance is built only from the path, so the key it uses is found through
		// that file.
		assertEquals("store-password", new ThinEncrypt(keyFile).decrypt(encrypted));

		ThinEncrypt other = new ThinEncrypt(new File(m_folder.getRoot(), "pkg2/etc/key.aes").getPath());
		other.generateKey();
		// Decrypting with the wrong key is expected to return other text, not to throw.
		assertNotEquals("store-password", other.decrypt(encrypted));

		// Overwrites the key file in place, so the existing encrypt object must fail on its next
		// decrypt.
		new EnhancedFile(keyFile).createWithData("0123");
		try
		{
			encrypt.decrypt(encrypted);
			fail("a key file too short for key and initial vector must be refused");
		}
		catch (PssInternalException expected)
		{
		}
	}

	@Test
	public void trialPackagesAreCheckedByUserToken() throws Exception
	{
		ThinAuthenticator.initOnlyOnce();
		ThinAuthenticator authenticator = ThinAuthenticator.getInstance();
		authenticator.addUser("user1", "token1");
		authenticator.addUser("user2", "token2");
		authenticator.authenticate("user1", "token1");
		try
		{
			// Both tokens are registered, but token2 belongs to user2, so it must be refused for
			// user1.
			authenticator.authenticate("user1", "token2");
			fail("another user's token must be refused");
		}
		catch (PssInternalException expected)
		{
		}
	}
}
