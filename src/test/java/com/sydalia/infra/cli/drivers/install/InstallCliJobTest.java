/*
 * Runs the install actions of the command line through CliScript.runCli against the main server,
 * which the @BeforeClass method starts once for the class. Each test then checks what the action
 * left on disk, reading it back as XML through XmlBuilder or as raw UTF-8 text, or checks the
 * message it failed with. Failures go through assertFails, which passes only when runCli throws a
 * message holding the expected fragment. All tests share the server's working folders, so files
 * one test writes stay there for the tests that run after it.
 */
package com.sydalia.infra.cli.drivers.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installation actions of the command line against the main server started in this JVM:
 * the crypt files of ./infra/listener/etc/crypt go out encrypted with a server's key, a setup process's stored
 * parameters and the packages a new server needs are listed, and the installers stop at the licence edition.
 */
public class InstallCliJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Every runCli call in the class needs this server, and each call logs in as admin with
		// the clear password admin.
		MainServerTestSupport.start();
	}

	@Test
	public void secureCryptKeysWritesTheEncryptedCryptFiles() throws Exception
	{
		// The crypt password secret1 is required: the second run below drops it and must fail.
		CliScript.runCli(new String[] { "-action", "secure-crypt-keys", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-ba-secure-clear-password", "secret1" }, false);
		// keys.xml is read relative to the working folder, and its crypt element is where
		// assertEncryptedCryptFiles looks for the crypt.xml entry.
		Element crypt = new XmlBuilder("products/i3fp/security/keys/keys.xml").getRoot().getChild("crypt");
		assertEncryptedCryptFiles(crypt);
		assertFails(new String[] { "-action", "secure-crypt-keys", "-i3-user", "admin", "-i3-clear-password", "admin" },
				"argument (-ba-secure-clear-password) must be provided");
	}

	@Test
	public void createSetupFileWritesPortAndCrypt() throws Exception
	{
		File parameters = File.createTempFile("server", ".xml");
		File output = Files.createTempDirectory("setup").toFile();
		// The parameters name the new server Agent16 and give its port 22020 under a key that
		// carries the name in lower case; that port must come out as the IN listener port in
		// setup.xml.
		Files.write(parameters.toPath(), ("<parameters><parameter name='handle-server-machine-name' value='Agent16'/>"
				+ "<parameter name='server-machine-port-agent16' value='22020'/></parameters>").getBytes(StandardCharsets.UTF_8));
		CliScript.runCli(new String[] { "-action", "create-setup-file", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-parametersfile", parameters.getPath(), "-output-folder", output.getPath() }, false);
		Element setup = new XmlBuilder(new File(output, "setup.xml").getPath()).getRoot();
		// The path setup/listener-ports/ports/IN/port holds the text 22020 taken from the
		// parameters file.
		assertEquals("22020", setup.getChild("listener-ports").getChild("ports").getChild("IN").getChildText("port"));
		assertEncryptedCryptFiles(setup.getChild("crypt"));
		// the server's key is kept in the registry under its lower-cased name
		assertTrue(new File("products/i3fp/registry/products/infrastructure/security/servers/agent16.xml").exists());
		// Dropping -parametersfile must fail with the argument named, even though -output-folder
		// is still given.
		assertFails(new String[] { "-action", "create-setup-file", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-output-folder", output.getPath() }, "argument (-parametersfile) must be provided");
	}

	@Test
	public void extricateWritesTheFrameworkParameters() throws Exception
	{
		File output = File.createTempFile("extricate", ".xml");
		// The two -parameter pairs select the framework setup process and the proxy alias; the
		// output file holds each stored parameter as a name/value element.
		CliScript.runCli(new String[] { "-action", "extricate", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-parameter", "setup-process=framework", "-parameter", "proxy-alias=localhost", "-output-file", output.getPath() }, false);
		String parameters = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(parameters, parameters.contains("<parameter name=\"i3fp-server-machine-name\" value=\"localhost\" />"));
		// Values the user must supply, such as setup-mode, are written with a fixed placeholder
		// text instead of a real value.
		assertTrue(parameters, parameters.contains("<parameter name=\"setup-mode\" value=\"--- this field should be updated by the user ---\" />"));
	}

	@Test
	public void listRequiredFilesForNewServerNamesThePackages() throws Exception
	{
		CliScript.runCli(new String[] { "-action", "list-required-files-for-new-server", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-bits", "64", "-os", "Linux", "-cpu-model", "AMD", "-proxy-alias", "localhost" }, false);
		// Without -output-file the list goes to a files_ file in infra/cli2/output; the loop keeps
		// the most recently modified one, and >= lets a later entry with an equal timestamp win.
		File newest = null;
		for (File file : new File("infra/cli2/output").listFiles())
			if (file.getName().startsWith("files_") && (newest == null || file.lastModified() >= newest.lastModified()))
				newest = file;
		String files = new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
		// For 64 bits, Linux and cpu model AMD the package is jre_AMD64_Linux.zip, while x86_64 is
		// not an accepted cpu model, so the second run must fail naming that value.
		assertTrue(files, files.contains("installer/jre_AMD64_Linux.zip</file>"));
		assertFails(new String[] { "-action", "list-required-files-for-new-server", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-bits", "64", "-os", "Linux", "-cpu-model", "x86_64", "-proxy-alias", "localhost" }, "value (x86_64) is invalid");
	}

	@Test
	public void listRequiredFilesForNewServerWritesTheOutputFileGiven() throws Exception
	{
		File output = File.createTempFile("files", ".xml");
		CliScript.runCli(new String[] { "-action", "list-required-files-for-new-server", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-bits", "64", "-os", "Linux", "-cpu-model", "AMD", "-proxy-alias", "localhost", "-output-file", output.getPath() }, false);
		String files = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue(files, files.contains("installer/jre_AMD64_Linux.zip</file>"));
	}

	@Test
	public void listRequiredFilesNamesThePartsOfAPackageInTheirNumberOrder() throws Exception
	{
		// Creates empty files in the distribution's installer folder: parts 10 and 2 of
		// jre_AMD64_Linux, and part 1 of jre_AMD64_Linux2, whose name only begins with the same
		// text.
		File installer = new File(DistributionSource.getInstance().getFolderInstaller());
		installer.mkdirs();
		String[] parts = { "jre_AMD64_Linux_10.zip", "jre_AMD64_Linux_2.zip", "jre_AMD64_Linux2_1.zip" };
		for (String part : parts)
			new File(installer, part).createNewFile();
		// DistributionSource caches what it found, so it is cleared before the run to see the new
		// files, and cleared again in finally after they are deleted so later tests see the folder
		// as it was.
		DistributionSource.clearCache();
		File output = File.createTempFile("files", ".xml");
		try
		{
			CliScript.runCli(new String[] { "-action", "list-required-files-for-new-server", "-i3-user", "admin", "-i3-clear-password", "admin",
					"-bits", "64", "-os", "Linux", "-cpu-model", "AMD", "-proxy-alias", "localhost", "-output-file", output.getPath() }, false);
		}
		finally
		{
			for (String part : parts)
				new File(installer, part).delete();
			DistributionSource.clearCache();
		}
		String files = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// Parts are ordered by number, not by text: part 2 must come before part 10, although as
		// strings "_10" sorts before "_2". The > 0 check also makes sure part 2 is listed at all.
		assertTrue(files, files.indexOf("jre_AMD64_Linux_2.zip") > 0 && files.indexOf("jre_AMD64_Linux_2.zip") < files.indexOf("jre_AMD64_Linux_10.zip"));
		// another package whose name starts with this one's
		assertFalse(files, files.contains("jre_AMD64_Linux2_1.zip"));
	}

	@Test
	public void listRequiredFilesForExistingServerTakesAnOutputFile() throws Exception
	{
		// accepted, so it stops where the list without it stops
		assertFails(new String[] { "-action", "list-required-files-for-existing-server", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-server", "localhost", "-proxy-alias", "localhost", "-product", "IN", "-installation", "INBA", "-output-file", "files.xml" },
				"/registry/products/infrastructure/installer/settings/edition-password");
	}

	@Test
	public void theInstallersStopAtTheLicenceEdition() throws Exception
	{
		// the package choice reads the edition, which only applying a licence writes
		assertFails(new String[] { "-action", "list-required-files-for-existing-server", "-i3-user", "admin", "-i3-clear-password", "admin",
				"-server", "localhost", "-proxy-alias", "localhost", "-product", "IN", "-installation", "INBA" },
				"/registry/products/infrastructure/installer/settings/edition-password");
	}

	/**
	 * Takes the last file child whose name attribute is crypt.xml and checks that its text begins
	 * with the hex of the fixed header of salted cipher text.
	 */
	private static void assertEncryptedCryptFiles(Element crypt)
	{
		Element file = null;
		for (Object child : crypt.getChildren("file"))
			if ("crypt.xml".equals(((Element) child).getAttributeValue("name")))
				file = (Element) child;
		// hex of the cipher text, which starts with "Salted__"
		assertTrue(file.getText().startsWith("53616C7465645F5F"));
	}

	/**
	 * The thrown message is also the assertion text, so a wrong error shows what was thrown; if
	 * runCli returns normally, fail reports the expected message that never came.
	 */
	private static void assertFails(String[] arguments, String expected) throws Exception
	{
		try
		{
			CliScript.runCli(arguments, false);
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
			return;
		}
		fail("no error: " + expected);
	}
}
