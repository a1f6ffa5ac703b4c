/*
 * Finds the shipped infra database by walking up from the working directory and copies it into a
 * temporary folder. It opens the copy with HSQLDB and prepares every hsql predefined query of
 * every query file in the classpath folder. Bind markers become ?, queries that still hold
 * caller-filled names are skipped, and multi-statement texts are split on ';'. Every failure is
 * collected before a single assertion, and at least one statement must have been prepared.
 */
package com.sydalia.infra.db;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every hsql query of every shipped query file prepares on a copy of the shipped infra database,
 * so each table and column a query names exists in the schema.
 */
public class InfraSchemaTest
{
	private static final String DB_FOLDER = "install-root/products/i3fp/db";
	private static final String QUERIES = "/com/sydalia/shared/retriever/predefined_queries/";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Returns the first ancestor folder, starting with the working directory, that holds
	 * install-root/products/i3fp/db/infra.script, and throws if the filesystem root is reached
	 * without one.
	 */
	private static File findDbFolder()
	{
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile())
		{
			File db = new File(dir, DB_FOLDER);
			if (new File(db, "infra.script").isFile())
				return db;
		}
		throw new IllegalStateException("no " + DB_FOLDER + " above " + new File("").getAbsolutePath());
	}

	@Test
	public void everyShippedQueryPreparesOnTheShippedSchema() throws Exception
	{
		// The database files are copied first, so opening the file database touches only the copy
		// and never the shipped folder.
		for (File file : findDbFolder().listFiles())
			Files.copy(file.toPath(), new File(m_folder.getRoot(), file.getName()).toPath());

		// Turning the resource URL into a File only lists files when the query folder is a
		// directory on the classpath.
		File[] files = new File(InfraSchemaTest.class.getResource(QUERIES).toURI()).listFiles();
		List<String> failures = new ArrayList<String>();
		int prepared = 0;
		// The path ends in /infra to match infra.script, and shutdown=true closes the database
		// when this connection closes.
		try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + m_folder.getRoot().getPath() + "/infra;shutdown=true", "SA", ""))
		{
			for (File file : files)
			{
				Element root = new SAXBuilder().build(file).getRootElement();
				for (Iterator<?> sections = root.getChildren("hsql").iterator(); sections.hasNext();)
				{
					for (Iterator<?> queries = ((Element) sections.next()).getChildren("predefined-query").iterator(); queries.hasNext();)
					{
						Element query = (Element) queries.next();
						// Replaces each marker of the form ~:name~, with or without a leading '!',
						// by '?'; for example, "WHERE ID = ~:id~" becomes "WHERE ID = ?".
						String text = query.getChild("query-text").getAttributeValue("value").replaceAll("!?~:[^~]+~", "?");
						// names of tables and columns that the caller fills in cannot be checked here
						if (text.contains("~"))
							continue;
						for (String sql : text.split(";"))
						{
							try
							{
								// Preparing checks that every table and column exists without
								// running the statement, and the statement is closed at once.
								connection.prepareStatement(sql).close();
								prepared++;
							}
							catch (SQLException e)
							{
								// The failure records the file, the query name and the HSQLDB
								// message, and the loops go on so that one run reports every
								// broken query.
								failures.add(file.getName() + " " + query.getAttributeValue("name") + ": " + e.getMessage());
							}
						}
					}
				}
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
		// Guards against a pass with nothing checked, for example an empty query folder or one
		// where every query is skipped.
		assertTrue("no query was prepared", prepared > 0);
	}
}
