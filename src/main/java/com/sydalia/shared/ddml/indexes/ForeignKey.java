/*
 * Reads a foreign key definition, checks it against its table and writes the ALTER TABLE
 * statements that add or drop it. The constructor runs validate, which logs each problem through
 * DdmlLogger and clears valid instead of throwing, so all faults of one element are reported
 * together. Both DDL methods first ask appliesTo whether the key's DBMS, installation type and
 * version bounds match the target, and return an empty string when they do not.
 */
package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.Table;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;

/**
 * A foreign key of a table, read from a foreign-key-definition element:
 * name, columns (the table's columns, space separated), ref-table, ref-columns (the referenced
 * columns, by default the same names) and on-delete (CASCADE, SET NULL or NO ACTION).
 */
public class ForeignKey extends DatabaseEntity
{
	public static final String foreignKeyS = "foreign-key-definition";
	public static final String nameS = "name";
	public static final String columnsS = "columns";
	public static final String refTableS = "ref-table";
	public static final String refColumnsS = "ref-columns";
	public static final String onDeleteS = "on-delete";

	/**
	 * The on-delete actions in the form setOnDelete stores them and the DDL writes them.
	 */
	public static final String CASCADE = "CASCADE";
	public static final String SET_NULL = "SET NULL";
	public static final String NO_ACTION = "NO ACTION";

	protected Table motherTable;
	protected String name;
	protected Vector<String> columns;
	protected String refTable;
	protected Vector<String> refColumns;
	protected String onDelete;

	public ForeignKey(Element inputForeignKey, Table inputMotherTable)
	{
		super(inputForeignKey);
		// Set before validate, which looks each listed column up in this table.
		motherTable = inputMotherTable;
		validate(inputForeignKey);
	}

