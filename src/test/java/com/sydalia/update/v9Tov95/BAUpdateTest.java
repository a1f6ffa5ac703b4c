/*
 * Runs BAUpdate.install on a temporary install folder through proxy update utilities that act on
 * real files. Deleting a file removes it relative to the install folder, and extracting a package
 * unzips it from a packages folder into the install folder. Each call except the server lookup is
 * recorded. The test seeds old jars and three packages, then checks which jars remain, that a
 * package's jar replaces the old one, and how many calls were made.
 */
package com.sydalia.update.v9Tov95;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.update.InterfaceUpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The v9 to v9.5 update of the agents' listener, run on an install folder: the update
 * utilities work on that folder and on a folder of update packages.
 */
public class BAUpdateTest
{
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Both folders are set at the start of the test; the proxies read them only when called, so
	 * they must be set before install runs.
	 */
	private File m_install;
	private File m_packages;
	/**
	 * One entry per delegated call, as the method name, a space and the first argument.
	 */
	private final List<String> m_calls = new ArrayList<String>();

	private void zip(String packageName, String entry, String content) throws Exception
	{
		// Writes a one-entry zip into the packages folder; close finishes the archive.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(m_packages, packageName)));
		out.putNextEntry(new ZipEntry(entry));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private void extract(String packageName) throws Exception
	{
		// Copies every entry to the same relative path under the install folder, replacing
		// existing files so that a package can overwrite an old jar.
		ZipFile zip = new ZipFile(new File(m_packages, packageName));
		try
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(m_install, entry.getName());
				// Creates directories such as java/lib that the package expects but the install
				// folder may lack.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
			}
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * The update utilities of a server whose install root is m_install, of OS flavor unix.
	 */
	private InterfaceUpdateClassUtilities utilities()
	{
		// The server reports the unix flavor; any other method throws, so install fails if it asks
		// the server for anything else.
		final InterfaceUpdateServer server = (InterfaceUpdateServer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InterfaceUpdateServer.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
					{
						if (method.getName().equals("getOsFlavor"))
							return "unix";
						throw new UnsupportedOperationException(method.getName());
					}
				});
		return (InterfaceUpdateClassUtilities) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { InterfaceUpdateClassUtilities.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Exception
					{
						String name = method.getName();
						// Not recorded, so the call count covers only deletes and extractions.
						if (name.equals("getServerDetailsCurrent"))
							return server;
						m_calls.add(name + " " + args[0]);
						if (name.equals("fileDeleteOnCurrentServerIfExists"))
						{
							// The result of delete is ignored, so deleting an absent file is
							// silent.
							new File(m_install, (String) args[0]).delete();
							return null;
						}
						if (name.equals("packageExtractOnCurrentServer"))
						{
							// A missing package raises an exception instead of passing silently,
							// so install cannot depend on a package that was not provided.
							if (!new File(m_packages, (String) args[0]).exists())
								throw new PssInternalException("no package " + args[0]);
							extract((String) args[0]);
							return null;
						}
						throw new UnsupportedOperationException(name);
					}
				});
	}

	@Test
	public void installRemovesTheOldJarsAndExtractsThePackagesOfTheFlavor() throws Exception
	{
		m_install = m_folder.newFolder("install");
		m_packages = m_folder.newFolder("packages");
		File lib = new File(m_install, "java/lib");
		lib.mkdirs();
		// Three old jars: one is expected deleted, one kept, and one replaced by a package.
		for (String jar : new String[] { "psaiPWDataload.jar", "psaiRetriever.jar", "psinInfra.jar" })
			Files.write(new File(lib, jar).toPath(), jar.getBytes(StandardCharsets.UTF_8));
		// The new package brings a retriever jar of the same name back.
		zip("pspw_ba_ALL.zip", "java/lib/psaiRetriever.jar", "new retriever");
		// Only unix packages and the ALL package exist, so the install has to pick packages by the
		// server's flavor.
		zip("pspw_ba_unix.zip", "bin/pspw_ba.sh", "run");
		zip("pspw_shared_db_unix.zip", "java/lib/pspw_shared_db.jar", "db");

		new BAUpdate().install(utilities());

		assertFalse(new File(lib, "psaiPWDataload.jar").exists());
		assertTrue(new File(lib, "psinInfra.jar").exists());
		// The retriever jar holds the package's content, whether or not the old jar was deleted
		// first.
		assertEquals("new retriever", new String(Files.readAllBytes(new File(lib, "psaiRetriever.jar").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(m_install, "bin/pspw_ba.sh").exists());
		assertTrue(new File(lib, "pspw_shared_db.jar").exists());
		// Five recorded deletes and extractions in all; the server lookup is not counted.
		assertEquals(5, m_calls.size());
	}
}
