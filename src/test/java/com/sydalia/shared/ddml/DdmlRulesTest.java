/*
 * Parses small DDML fragments into tables, indexes and views, then checks their validity and the
 * DDL text each DBMS gets. The helpers build on each other: parse turns a string into a JDOM root
 * element, read wraps table definitions in a JE tables-definition and reads them, table builds
 * PS_JEXX_SESSIONS from the shared COLUMNS plus given attributes and children, and oracle asks for
 * its Oracle DDL. DdmlFileReader.dbms and partitionEnabled are static, and some tests set them.
 * resetReader restores them after every test so that no setting leaks into the next one.
 */
package com.sydalia.shared.ddml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Test;

/**
 * The rules the DDL of the DDML objects rests on: version filters, summary levels, index and
 * foreign key clauses.
 */
public class DdmlRulesTest
{
	/**
	 * The two columns of every table built by table(): JEXX_ID is NOT NULL and JEXX_NAME is
	 * nullable. The index, key and column tests refer to them by name.
	 */
	private static final String COLUMNS =
			"  <column-definition name='JEXX_ID' data-type='INTEGER' data-length='9' null='FALSE'/>" +
			"  <column-definition name='JEXX_NAME' data-type='VARCHAR' data-length='64' null='TRUE'/>";

	/**
	 * Runs after each test, whether it passed or not.
	 */
	@After
	public void resetReader()
	{
		DdmlFileReader.dbms = "";
		DdmlFileReader.partitionEnabled = false;
	}

