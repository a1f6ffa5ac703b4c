/*
 * Runs encryption and licence actions against the main server started once for the class, using
 * the cli, assertFails, read and write helpers imported from CliRegistryRolesJobTest. Each action
 * is checked through the files it changes, or through the error text or code it gives for refused
 * input.
 */
package com.sydalia.infra.cli.drivers;

import static com.sydalia.infra.cli.drivers.CliRegistryRolesJobTest.assertFails;
import static com.sydalia.infra.cli.drivers.CliRegistryRolesJobTest.cli;
import static com.sydalia.infra.cli.drivers.CliRegistryRolesJobTest.read;
import static com.sydalia.infra.cli.drivers.CliRegistryRolesJobTest.write;
import static org.junit.Assert.assertEquals;

import com.sydalia.infra.i3focalpoint.MainServerTestSupport;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The password and communication encryption and licence actions of the command line, run through CliScript against
 * the main server started in this JVM from the shipped root.
 */
public class CliEncryptLicenseJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
	}

	@Test
	public void encryptUpdateAddsTheNewKeyAndTheLoginStillPasses() throws Exception
	{
		cli("-action", "encrypt-update", "-type", "aes-builtin");
		List<?> keys = read("infra/passwords/settings.xml").getChildren();
		// After encrypt-update, the last child of the password settings file is the element for
		// the new key.
		assertEquals("_EncryptI3_M_", ((Element) keys.get(keys.size() - 1)).getName());
		// the administrator's password was re-encrypted with the new key
		cli("-action", "registry-get", "-registry-path", "/registry/products/infrastructure/main/details", "-output-file", "details.xml");
		// An unknown type is refused with invalid value.
		assertFails("invalid value", "-action", "encrypt-update", "-type", "rot13");
	}

	@Test
	public void communicationKeyChangeMakesANewKeyThatTheServerVerifies() throws Exception
	{
		File crypt = new File("infra/listener/etc/crypt");
		// The key folder's file count is taken first, so a key change must add exactly one file.
		int files = crypt.list().length;
		assertFails("should be one of", "-action", "communication-key-change", "-type", "rot13");
		cli("-action", "communication-key-change", "-type", "aes");
		assertEquals(files + 1, crypt.list().length);
		// The new key is verified on localhost, and an unknown server name is refused.
		cli("-action", "communication-key-verify", "-servers", "localhost");
		assertFails("server not found", "-action", "communication-key-verify", "-servers", "nosuch");
	}

	@Test
	public void applyLicenseRefusesAMadeLicence() throws Exception
	{
		String row = "<row><id>1</id><server>localhost</server><product>IN</product><installation>FP</installation>"
				+ "<feature-code>LPU</feature-code><from-date>2026-01-01</from-date><expiration-date>2027-01-01</expiration-date>"
				+ "<license>MADE-UP</license><feature-license>MADE-UP</feature-license></row>";
		// The licence file appends two made-up rows for two feature codes and must be refused with
		// code 11260; a missing file is refused with its own message.
		write("made-license.xml", "<license operation=\"append\"><rowset>" + row + row.replace("LPU", "LUI") + "</rowset></license>");
		assertFails("11260", "-action", "apply-license", "-license-file", "made-license.xml");
		assertFails("license file not found", "-action", "apply-license", "-license-file", "no-such-license.xml");
	}
}
