/*
 * Tests how the generators read a parameters file, using a fresh copy of the sample shipped with
 * GeneratorScript. withParameter rewrites one element's text in that copy. The constructors alone
 * are expected to refuse bad files, so none of these tests touches a database. Technology is also
 * built straight from a consts child to check what it reads and refuses.
 */
package com.sydalia.infra.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generators read their parameters file (the shipped sample) before they touch the database:
 * the technologies under consts, the one picked by technology-code, and GeneratorSettings' counts.
 */
public class GeneratorParametersTest
{
	/**
	 * A new folder per test, so each edited copy starts again from the sample.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File sample() throws Exception
	{
		File file = new File(m_folder.getRoot(), "generator-parameters.xml");
		// The sample is a resource next to GeneratorScript's class and is copied anew on each
		// call, so edits never build up.
		InputStream in = GeneratorScript.class.getResourceAsStream("generator-parameters.xml");
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		return file;
	}

	private File withParameter(String name, String value) throws Exception
	{
		File file = sample();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Only the first element with that name is changed. [^<]* matches empty text too, so an
		// empty element can be rewritten as well.
		text = text.replaceFirst("<" + name + ">[^<]*</" + name + ">", "<" + name + ">" + value + "</" + name + ">");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void sampleParametersAreReadWithTheirTechnologies() throws Exception
	{
		// Building both generators on the sample must not throw. That is the whole check for these
		// two lines.
		new GeneratorScript(sample().getPath());
		new GeneratorSettings(sample().getPath());

		// Takes the first technology under consts of the sample.
		Element technology = (Element) new SAXBuilder().build(sample()).getRootElement().getChild("consts").getChildren().get(0);
		Technology oracle = new Technology(technology);
		assertEquals("OR", oracle.getTechnologyCode());
		assertEquals(1, oracle.getAppTierId());
		assertEquals(1, oracle.getInstallations().size());
		assertEquals("ORCL", oracle.getInstallations().getFirst().getInstallationCode());
	}

	@Test
	public void unknownTechnologyCodeIsRefused() throws Exception
	{
		try
		{
			new GeneratorScript(withParameter("technology-code", "XX").getPath());
			fail("unknown technology accepted");
		}
		catch (Exception e)
		{
			// The refusal message has to name the unknown code.
			assertTrue(e.getMessage().contains("XX"));
		}
		// The same call with OS must not throw, so only unknown codes are refused.
		new GeneratorScript(withParameter("technology-code", "OS").getPath());
	}

	@Test
	public void emptyTechnologyCodeIsRefusedAsNotFound() throws Exception
	{
		try
		{
			new GeneratorScript(withParameter("technology-code", "").getPath());
			fail("missing technology accepted");
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}

	@Test(expected = Exception.class)
	public void settingsWithoutDefinitionsAreRefused() throws Exception
	{
		// A count of 0 definitions is refused when the settings generator is constructed.
		new GeneratorSettings(withParameter("definitions-number", "0").getPath());
	}

	@Test(expected = Exception.class)
	public void technologyWithoutAppTierIdIsRefused() throws Exception
	{
		// Only the two codes are given and no app tier id, which the constructor must refuse.
		Element technology = new Element("technology");
		technology.addContent(new Element("technology-code").setText("OR"));
		technology.addContent(new Element("product-code").setText("OR"));
		new Technology(technology);
	}
}