	private static Element parse(String xml) throws Exception
	{
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	private static Tables read(String tables) throws Exception
	{
		// Only the root element is passed, with null for the second argument, so no file is
		// involved.
		return DdmlFileReader.readTables(parse("<tables-definition product='JE'>" + tables + "</tables-definition>"), null);
	}

	private static Table table(String attributes, String children) throws Exception
	{
		// The attributes go inside the opening tag and the children after the two columns. The
		// table is then looked up by name.
		return read("<table-definition name='PS_JEXX_SESSIONS' type='INTERNAL' " + attributes + ">" + COLUMNS + children
				+ "</table-definition>").getTable("PS_JEXX_SESSIONS");
	}

	private static String oracle(Table table, String version)
	{
		// An empty string, not null, means the table produces no DDL for that version.
		return table.getDBMSSpecificDDL("oracle", version, false, "\n", "", false, null, false, null);
	}

	@Test
	public void versionAttributesFilterTheDdl() throws Exception
	{
		// "version" holds the versions it names the levels of: 10 holds 10.2, not 9.2 or 11.
		Table only10 = table("version='10'", "");
		// 10.2 lies inside version 10, while 9.2 and 11 fall outside it and give "".
		assertTrue(oracle(only10, "10.2").startsWith("CREATE TABLE PS_JEXX_SESSIONS"));
		assertEquals("", oracle(only10, "9.2"));
		assertEquals("", oracle(only10, "11"));

		// version-greater-equal includes its bound: 10 gives DDL, 9.2 gives none.
		Table from10 = table("version-greater-equal='10'", "");
		assertEquals("", oracle(from10, "9.2"));
		assertTrue(oracle(from10, "10").length() > 0);
		// version-less excludes its bound: 9.2 gives DDL, 10 gives none.
		Table below10 = table("version-less='10'", "");
		assertTrue(oracle(below10, "9.2").length() > 0);
		assertEquals("", oracle(below10, "10"));
		// Without a DBMS version nothing is filtered out.
		assertTrue(oracle(only10, null).length() > 0);

		// dbms and installation type restrict the object as well.
		Table mssqlOnly = table("dbms='mssql' installationtype='PW'", "");
		// An object for mssql only yields nothing for Oracle.
		assertEquals("", oracle(mssqlOnly, "10"));
		// For MSSQL as well, nothing is produced, because the last argument "OTHER" is not the
		// installation type PW.
		assertEquals("", mssqlOnly.getDBMSSpecificDDL("mssql", "9", false, "\n", "", false, null, false, "OTHER"));

		// A statement runs only between its versions.
		Table withStatement = table("", "<dbms-statement dbms='oracle' min-version='9' max-version='10'>ANALYZE X</dbms-statement>");
		// 9.2 lies between min 9 and max 10, so the statement follows the table DDL on its own
		// line. 11 is above the max, so the statement is left out.
		assertTrue(oracle(withStatement, "9.2").endsWith("\nANALYZE X\n"));
		assertFalse(oracle(withStatement, "11").contains("ANALYZE X"));

		// An unparsable version marks the object invalid.
		assertFalse(table("version='10.x'", "").isValid());
	}

	/**
	 * A statistics table with identifier, date, SUM and MAX columns, one summary index and one
	 * STS-only index, and T, H and D summary tags. The %s lets a test add one more child before
	 * the closing tag.
	 */
	private static final String STATISTICS =
			"<table-definition name='PW_JEIS_INVOC_S' type='STATISTICS'>" +
			"  <column-definition name='JEIS_PWHG_ID' data-type='INTEGER' data-length='4' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_PWII_INSTANCE_ID' data-type='INTEGER' data-length='9' null='FALSE' type='IDENTIFIER'/>" +
			"  <column-definition name='JEIS_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_RECIEVED_TIMESTAMP' data-type='TIMESTAMP' null='FALSE' type='DATE'/>" +
			"  <column-definition name='JEIS_COUNT_SUM' data-type='INTEGER' data-length='12' null='TRUE' type='SUM'/>" +
			"  <column-definition name='JEIS_ELAPSED_MAX' data-type='FLOAT' null='TRUE' type='MAX' last-level='H'/>" +
			"  <index-definition name='IS_JEIS_COUNT' unique='FALSE' primary='FALSE' columns-order='JEIS_COUNT_SUM DESC'/>" +
			"  <index-definition name='IS_JEIS_STS' unique='FALSE' primary='FALSE' columns-order='JEIS_TIMESTAMP ASC' sts-only-index='TRUE'/>" +
			"  <summary-timeslice name='PW_JEIS_INVOC_T'/>" +
			"  <summary-hour name='PW_JEIS_INVOC_H'/>" +
			"  <summary-day name='PW_JEIS_INVOC_D'/>" +
			"%s</table-definition>";

	@Test
	public void summaryLevelsOfAStatisticsTable() throws Exception
	{
		// Filled with "", the template gives the plain valid table.
		Tables tables = read(String.format(STATISTICS, ""));
		StatisticsTable sts = (StatisticsTable) tables.getTable("PW_JEIS_INVOC_S");
		assertTrue(sts instanceof StsTable);
		assertTrue(sts.isValid());

		// The summary tables take their slots by level letter; S, T5, G, W and M stay empty.
		StatisticsTable[] levels = sts.getSummaryTables();
		assertNull(levels[0]);
		assertEquals("PW_JEIS_INVOC_T", levels[2].getName());
		assertEquals("PW_JEIS_INVOC_H", levels[3].getName());
		assertNull(levels[4]);
		assertEquals("PW_JEIS_INVOC_D", levels[5].getName());
		assertTrue(levels[5] instanceof SummaryTable);
		assertEquals("STATISTICS", levels[5].getTableType());
		assertEquals(40, levels[5].getSummaryLevel());

		// The ladder skips the empty levels both ways.
		assertEquals("PW_JEIS_INVOC_T", sts.getNextLevelTableName("PW_JEIS_INVOC_S"));
		assertEquals("PW_JEIS_INVOC_D", sts.getNextLevelTableName("PW_JEIS_INVOC_H"));
		assertNull(sts.getNextLevelTableName("PW_JEIS_INVOC_D"));
		assertEquals("PW_JEIS_INVOC_S", sts.getPreviousLevelTableName("PW_JEIS_INVOC_T"));
		assertEquals("PW_JEIS_INVOC_H", sts.getPreviousLevelTableName("PW_JEIS_INVOC_D"));

		// A column whose last level is H is in T and H, not in D.
		assertTrue(levels[3].getColumn("JEIS_ELAPSED_MAX") != null);
		assertNull(levels[5].getColumn("JEIS_ELAPSED_MAX"));
		assertEquals(5, levels[5].getColumnsNumber());

		// The product's statistics tables: the STS table and its three summaries.
		assertEquals(4, tables.getStatAndSummaryTablesOfProduct("je").size());

		// Summary indexes reach the summary tables, STS-only indexes the STS table.
		String stsDdl = sts.getTableCreationClause("oracle", "10", false, "\n", "", false, null, false, null);
		assertTrue(stsDdl.contains("CREATE INDEX IS_JEIS_STS ON PW_JEIS_INVOC_S"));
		assertFalse(stsDdl.contains("IS_JEIS_COUNT"));
		String dayDdl = levels[5].getTableCreationClause("oracle", "10", false, "\n", "", false, null, false, null);
		assertTrue(dayDdl.contains("CREATE INDEX IS_JEIS_COUNT ON PW_JEIS_INVOC_D (\nJEIS_COUNT_SUM DESC)"));
		assertFalse(dayDdl.contains("IS_JEIS_STS"));
		// On MSSQL an index of a statistics table is dropped from every table of its name pattern.
		Index count = levels[5].getIndex("IS_JEIS_COUNT", "mssql");
		assertTrue(count.getDBMSSpecificDropDDL("mssql", "9", "\n", "", false, null, null).startsWith("begin tran\n"
				+ "declare @l_SQL VarChar(1000)\ndeclare objects_cs cursor for\n"
				+ "select distinct 'DROP INDEX ' + name + '.IS_JEIS_COUNT ' as alter_statement\nfrom sys.tables\n"
				+ "where name like 'PW_JEIS_INVOC_D%'\n\nopen objects_cs\n"));

		// A summary tag whose name does not follow the base table makes it invalid.
		assertFalse(read(String.format(STATISTICS, "<summary-week name='PW_JEIS_OTHER_W'/>")).getTable("PW_JEIS_INVOC_S").isValid());
	}

	@Test
	public void statisticsTableChecksItsMandatoryColumnsAndPartitions() throws Exception
	{
		// Turned off again by resetReader.
		DdmlFileReader.partitionEnabled = true;
		StatisticsTable sts = (StatisticsTable) read(String.format(STATISTICS, "")).getTable("PW_JEIS_INVOC_S");
		String ddl = sts.getTableCreationClause("oracle", "10", false, "\n", "", false, null, false, null);
		// On Oracle, the TIMESTAMP column comes out as DATE.
		assertTrue(ddl, ddl.contains("JEIS_TIMESTAMP DATE NOT NULL"));
		// Range partitions follow the timestamp, and list subpartitions follow the instance id
		// column.
		assertTrue(ddl, ddl.contains(" PARTITION BY RANGE(JEIS_TIMESTAMP) SUBPARTITION BY LIST(JEIS_PWII_INSTANCE_ID) "));
		// Statistics indexes are local to the partitions.
		assertTrue(ddl, ddl.contains("(\nJEIS_TIMESTAMP ASC) TABLESPACE %%ind_small_tbs_name%% LOCAL"));

		// The same table without JEIS_PWII_INSTANCE_ID: invalid as STATISTICS, valid as
		// ENVIRONMENT.
		String noInstance = String.format(STATISTICS, "").replace(
				"  <column-definition name='JEIS_PWII_INSTANCE_ID' data-type='INTEGER' data-length='9' null='FALSE' type='IDENTIFIER'/>", "");
		assertFalse(read(noInstance).getTable("PW_JEIS_INVOC_S").isValid());
		// An environment table needs no instance column.
		assertTrue(read(noInstance.replace("type='STATISTICS'", "type='ENVIRONMENT'")).getTable("PW_JEIS_INVOC_S").isValid());
	}

	@Test
	public void indexClausesFollowTheDbms() throws Exception
	{
		Table table = table("", "");
		// Carries pctfree 20, compress AUTO, tablespace size small and JEXX_ID as an additional
		// column.
		Index index = IndicesFactory.createIndex(parse("<index-definition name='IS_JEXX_NAME' unique='TRUE' primary='FALSE'"
				+ " columns-order='JEXX_NAME ASC' additional-columns='JEXX_ID' pctfree='20' compress='AUTO' tablespace-size='small'/>"), table);
		assertTrue(index.isValid());
		// Oracle: PCTFREE 20, a small index tablespace from the attribute rather than the "medium"
		// argument, and COMPRESS, with no trace of the additional column. MSSQL: NONCLUSTERED, the
		// additional column as INCLUDE, and pctfree as FILLFACTOR = 20, with no tablespace.
		assertEquals("CREATE UNIQUE INDEX IS_JEXX_NAME ON PS_JEXX_SESSIONS (\nJEXX_NAME ASC) PCTFREE 20 TABLESPACE %%ind_small_tbs_name%% COMPRESS",
				index.getDBMSSpecificDDL("oracle", "10", "\n", "", false, null, false, null, "medium", false));
		assertEquals("CREATE UNIQUE NONCLUSTERED INDEX IS_JEXX_NAME ON PS_JEXX_SESSIONS (\nJEXX_NAME ASC)\nINCLUDE (\nJEXX_ID) WITH  FILLFACTOR = 20",
				index.getDBMSSpecificDDL("mssql", "9", "\n", "", false, null, false, null, "medium", false));
		assertEquals("DROP INDEX IS_JEXX_NAME", index.getDBMSSpecificDropDDL("oracle", "10", "\n", "", false, null, null));

		// Unknown columns, a primary index that is not unique and a name of another table fail.
		assertFalse(IndicesFactory.createIndex(parse("<index-definition name='IS_JEXX_X' unique='FALSE' primary='FALSE'"
				+ " columns-order='JEXX_OTHER ASC'/>"), table).isValid());
		assertFalse(IndicesFactory.createIndex(parse("<index-definition name='IS_JEXX_X' unique='FALSE' primary='TRUE'"
				+ " columns-order='JEXX_ID ASC'/>"), table).isValid());
		assertFalse(IndicesFactory.createIndex(parse("<index-definition name='IS_ABCD_X' unique='FALSE' primary='FALSE'"
				+ " columns-order='JEXX_ID ASC'/>"), table).isValid());
	}

	@Test
	public void indexWithAnUnparsableMaxVersionIsInvalid() throws Exception
	{
		// max-version 9.x cannot be read as a version.
		assertFalse(IndicesFactory.createIndex(parse("<index-definition name='IS_JEXX_X' unique='FALSE' primary='FALSE'"
				+ " columns-order='JEXX_ID ASC' max-version='9.x'/>"), table("", "")).isValid());
	}

	@Test
	public void foreignKeyClausesFollowTheDbms() throws Exception
	{
		// Key on JEXX_NAME referencing PS_JENA_NAMES.JENA_NAME, with on-delete no action.
		Table table = table("", "<foreign-key-definition name='FK_JEXX_NAME' columns='JEXX_NAME' ref-table='PS_JENA_NAMES'"
				+ " ref-columns='JENA_NAME' on-delete='no action'/>");
		assertTrue(table.isValid());
		// Oracle has no NO ACTION clause.
		assertEquals("ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT FK_JEXX_NAME FOREIGN KEY (JEXX_NAME) REFERENCES PS_JENA_NAMES (JENA_NAME)",
				table.getDBMSSpecificCreateForeignKeys("oracle", "10", "\n", "", false, null));
		// MSSQL keeps ON DELETE NO ACTION. The fifth argument true appends the DBMS batch end:
		// "go" here and "/" for Oracle below, plus a trailing blank line when dropping.
		assertEquals("ALTER TABLE PS_JEXX_SESSIONS ADD CONSTRAINT FK_JEXX_NAME FOREIGN KEY (JEXX_NAME) REFERENCES PS_JENA_NAMES (JENA_NAME) ON DELETE NO ACTION\ngo\n",
				table.getDBMSSpecificCreateForeignKeys("mssql", "9", "\n", "", true, null));
		assertEquals("ALTER TABLE PS_JEXX_SESSIONS DROP CONSTRAINT FK_JEXX_NAME\n/\n\n",
				table.getDBMSSpecificDropForeignKeys("oracle", "10", "\n", "", true, null));
		// Keys are looked up by name and DBMS.
		assertTrue(table.getfk("FK_JEXX_NAME", "oracle") != null);

		// A key on a missing column, or with fewer referenced columns, makes the table invalid.
		assertFalse(table("", "<foreign-key-definition name='FK_X' columns='JEXX_NONE' ref-table='PS_JENA_NAMES'/>").isValid());
		// Two key columns against one referenced column.
		assertFalse(table("", "<foreign-key-definition name='FK_X' columns='JEXX_ID JEXX_NAME' ref-table='PS_JENA_NAMES'"
				+ " ref-columns='JENA_ID'/>").isValid());
	}

	@Test
	public void statementWithAnUnparsableVersionMakesTheTableInvalid() throws Exception
	{
		assertFalse(table("", "<dbms-statement dbms='oracle' min-version='9.x'>ANALYZE X</dbms-statement>").isValid());
	}

	@Test
	public void statisticsWithoutSamplePercentGiveValidDdl() throws Exception
	{
		// Statistics are read only when the DDML is read for MSSQL.
		DdmlFileReader.dbms = "mssql";
		// Gives the MSSQL DDL the file group FG_INFRA, as DdmlTableDdlTest does.
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/", "FG_INFRA");
		Table table = table("", "<statistics-definition name='ST_JEXX_NAME' statistics-columns='JEXX_NAME'/>");
		String ddl = table.getDBMSSpecificDDL("mssql", "9", false, "\n", "", false, null, false, null);
		// The statement ends right after the column list, with no sampling clause since no sample
		// percent is defined.
		assertTrue(ddl, ddl.contains("CREATE STATISTICS ST_JEXX_NAME ON PS_JEXX_SESSIONS (JEXX_NAME)\n"));
	}

	@Test
	public void mssqlDropOfATableDropsItsPartitionSchemeAndFunction() throws Exception
	{
		// Even a plain INTERNAL table drops a _STAGING table, a _PARTITION_SCHEMA scheme and a
		// _PARTITION_FUNC function named after it, each one only IF EXISTS.
		String ddl = table("", "").getDBMSSpecificDropDDL("mssql", "9", "\n", "", false, null);
		assertTrue(ddl, ddl.contains(" DROP TABLE PS_JEXX_SESSIONS_STAGING\nIF EXISTS (SELECT * FROM sys.partition_schemes"
				+ " WHERE name = 'PS_JEXX_SESSIONS_PARTITION_SCHEMA') DROP PARTITION SCHEME PS_JEXX_SESSIONS_PARTITION_SCHEMA\n"));
		assertTrue(ddl, ddl.contains(") DROP PARTITION FUNCTION PS_JEXX_SESSIONS_PARTITION_FUNC\n"));
	}

	@Test
	public void oraclePrimaryKeyOfAnStsTableUsesTheIndexCreatedForIt() throws Exception
	{
		Index primary = IndicesFactory.createIndex(parse("<index-definition name='IS_JEXX_PK' unique='TRUE' primary='TRUE'"
				+ " columns-order='JEXX_ID ASC'/>"), table("", ""));
		// The sixth argument is a table name. The created index name is cut out between "CREATE
		// UNIQUE INDEX " and the first " ON ", and it must start with T and be the one the key
		// uses.
		String ddl = primary.getDBMSSpecificDDL("oracle", "10", "\n", "", false, "PS_JEXX_SESSIONS_1", false, null, "medium", false);
		String created = ddl.substring("CREATE UNIQUE INDEX ".length(), ddl.indexOf(" ON "));
		assertTrue(ddl, created.startsWith("T"));
		assertTrue(ddl, ddl.endsWith(" PRIMARY KEY (JEXX_ID) USING INDEX " + created));
	}

	@Test
	public void columnsAndViewsAreChecked() throws Exception
	{
		// An unknown data type leaves the column out and the table invalid.
		Table unknown = table("", "<column-definition name='JEXX_BAD' data-type='MONEY' null='TRUE'/>");
		// MONEY is not a known type, so the column is dropped and the count stays at the two
		// shared columns.
		assertFalse(unknown.isValid());
		assertEquals(2, unknown.getColumnsNumber());
		// A length the type needs, and the attribute names, are checked.
		assertFalse(table("", "<column-definition name='JEXX_CODE' data-type='CHAR' null='TRUE'/>").isValid());
		assertFalse(table("", "<column-definition name='JEXX_CODE' data-type='CHAR' data-length='2' null='TRUE' colour='red'/>").isValid());
		Column scaled = table("", "<column-definition name='JEXX_RATE' data-type='DECIMAL' data-length='9' data-scale='2'"
				+ " null='TRUE' default='0'/>").getColumn("JEXX_RATE");
		// DECIMAL 9,2 becomes NUMBER(9,2) with an explicit NULL on Oracle, and DECIMAL(9,2)
		// without a NULL keyword on udb.
		assertEquals("JEXX_RATE NUMBER(9,2) DEFAULT 0 NULL", scaled.getDBMSSpecificDDL("oracle", "10", null));
		assertEquals("JEXX_RATE DECIMAL(9,2) DEFAULT 0", scaled.getDBMSSpecificDDL("udb", "9", null));

		// The build and refresh clauses of a materialized view reach its DDL.
		View view = ViewsFactory.createView(parse("<view-definition name='PS_JEXX_VIEW' as-query='SELECT 1 FROM DUAL'"
				+ " build='DEFERRED' refresh='FAST ON DEMAND'/>"));
		// Both clauses are copied into the Oracle view DDL as written.
		String ddl = view.getDBMSSpecificDDL("oracle", "10", false, "\n", "", false, null);
		assertTrue(ddl, ddl.contains(" BUILD DEFERRED") && ddl.contains(" REFRESH FAST ON DEMAND"));
	}
}
