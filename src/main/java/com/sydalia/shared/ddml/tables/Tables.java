package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.views.View;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The objects one DDML file defines for a product: its tables, views and standalone indexes.
 * Also builds the MSSQL scripts that apply one statement to every table of a name pattern
 * (a cursor over the names that runs each generated statement).
 */
public class Tables {
	private static final String PLSQL_PREFIX = "begin tran\n" +
			"declare @l_SQL VarChar(1000)\n" +
			"declare objects_cs cursor for\n" +
			"select distinct ";

	private static final String PLSQL_CURSOR_RUN = "\n\n" +
			"open objects_cs\n" +
			"fetch objects_cs into @l_SQL\n" +
			"while (@@FETCH_STATUS = 0) begin\n" +
			"exec (@l_SQL)\n" +
			"fetch objects_cs into @l_SQL\n" +
			"end\n" +
			"close objects_cs\n" +
			"deallocate objects_cs\n" +
			"commit\n";

	private final String m_product;
	private final Vector<Table> m_tables = new Vector<Table>();
	private final Vector<View> m_views = new Vector<View>();
	private final Vector<Index> m_indices = new Vector<Index>();

	public Tables(String product) {
		m_product = product;
	}

	public String getProduct() {
		return m_product;
	}

	public void addTable(Table table) {
		m_tables.add(table);
	}

	public void addView(View view) {
		m_views.add(view);
	}

	public void addIndex(Index index) {
		m_indices.add(index);
	}

	public Vector<Table> getTables() {
		return m_tables;
	}

	public Vector<View> getViews() {
		return m_views;
	}

	/**
	 * @return the standalone indexes (defined outside a table-definition)
	 */
	public Vector<Index> getIndices() {
		return m_indices;
	}

	/**
	 * @return the table of that name, summary and baseline tables included, or null
	 */
	public Table getTable(String name) {
		for (Table table : m_tables) {
			if (table.getName().equals(name))
				return table;
			if (table instanceof StatisticsTable) {
				StatisticsTable statTable = (StatisticsTable) table;
				if (statTable.getBaselineTable() != null && statTable.getBaselineTable().getName().equals(name))
					return statTable.getBaselineTable();
				if (statTable.getSummaryTables() != null) {
					Table summary = statTable.getSummaryTable(name);
					if (summary != null)
						return summary;
				}
			}
		}
		return null;
	}

	/**
	 * @param productCode a product code, compared ignoring case
	 * @return the product's statistics tables and their summary tables, by name
	 */
	public Hashtable<String, StatisticsTable> getStatAndSummaryTablesOfProduct(String productCode) {
		Hashtable<String, StatisticsTable> result = new Hashtable<String, StatisticsTable>();
		for (Table table : m_tables) {
			if (!(table instanceof StatisticsTable) || table.getProduct() == null || !table.getProduct().equalsIgnoreCase(productCode))
				continue;
			StatisticsTable statTable = (StatisticsTable) table;
			result.put(statTable.getName(), statTable);
			StatisticsTable[] summaries = statTable.getSummaryTables();
			if (summaries != null) {
				for (int i = 0; i < summaries.length; i++) {
					if (summaries[i] != null)
						result.put(summaries[i].getName(), summaries[i]);
				}
			}
		}
		return result;
	}

	/**
	 * @param stsTableName a statistics table name
	 * @return the snapshot tables filled from it: the tables whose source lists it
	 */
	public Vector<Table> getSnapshotsTablesByStsTable(String stsTableName) {
		Vector<Table> snapshots = new Vector<Table>();
		for (Table table : m_tables) {
			if (table.getSource() == null)
				continue;
			StringTokenizer st = new StringTokenizer(table.getSource(), ", ");
			while (st.hasMoreTokens()) {
				if (st.nextToken().equals(stsTableName)) {
					snapshots.add(table);
					break;
				}
			}
		}
		return snapshots;
	}

	/**
	 * Opens a script whose cursor selects, for each table name, the text
	 * 'statement' + name + ..., to be closed by one of the postfix strings.
	 */
	public static String getAlterPLSQLprefixString(String statement) {
		return PLSQL_PREFIX + "'" + statement + "' + name + ";
	}

	/**
	 * As getAlterPLSQLprefixString for a postfix that names the tables t.
	 */
	public static String getAlterPLSQLprefixStringWithTableAlias(String statement) {
		return PLSQL_PREFIX + "'" + statement + "' + t.name + ";
	}

	/**
	 * Opens a script on the primary keys: the statement is an expression on the table s and the
	 * constraint o of getAlterPLSQLpostfixForPKString.
	 */
	public static String getAlterPLSQLprefixForPKString(String statement) {
		return PLSQL_PREFIX + "'" + statement;
	}

	/**
	 * Closes the script for the tables named tableName followed by anything (the table, its
	 * staging table).
	 */
	public static String getAlterPLSQLpostfixStringNoPattern(String tableName) {
		return " ' as alter_statement\n" +
				"from sys.tables\n" +
				"where name like '" + tableName + "%'" +
				PLSQL_CURSOR_RUN;
	}

	/**
	 * Closes the script for the partition tables of a table: with the table name and its level
	 * letter (e.g. PW_ABCD_REQ_DD) the names PW_ABCD_REQ_D..._D recorded in the partition range
	 * table, not the view PW_ABCD_REQ_D itself.
	 */
	public static String getAlterPLSQLpostfixString(String tableNameAndLevel) {
		int last = tableNameAndLevel.length() - 1;
		return " ' as alter_statement\n" +
				"from sys.tables, PS_PWPR_PARTITION_RANGE\n" +
				"where name = PWPR_PARTITION_NAME\n" +
				"and name like '" + tableNameAndLevel.substring(0, last) + "%" + tableNameAndLevel.substring(last) + "'" +
				PLSQL_CURSOR_RUN;
	}

	/**
	 * Closes a primary key script for the tables named tableName followed by anything.
	 */
	public static String getAlterPLSQLpostfixForPKString(String tableName) {
		return " as alter_statement\n" +
				"from sys.tables s, sys.objects o\n" +
				"where o.parent_object_id = s.object_id\n" +
				"and o.type = 'PK'\n" +
				"and s.name like '" + tableName + "%'" +
				PLSQL_CURSOR_RUN;
	}

	/**
	 * Closes a drop column script for the tables t named tableName followed by anything that
	 * still have the column.
	 */
	public static String getAlterPLSQLpostfixStringForDropColumnMSSQL(String tableName, String columnName) {
		return " ' as alter_statement\n" +
				"from sys.tables t, sys.columns c\n" +
				"where c.object_id = t.object_id\n" +
				"and c.name = '" + columnName + "'\n" +
				"and t.name like '" + tableName + "%'" +
				PLSQL_CURSOR_RUN;
	}
}
