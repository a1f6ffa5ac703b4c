/*
 * Writes an old and a new service init XML into a temporary folder and runs
 * UpdateServiceInit.update, which rewrites the new file. It then reads the new file's option list
 * back. Options are matched by their full name: -Dport is added from the old file even though
 * -Dportal begins with the same letters, and -Dlevel=2 replaces -Dlevel=1.
 */
package com.sydalia.infra.update.core.api;

import static org.junit.Assert.assertEquals;

import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An update's new service init file takes the JVM options added locally to the old one: an added
 * option replaces the new file's option of the same name and no other.
 */
public class UpdateServiceInitRulesTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void anAddedOptionReplacesOnlyItsOwnName() throws Exception
	{
		File oldFile = write("old.xml", "-Dport=8080", "-Dlevel=2");
		File newFile = write("new.xml", "-Dportal=on", "-Dlevel=1");

		// update() rewrites the file at newFile's path, so the XML read back below is the merged
		// result.
		new UpdateServiceInit(oldFile.getPath(), newFile.getPath(), "<class-path>a.jar</class-path>", "<jvm-options/>").update();

		List<String> options = new ArrayList<String>();
		for (Object option : new XmlBuilder(newFile.getPath()).getRoot().getChild("jvm-options").getChildren("option"))
			options.add(((Element) option).getText());
		// The new file held [-Dportal=on, -Dlevel=1]. -Dport=8080 from the old file comes first,
		// -Dportal=on is kept, and -Dlevel=2 takes the place of -Dlevel=1.
		assertEquals("[-Dport=8080, -Dportal=on, -Dlevel=2]", options.toString());
	}

	private File write(String name, String... options) throws Exception
	{
		// Each option becomes an option element under jvm-options inside service, next to a fixed
		// class-path, so both files differ only in their options.
		StringBuilder xml = new StringBuilder("<service><class-path>a.jar</class-path><jvm-options>");
		for (String option : options)
			xml.append("<option>").append(option).append("</option>");
		File file = new File(m_folder.getRoot(), name);
		Files.write(file.toPath(), xml.append("</jvm-options></service>").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