	@Override
	protected void validate(Element foreignKey)
	{
		// The tag name is compared case-insensitively; a wrong tag is logged but reading goes on.
		if (!foreignKey.getName().equalsIgnoreCase(foreignKeyS))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + foreignKey.getName() + ">. Expected: <" + foreignKeyS + "> tag.");
			valid = false;
		}
		validateEntity(foreignKey);
		setVersion(foreignKey.getAttributeValue("version"), foreignKey.getAttributeValue("version-greater"),
				foreignKey.getAttributeValue("version-less"), foreignKey.getAttributeValue("version-greater-equal"));

		name = foreignKey.getAttributeValue(nameS);
		if (name == null)
		{
			DdmlLogger.println("Error: Missing " + nameS + " attribute in <" + foreignKeyS + "> tag.");
			valid = false;
		}
		else
		{
			nameValidity = true;
		}

		// Each key column must already be defined on the mother table when the key is built, since
		// getColumn returning null makes the key invalid.
		columns = readColumns(foreignKey.getAttributeValue(columnsS), columnsS);
		for (String column : columns)
		{
			if (motherTable.getColumn(column) == null)
			{
				DdmlLogger.println("Error: The column " + column + " of foreign key " + name + " does not exist in the table.");
				valid = false;
			}
		}

		refTable = foreignKey.getAttributeValue(refTableS);
		if (refTable == null)
		{
			DdmlLogger.println("Error: Missing " + refTableS + " attribute in <" + foreignKeyS + "> tag of " + name + ".");
			valid = false;
		}

		String refColumnsValue = foreignKey.getAttributeValue(refColumnsS);
		// Without ref-columns the key refers to columns of the same names, so the sizes match;
		// given explicitly, columns "A B" with ref-columns "X" gives 2 against 1 and is invalid.
		refColumns = (refColumnsValue == null) ? columns : readColumns(refColumnsValue, refColumnsS);
		if (refColumns.size() != columns.size())
		{
			DdmlLogger.println("Error: Foreign key " + name + " has " + columns.size() + " columns but " + refColumns.size() + " referenced columns.");
			valid = false;
		}

		setOnDelete(foreignKey.getAttributeValue(onDeleteS));
	}

	private Vector<String> readColumns(String value, String attributeName)
	{
		Vector<String> result = new Vector<String>();
		if (value == null)
		{
			DdmlLogger.println("Error: Missing " + attributeName + " attribute in <" + foreignKeyS + "> tag of " + name + ".");
			valid = false;
			return result;
		}
		// Splits on whitespace (spaces, tabs, line breaks), so "A  B" gives A and B; a value of
		// blanks only yields no tokens and is logged as empty.
		StringTokenizer st = new StringTokenizer(value);
		while (st.hasMoreTokens())
			result.add(st.nextToken());
		if (result.isEmpty())
		{
			DdmlLogger.println("Error: Empty " + attributeName + " attribute in <" + foreignKeyS + "> tag of " + name + ".");
			valid = false;
		}
		return result;
	}

	private void setOnDelete(String value)
	{
		if (value == null)
			return;
		// Normalized before comparison: "set_null" and "Set-Null" both become SET NULL, the form
		// stored and written to the DDL.
		String action = value.trim().toUpperCase().replace('_', ' ').replace('-', ' ');
		if (action.equals(CASCADE) || action.equals(SET_NULL) || action.equals(NO_ACTION))
		{
			onDelete = action;
		}
		else
		{
			DdmlLogger.println("Error: Encountered invalid " + onDeleteS + " value: " + value + ". Expected: " + CASCADE + ", "
					+ SET_NULL + " or " + NO_ACTION + ".");
			valid = false;
		}
	}

	@Override
	protected List<String> getValidAttributesNames()
	{
		// The superclass list is extended in place, so it has to accept additions; the version
		// attributes are the ones validate passes to setVersion.
		List<String> names = super.getValidAttributesNames();
		names.add(nameS);
		names.add(columnsS);
		names.add(refTableS);
		names.add(refColumnsS);
		names.add(onDeleteS);
		names.add("version");
		names.add("version-greater");
		names.add("version-less");
		names.add("version-greater-equal");
		return names;
	}

	public String getName()
	{
		return name;
	}


	private boolean appliesTo(String dbms, String version, String installationType)
	{
		// A null DBMS tag or installation type matches any target, both comparisons ignore case,
		// and checkVersion has the final say on the version.
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbms))
			return false;
		if (m_installationType != null && !m_installationType.equalsIgnoreCase(installationType))
			return false;
		return checkVersion(version);
	}

	private static String joinColumns(Vector<String> names)
	{
		// Comma-joined with no spaces: A and B give "A,B".
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < names.size(); i++)
		{
			if (i > 0)
				list.append(",");
			list.append(names.elementAt(i));
		}
		return list.toString();
	}

	/**
	 * @param tableName the table to add the key to; null for the mother table
	 * @return the ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY statement, empty when the key
	 *         belongs to another DBMS, installation type or version
	 */
	public String getDBMSSpecificDDL(String dbms, String version, String delimiter, String indentation, boolean inScript,
			String tableName, boolean externalTable, String installationType)
	{
		if (!appliesTo(dbms, version, installationType))
			return "";

		// A table name passed in replaces the mother table's name, so the same key can be written
		// for another table.
		String onTable = (tableName != null) ? tableName : motherTable.getName();
		StringBuffer ddl = new StringBuffer();
		ddl.append("ALTER TABLE " + onTable + " ADD CONSTRAINT " + name + " FOREIGN KEY (" + joinColumns(columns) + ")"
				+ " REFERENCES " + refTable + " (" + joinColumns(refColumns) + ")");
		// Oracle has no NO ACTION clause: it is its default behaviour.
		if (onDelete != null && !(onDelete.equals(NO_ACTION) && dbms.equalsIgnoreCase(Table.ORACLE)))
			ddl.append(" ON DELETE " + onDelete);
		// Only script output gets the DBMS's end-of-statement text.
		if (inScript)
			ddl.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version));
		return ddl.toString();
	}

	/**
	 * @param tableName the table holding the key; null for the mother table
	 */
	public String getDBMSSpecificDropDDL(String dbms, String version, String delimiter, String indentation, boolean inScript,
			String installationType, String tableName)
	{
		if (!appliesTo(dbms, version, installationType))
			return "";

		String onTable = (tableName != null) ? tableName : motherTable.getName();
		StringBuffer ddl = new StringBuffer("ALTER TABLE " + onTable + " DROP CONSTRAINT " + name);
		// In a script the drop is followed by the terminator and then the delimiter, unlike the
		// add statement, which gets the terminator only.
		if (inScript)
			ddl.append(Table.getDBMSSpecificEndOfStatementIndicator(dbms, version) + delimiter);
		return ddl.toString();
	}
}
