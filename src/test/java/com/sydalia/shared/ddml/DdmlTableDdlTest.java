/*
 * Writes a DDML document to a file, reads it back with DdmlFileReader and compares the full Oracle
 * and MSSQL DDL of its one table. The table has four columns, a primary index, a cascading foreign
 * key and an Oracle-only statement, so the expected strings show how each DBMS renders each of
 * these. resetReader clears the reader's static settings after every test.
 */
package com.sydalia.shared.ddml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A DDML file read into tables, then turned into the DDL of each DBMS.
 */
public class DdmlTableDdlTest
{
	/**
	 * A fresh folder for every test, so newFile's fixed name never clashes; newFile throws if the
	 * file already exists.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * The GRANT applies to Oracle from version 10 on.
	 */
	private static final String SESSIONS =
			"<tables-definition product='JE'>" +
			" <table-definition name='PS_JEXX_SESSIONS' type='INTERNAL' tablespace-size='medium' pctfree='10'>" +
			"  <column-definition name='JEXX_ID' data-type='INTEGER' data-length='9' null='FALSE'/>" +
			"  <column-definition name='JEXX_NAME' data-type='VARCHAR' data-length='64' null='TRUE'/>" +
			"  <column-definition name='JEXX_START' data-type='TIMESTAMP' null='FALSE'/>" +
			"  <column-definition name='JEXX_INCE_ID' data-type='INTEGER' data-length='9' null='FALSE'/>" +
			"  <index-definition name='IS_JEXX_PK' unique='TRUE' primary='TRUE' columns-order='JEXX_ID ASC'/>" +
			"  <foreign-key-definition name='FK_JEXX_INCE' columns='JEXX_INCE_ID' ref-table='PS_INCE_INSTANCE'" +
			"   ref-columns='INCE_ID' on-delete='cascade'/>" +
			"  <dbms-statement dbms='oracle' min-version='10'>GRANT SELECT ON PS_JEXX_SESSIONS TO PUBLIC</dbms-statement>" +
			" </table-definition>" +
			"</tables-definition>";

	@After
	public void resetReader()
	{
		DdmlFileReader.dbms = "";
		DdmlFileReader.partitionEnabled = false;
	}

	private Tables read(String ddml) throws Exception
	{
		File file = m_folder.newFile("je_sessions.xml");
		Files.write(file.toPath(), ddml.getBytes(StandardCharsets.UTF_8));
		// Reads a real file rather than a parsed element, unlike DdmlRulesTest.
		return new DdmlFileReader(file).read();
	}

	@Test
	public void tableDefinitionGivesTheDdlOfOracleAndMssql() throws Exception
	{
		Table table = read(SESSIONS).getTable("PS_JEXX_SESSIONS");
		// The product comes from the enclosing tables-definition.
		assertEquals("JE", table.getProduct());
		assertEquals("INTERNAL", table.getTableType());

		// Oracle: the "\t" argument indents the columns, and types map to NUMBER, VARCHAR2 and
		// DATE. Medium tablespaces and PCTFREE 10 come from the table attributes. The primary key
		// reuses its unique index, and the GRANT is kept since 10.2 is at least 10.
		assertEquals("CREATE TABLE PS_JEXX_SESSIONS (\n" +
				"\tJEXX_ID NUMBER(9) NOT NULL,\n" +
				"\tJEXX_NAME VARCHAR2(64) NULL,\n" +
				"\tJEXX_START DATE NOT NULL,\n" +
				"\tJEXX_INCE_ID NUMBER(9) NOT NULL) PCTFREE 10 TABLESPACE %%tab_medium_tbs_name%%\n" +
				"CREATE UNIQUE INDEX IS_JEXX_PK ON PS_JEXX_SESSIONS (\n" +
				"\tJEXX_ID ASC) TABLESPACE %%ind_medium_tbs_name%%\n" +
				"ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT IS_JEXX_PK PRIMARY KEY (JEXX_ID) USING INDEX IS_JEXX_PK\n" +
				"ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT FK_JEXX_INCE FOREIGN KEY (JEXX_INCE_ID) REFERENCES PS_INCE_INSTANCE (INCE_ID) ON DELETE CASCADE\n" +
				"GRANT SELECT ON PS_JEXX_SESSIONS TO PUBLIC\n",
				table.getDBMSSpecificDDL("oracle", "10.2", false, "\n", "\t", false, null, false, null));

		// The file group of the tables is kept by the reader, so the registry is not asked.
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/", "FG_INFRA");
		// MSSQL: the CREATE is guarded by OBJECT_ID, types map to INT, VARCHAR and DATETIME, and
		// the table goes on [FG_INFRA]. The primary key is NONCLUSTERED with no separate index,
		// and the Oracle-only GRANT is absent.
		assertEquals("IF OBJECT_ID('PS_JEXX_SESSIONS') IS NULL\n" +
				"   CREATE TABLE PS_JEXX_SESSIONS (\n" +
				"\tJEXX_ID INT NOT NULL,\n" +
				"\tJEXX_NAME VARCHAR(64) NULL,\n" +
				"\tJEXX_START DATETIME NOT NULL,\n" +
				"\tJEXX_INCE_ID INT NOT NULL) ON [FG_INFRA]\n" +
				"ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT IS_JEXX_PK PRIMARY KEY NONCLUSTERED (JEXX_ID)\n" +
				"ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT FK_JEXX_INCE FOREIGN KEY (JEXX_INCE_ID) REFERENCES PS_INCE_INSTANCE (INCE_ID) ON DELETE CASCADE\n",
				table.getDBMSSpecificDDL("mssql", "9", false, "\n", "\t", false, null, false, null));
	}
}
