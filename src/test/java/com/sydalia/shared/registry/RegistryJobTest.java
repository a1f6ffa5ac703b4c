/*
 * Exercises the registry through QuickRegistry with the test install root and the main-thread flag
 * set. A registry path maps onto folders and a file under products/i3fp/registry, and the rest of
 * the path maps onto elements inside that file's XML. The tests cover writing, reading, deleting,
 * path normalisation, name encoding and the failure numbers. The last test sends a create-dir
 * request through the request builder.
 */
package com.sydalia.shared.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.communication.CommTestInstall;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The registry service of the main server: a tree of XML files under products/i3fp/registry of
 * the install root, read and written through QuickRegistry in the main server's process.
 */
public class RegistryJobTest
{
	/**
	 * Every test works below this branch, so its files all sit under
	 * products/infrastructure/comm-test of the registry folder.
	 */
	private static final String BASE = "/registry/products/infrastructure/comm-test";
	private File m_registry;

	@Before
	public void mainServer() throws Exception
	{
		m_registry = new File(CommTestInstall.root(), "products/i3fp/registry");
		// Set before each test and cleared after it, so the registry calls run as in the main
		// server's process.
		MainThread.setMainThread(true);
	}

	@After
	public void leaveMainThread()
	{
		MainThread.setMainThread(false);
	}

	@Test
	public void valuesAreWrittenToTheRegistryFilesAndReadBack() throws Exception
	{
		QuickRegistry.createDir(BASE + "/settings");
		QuickRegistry.setValue(BASE + "/settings/name", "value1");
		// setValue builds the missing intermediate element deep inside the existing settings file.
		QuickRegistry.setValue(BASE + "/settings/deep/er", "v2");

		assertEquals("value1", QuickRegistry.getValue(BASE + "/settings/name"));
		Element directory = QuickRegistry.getTree(BASE);
		assertEquals("v2", directory.getChild("settings").getChild("deep").getChildText("er"));
		// Shows that /settings became the file settings.xml and that name is an element written
		// into it.
		String file = new String(Files.readAllBytes(new File(m_registry, "products/infrastructure/comm-test/settings.xml").toPath()),
			StandardCharsets.UTF_8);
		assertTrue(file, file.contains("<name>value1</name>"));

		// Deleting one value leaves its sibling branch deep/er in the same file intact.
		QuickRegistry.delete(BASE + "/settings/name");
		assertNull(QuickRegistry.getValueIgnoreNotFound(BASE + "/settings/name"));
		assertEquals("v2", QuickRegistry.getValue(BASE + "/settings/deep/er"));
	}

	@Test
	public void pathsWalkFoldersThenElementsWhateverTheSeparators() throws Exception
	{
		QuickRegistry.createDir(BASE + "/walk/file");
		QuickRegistry.setValue(BASE + "/walk/file/a/b", "deep");
		// Backslash separators resolve to the same element as slashes.
		assertEquals("deep", QuickRegistry.getValue("\\registry\\products\\infrastructure\\comm-test\\walk\\file\\a\\b"));
		// Doubled and trailing slashes are ignored, so this path still reaches a/b.
		assertEquals("deep", QuickRegistry.getValue("/registry//products/infrastructure/comm-test/walk/file/a//b/"));
		// The last path segment that names a registry item is stored as a .xml file, not as a
		// folder.
		assertTrue(new File(m_registry, "products/infrastructure/comm-test/walk/file.xml").isFile());
		assertFalse(new File(m_registry, "products/infrastructure/comm-test/walk/file").exists());
	}

	@Test
	public void aValueIsSetOnlyIntoAnExistingRegistryFile() throws Exception
	{
		try
		{
			// The file absent.xml was never created, so the set has nowhere to go and must fail.
			QuickRegistry.setValue(BASE + "/absent/name", "x");
			fail("a set needs its registry file");
		}
		catch (PssInternalException e)
		{
			// The failed set must not create the file as a side effect.
			assertFalse(new File(m_registry, "products/infrastructure/comm-test/absent.xml").exists());
		}
		assertNull(QuickRegistry.getValueIgnoreNotFound(BASE + "/absent/name"));
	}

	@Test
	public void aDeleteRemovesOnlyTheElementItsWholePathNames() throws Exception
	{
		QuickRegistry.createDir(BASE + "/del");
		// an intermediate element, and the file's root, named as the last one
		QuickRegistry.setValue(BASE + "/del/a/b/a", "leaf");
		// Sibling value that must survive the delete of /del/a/b/a.
		QuickRegistry.setValue(BASE + "/del/a/keep", "k");
		QuickRegistry.setValue(BASE + "/del/x/del", "v");
		// Only the innermost a, the one the whole path names, is removed. The intermediate a of
		// the same name stays, along with its keep child.
		QuickRegistry.delete(BASE + "/del/a/b/a");
		// Removes the element del under x, not the file root that is also named del.
		QuickRegistry.delete(BASE + "/del/x/del");

		Element file = QuickRegistry.getTree(BASE + "/del");
		assertEquals("k", file.getChild("a").getChildText("keep"));
		assertTrue(file.getChild("a").getChild("b").getChildren().isEmpty());
		assertTrue(file.getChild("x").getChildren().isEmpty());
		try
		{
			// The false argument makes a missing target an error. Here keep is a text leaf with
			// nothing below it, and the expected number is 11183.
			QuickRegistry.delete(BASE + "/del/a/keep/none", false);
			fail("nothing to delete below a leaf");
		}
		catch (PssInternalException e)
		{
			assertEquals(11183, e.getErrorNumber());
		}
	}

	@Test
	public void aSetFailsWhenItsBranchCannotBeBuiltBelowAnExistingElement() throws Exception
	{
		QuickRegistry.createDir(BASE + "/branch");
		QuickRegistry.setValue(BASE + "/branch/a/x", "1");
		try
		{
			// no value for the new b/c below a
			QuickRegistry.createDir(BASE + "/branch/a/b/c");
			// b does not exist below a and no value is given for c, so the branch is refused with
			// error 11161.
			fail("a branch without a value is not built");
		}
		catch (PssInternalException e)
		{
			assertEquals(11161, e.getErrorNumber());
		}
		// The refused branch must leave nothing behind: no partial b under a.
		assertNull(QuickRegistry.getTree(BASE + "/branch").getChild("a").getChild("b"));
	}

	@Test
	public void aNameWithAHyphenBeforeAnEncodedCharacterDecodesBack()
	{
		String encoded = RegistryUtils.convertToValidXMLElementName("a-&b");
		// The & is written as _-38-_, 38 being its character code. This comes right after the
		// name's own hyphen, and the reverse conversion must not take that hyphen as part of the
		// marker.
		assertEquals("a-_-38-_b", encoded);
		assertEquals("a-&b", RegistryUtils.convertToRealXMLElementName(encoded));
	}

	@Test
	public void aCreateWithAValueMakesTheValueTheNewFilesText() throws Exception
	{
		RegistryRequestBuilder builder = new RegistryRequestBuilder();
		builder.addCreateDir(1, BASE + "/made/file");
		// The value attribute is added to the create-dir element before sending. The expected file
		// then has a root element named after the file, with this text.
		builder.root.getChild("create-dir").setAttribute("value", "two words");
		XmlAnswer.checkNoErrorAllLevels(builder.sendRequestToFocal().getResponse());
		String file = new String(Files.readAllBytes(new File(m_registry, "products/infrastructure/comm-test/made/file.xml").toPath()),
			StandardCharsets.UTF_8);
		// The file root takes the last path segment as its name and holds the value as its text.
		assertTrue(file, file.contains("<file>two words</file>"));
	}
}
