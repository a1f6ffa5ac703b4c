/*
 * Runs ThinKeysCommand.runKeyTool with keytool arguments. One test generates a JKS store, loads it
 * back with its store password and finds the alias. It then exports an alias the store lacks and
 * expects a PssInternalException. The other test lets an export fail on a store file that does not
 * exist. It then checks that the exception's message and stack text do not contain the password
 * passed as an argument.
 */
package com.sydalia.infra.thin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.thin.core.ThinKeysCommand;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ThinKeysCommand drives the JDK keytool: a generated key store opens with its password, and a
 * keytool failure reaches the caller as an exception.
 */
public class ThinKeysCommandTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void generatesKeyStoreAndReportsFailure() throws Exception
	{
		File store = new File(m_folder.getRoot(), "client.ks");
		ThinKeysCommand.runKeyTool(new String[] {"-genkey", "-alias", "alias", "-keyalg", "RSA", "-keystore", store.getPath(),
				"-keypass", "secret1", "-storepass", "secret1", "-keysize", "2048", "-dname", "CN=test, OU=test, O=test, L=test, S=test, C=IL",
				"-validity", "2"});
		// The store is read back through the standard KeyStore API, so the check does not rest on
		// anything keytool prints.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(store);
		keyStore.load(in, "secret1".toCharArray());
		in.close();
		assertTrue(keyStore.containsAlias("alias"));

		try
		{
			ThinKeysCommand.runKeyTool(new String[] {"-export", "-alias", "missing", "-keystore", store.getPath(), "-storepass", "secret1",
					"-file", new File(m_folder.getRoot(), "x.cer").getPath()});
			// Reached only if the export of the absent alias returned without throwing.
			fail("exporting a missing alias must fail");
		}
		catch (PssInternalException expected)
		{
		}
	}

	@Test
	public void aFailureKeepsThePasswordsOutOfItsText() throws Exception
	{
		try
		{
			ThinKeysCommand.runKeyTool(new String[] {"-export", "-alias", "missing", "-keystore", new File(m_folder.getRoot(), "none.ks").getPath(),
					"-keypass", "client-secret", "-storepass", "client-secret", "-file", new File(m_folder.getRoot(), "x.cer").getPath()});
			fail("exporting from a missing store must fail");
		}
		catch (PssInternalException expected)
		{
			// This text, returned for the exception, is searched for the password. It is also
			// shown as the assertion message if the password is found.
			String text = PssInternalException.getMessageStackTrace(expected, false);
			assertFalse(text, text.contains("client-secret"));
		}
	}
}
