/*
 * Checks SortedFilesList by making files with set modification times under a temporary root,
 * printing the list into a UTF-8 buffer, and splitting it back into lines. In each line, tab field
 * 1 is the size and field 2 is the path. The tests cover newest-first order across a subfolder, a
 * time tie broken by path, and a root that does not exist.
 */
package com.sydalia.infra.supportfiles.core.listfiles;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The support files list (in-support-list-files): every file and folder under the root, newest
 * first, one "date TAB size TAB path" line each.
 */
public class SortedFilesListTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Sets the modification time only after writing, because writing moves it to the current time.
	 * Parent folders are created, so names such as "logs/new.log" work.
	 */
	private File file(String name, String text, long time) throws Exception
	{
		File file = new File(m_folder.getRoot(), name);
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		file.setLastModified(time);
		return file;
	}

	private String[] list() throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		new SortedFilesList(m_folder.getRoot().getPath()).print(new PrintStream(buffer, true, "UTF-8"));
		// The pattern splits on both CRLF and LF line ends, so the line count does not depend on
		// the separator the print stream writes.
		return buffer.toString("UTF-8").split("\\r?\\n");
	}

	@Test
	public void listsNewestFirstWithSizeAndPathIncludingSubfolders() throws Exception
	{
		long base = 1500000000000L;
		File old = file("old.log", "12345", base);
		File newest = file("logs/new.log", "ab", base + 20000);
		// The folder's time is set after its file is written, because adding the file changes it.
		// base + 10000 puts the folder between the two files, so it is expected on the middle
		// line.
		new File(m_folder.getRoot(), "logs").setLastModified(base + 10000);

		String[] lines = list();

		assertEquals(3, lines.length);
		assertEquals("2", lines[0].split("\t")[1]);
		assertEquals(newest.getPath(), lines[0].split("\t")[2]);
		assertEquals(new File(m_folder.getRoot(), "logs").getPath(), lines[1].split("\t")[2]);
		assertEquals("5", lines[2].split("\t")[1]);
		assertEquals(old.getPath(), lines[2].split("\t")[2]);
	}

	@Test
	public void filesOfTheSameTimeAreAllListedInPathOrder() throws Exception
	{
		long time = 1500000000000L;
		File b = file("b.txt", "b", time);
		File a = file("a.txt", "a", time);

		String[] lines = list();

		assertEquals(2, lines.length);
		assertEquals(a.getPath(), lines[0].split("\t")[2]);
		assertEquals(b.getPath(), lines[1].split("\t")[2]);
	}

	@Test
	public void missingFolderListsNothing() throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		new SortedFilesList(new File(m_folder.getRoot(), "none").getPath()).print(new PrintStream(buffer));
		// A missing root must print nothing at all and must not throw.
		assertEquals("", buffer.toString());
	}
}
