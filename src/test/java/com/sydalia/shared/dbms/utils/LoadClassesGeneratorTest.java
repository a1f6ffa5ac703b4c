/*
 * Feeds DDML text through DdmlFileReader and checks the Java source that the statistics and
 * dimension generators produce for one table. Called with true, generateJavaClass writes the file
 * under m_outputRootDir and returns an empty string. Called with false, it returns the source,
 * which the other tests search for expected fragments. The fragments fix the insert column list,
 * the number of placeholders, the parameter index of each value, the truncation of long strings,
 * and a class name that changes with the set of loaded columns.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The load class of a statistics table, generated from its DDML definition.
 */
public class LoadClassesGeneratorTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Seven columns, one index and three summaries. The method column is VARCHAR(300) with prefix
	 * truncation, the count sum is a twelve-digit integer, and the elapsed maximum carries
	 * last-level H.
	 */
	static final String INVOCATIONS =
			"<tables-definition product='JE'>" +
			" <table-definition name='PW_JEIS_INVOC_S' type='STATISTICS'>" +
			"  <column-definition name='JEIS_PWHG_ID' data-type='INTEGER' data-length='4' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_PWII_INSTANCE_ID' data-type='INTEGER' data-length='9' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_RECIEVED_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_METHOD' data-type='VARCHAR' data-length='300' null='TRUE' type='IDENTIFIER' should-be-truncated='prefix'/>" +
			"  <column-definition name='JEIS_COUNT_SUM' data-type='INTEGER' data-length='12' null='TRUE' type='SUM'/>" +
			"  <column-definition name='JEIS_ELAPSED_MAX' data-type='FLOAT' null='TRUE' type='MAX' last-level='H'/>" +
			"  <index-definition name='IS_JEIS_METHOD' unique='FALSE' primary='FALSE' columns-order='JEIS_METHOD ASC'/>" +
			"  <summary-timeslice name='PW_JEIS_INVOC_T'/>" +
			"  <summary-hour name='PW_JEIS_INVOC_H'/>" +
			"  <summary-day name='PW_JEIS_INVOC_D'/>" +
			" </table-definition>" +
			"</tables-definition>";

	/**
	 * Parse and reader errors are wrapped in an unchecked IllegalStateException, so a malformed
	 * DDML string fails the calling test directly.
	 */
	static Tables read(String ddml)
	{
		try
		{
			return DdmlFileReader.readTables(new SAXBuilder().build(new java.io.StringReader(ddml)).getRootElement(), null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void generatorWritesTheLoadClassOfTheTable() throws Exception
	{
		Tables tables = read(INVOCATIONS);
		Table table = tables.getTable("PW_JEIS_INVOC_S");
		StsTablesLoadClassesGenerator generator = new StsTablesLoadClassesGenerator(tables);
		String root = m_folder.getRoot().getPath() + File.separator;
		// The root ends with a separator, because the package folder checked below is built by
		// appending to it.
		generator.m_outputRootDir = root;

		// With true the source goes to disk and the return value is the empty string.
		assertEquals("", generator.generateJavaClass(table, "oracle", true));

		File[] files = new File(root + "com/sydalia/shared/dbms/nrt/loader/tables/JE").listFiles();
		// One table was generated, so exactly one file is expected.
		assertEquals(1, files.length);
		String name = files[0].getName();
		// The name is the table name, an underscore and a lower-case hexadecimal suffix.
		assertTrue(name, name.matches("PW_JEIS_INVOC_S_[0-9a-f]+\\.java"));
		String source = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		String className = name.substring(0, name.length() - ".java".length());

		assertTrue(source.startsWith("package com.sydalia.shared.dbms.nrt.loader.tables.JE;\n"));
		// The generated class extends StsLoadClass and is named after its file.
		assertTrue(source.contains("public class " + className + " extends StsLoadClass\n{\n"));
		// The two leading columns, then the loaded columns; one mark per loaded column.
		assertTrue(source, source.contains("\tprivate static final String m_SqlInsertTextBody = \" (\"+\n" +
				"\t\t\"JEIS_RECIEVED_TIMESTAMP, \" +\n" +
				"\t\t\"JEIS_PWHG_ID, \" +\n" +
				"\t\t\"JEIS_PWII_INSTANCE_ID, \" +\n" +
				"\t\t\"JEIS_TIMESTAMP, \" +\n" +
				"\t\t\"JEIS_METHOD, \" +\n" +
				"\t\t\"JEIS_COUNT_SUM, \" +\n" +
				"\t\t\"JEIS_ELAPSED_MAX) VALUES(?,?,?,?,?,?,?)\";\n"));
		// Parameters from 3 on: the method keeps its last third, the count sum binds as a long.
		assertTrue(source, source.contains("ps.setString(5, values[2].length() > 100 ? values[2].substring(values[2].length() - 100) : values[2]);"));
		// values[3] binds to parameter 6, three past its index. Parameters 1 and 2 take the two
		// leading columns and JDBC counts from 1, so values[2] goes to 5 and values[3] to 6.
		assertTrue(source, source.contains("\t\t\tps.setLong(6, Long.parseLong(values[3]));"));
		// The table declares summaries, and the generated hasSummary returns true.
		assertTrue(source, source.contains("\tpublic boolean hasSummary()\n\t{\n\t\treturn true;\n\t}"));
		// The source ends with the closing braces of its last method and of the class.
		assertTrue(source.endsWith("\t}\n}\n"));
	}

	@Test
	public void nvarcharValueOnOracleKeepsAThirdOfItsLength() throws Exception
	{
		// The replacement makes the method column NVARCHAR(300) without prefix truncation, and the
		// oracle code then keeps the first 100 characters instead of the last.
		Tables tables = read(INVOCATIONS.replace("data-type='VARCHAR' data-length='300' null='TRUE' type='IDENTIFIER' should-be-truncated='prefix'",
				"data-type='NVARCHAR' data-length='300' null='TRUE' type='IDENTIFIER'"));
		Table table = tables.getTable("PW_JEIS_INVOC_S");
		String sts = new StsTablesLoadClassesGenerator(tables).generateJavaClass(table, "oracle", false);
		assertTrue(sts, sts.contains("ps.setString(5, values[2].length() > 100 ? values[2].substring(0, 100) : values[2]);"));
		// The dimension generator binds the same column from values[3] to parameter 5, one index
		// further than the statistics class, so its parameter index is the value index plus 2.
		String dimension = new DimensionTablesLoadClassesGenerator().generateJavaClass(table, "oracle", false);
		assertTrue(dimension, dimension.contains("ps.setString(5, values[3].length() > 100 ? values[3].substring(0, 100) : values[3]);"));
	}

	@Test
	public void classNameFollowsTheLoadedColumns() throws Exception
	{
		Tables tables = read(INVOCATIONS);
		// With false the source is only returned, so no output folder is set.
		String first = new StsTablesLoadClassesGenerator(tables).generateJavaClass(tables.getTable("PW_JEIS_INVOC_S"), "oracle", false);
		// load-to-pw FALSE takes JEIS_ELAPSED_MAX out of the load.
		String notLoaded = INVOCATIONS.replace("type='MAX' last-level='H'", "type='MAX' last-level='H' load-to-pw='FALSE'");
		Tables changed = read(notLoaded);
		String second = new StsTablesLoadClassesGenerator(changed).generateJavaClass(changed.getTable("PW_JEIS_INVOC_S"), "oracle", false);

		// Only the text from "public class " up to " extends" is compared, which isolates the two
		// generated names.
		String firstClass = first.substring(first.indexOf("public class "), first.indexOf(" extends"));
		String secondClass = second.substring(second.indexOf("public class "), second.indexOf(" extends"));
		assertNotEquals(firstClass, secondClass);
		// The column left out of the load has no mark and no parameter.
		assertTrue(second, second.contains("\t\t\"JEIS_COUNT_SUM \" +\n\t\t\") VALUES(?,?,?,?,?,?)\";\n"));
		// The column left out of the load must not appear anywhere in the second source.
		assertTrue(!second.contains("JEIS_ELAPSED_MAX"));
	}
}
