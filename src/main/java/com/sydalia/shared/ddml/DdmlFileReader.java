package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.GeneralTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.ddml.views.View;
import com.sydalia.shared.ddml.views.ViewsFactory;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads one DDML file: a tables-definition element holding table-definition, view-definition
 * and standalone index-definition elements. The product of the file is the root's product
 * attribute or, without it, the start of the file name (je_tables.xml or ps_je_tables.xml: JE).
 * A table-definition may hold dbms-statement elements: statements run after the table is
 * created on that dbms (attributes dbms, min-version, max-version, installationtype).
 */
public class DdmlFileReader
{
	/**
	 * The DBMS the files are read for. Some objects exist on one DBMS only (MSSQL statistics and
	 * clustered statistics indexes, Oracle materialized views), so it is set before reading.
	 */
	public static String dbms = "";

	/** Whether the Oracle statistics tables are partitioned. */
	public static boolean partitionEnabled = false;

	public static final String tablesS = "tables-definition";
	public static final String dbmsStatementS = "dbms-statement";

	private final File m_file;

	public DdmlFileReader(File file)
	{
		m_file = file;
	}

	/**
	 * @return the objects of the file
	 * @throws PssInternalException if the file cannot be parsed or any object in it is invalid
	 *         (the reasons are printed through DdmlLogger)
	 */
	public Tables read() throws PssInternalException
	{
		Document doc;
		try
		{
			doc = new SAXBuilder().build(m_file);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "Cannot parse the DDML file " + m_file.getPath());
		}
		DdmlLogger.println("Reading DDML file " + m_file.getPath());
		Tables tables = readTables(doc.getRootElement(), getProductOfFile(m_file.getName()));
		if (!isValid(tables))
		{
			throw new InfraException(null, "The DDML file " + m_file.getPath() + " is invalid");
		}
		return tables;
	}

	/**
	 * @return the product code starting the file name, upper-cased: je_x.xml and ps_je_x.xml give JE
	 */
	public static String getProductOfFile(String fileName)
	{
		String name = fileName.toLowerCase().startsWith("ps_") ? fileName.substring(3) : fileName;
		int end = name.indexOf('_');
		if (end <= 0)
			return null;
		return name.substring(0, end).toUpperCase();
	}

	/**
	 * Builds the objects of a tables-definition element.
	 *
	 * @param root the tables-definition element
	 * @param defaultProduct the product of tables that have no product attribute when the root has none
	 */
	public static Tables readTables(Element root, String defaultProduct)
	{
		if (!root.getName().equals(tablesS))
		{
			DdmlLogger.println("Error: Encountered invalid tag: <" + root.getName() + ">. Expected: <" + tablesS + "> tag.");
		}
		String product = root.getAttributeValue(Table.productS);
		if (product == null)
			product = defaultProduct;
		Tables tables = new Tables(product);

		Iterator<Element> children = XmlUtility.getChildren(root).iterator();
		while (children.hasNext())
		{
			Element child = children.next();
			if (child.getName().equals(Table.tableS))
			{
				if (child.getAttribute(Table.productS) == null && product != null)
				{
					child.setAttribute(Table.productS, product);
				}
				Table table = createTable(child);
				Iterator<Element> statements = XmlUtility.getChildren(child, dbmsStatementS).iterator();
				while (statements.hasNext())
				{
					Element statement = statements.next();
					table.addDBMSStatement(statement.getTextTrim(), statement.getAttributeValue("dbms"),
							statement.getAttributeValue("min-version"), statement.getAttributeValue("max-version"),
							statement.getAttributeValue(DatabaseEntity.installationTypeS));
				}
				tables.addTable(table);
			}
			else if (child.getName().equals(View.viewS))
			{
				tables.addView(ViewsFactory.createView(child));
			}
			else if (child.getName().equals(Index.indexS))
			{
				tables.addIndex(IndicesFactory.createIndex(child, null));
			}
			else
			{
				DdmlLogger.println("Error: Encountered invalid tag: <" + child.getName() + "> in <" + root.getName() + ">.");
			}
		}
		return tables;
	}

	/**
	 * The type attribute chooses the class: STATISTICS and ENVIRONMENT tables are statistics
	 * tables, the STS ones when their name ends in _S; any other type is a general table.
	 */
	public static Table createTable(Element table)
	{
		String type = table.getAttributeValue(Table.typeS);
		String name = table.getAttributeValue(Table.nameS);
		boolean sts = name != null && name.endsWith(StatisticsTable.preSuffixS + StatisticsTable.summaryLevelLiterals[0]);
		if (Table.TYPE_STATISTICS.equals(type))
			return sts ? new StsTable(table) : new StatisticsTable(table);
		if (Table.TYPE_ENVIRONMENT.equals(type))
			return sts ? new StsEnvironmentTable(table) : new EnvironmentTable(table);
		return new GeneralTable(table);
	}

	/**
	 * Prints which objects are invalid.
	 *
	 * @return true when every table, view and index is valid
	 */
	public static boolean isValid(Tables tables)
	{
		boolean valid = true;
		for (Table table : tables.getTables())
		{
			if (!table.isValid())
			{
				DdmlLogger.println("Error: Table " + table.getName() + " is invalid.");
				valid = false;
			}
		}
		for (View view : tables.getViews())
		{
			if (!view.isValid())
			{
				DdmlLogger.println("Error: View " + view.getName() + " is invalid.");
				valid = false;
			}
		}
		for (Index index : tables.getIndices())
		{
			if (!index.isValid())
			{
				DdmlLogger.println("Error: Index " + index.getName() + " is invalid.");
				valid = false;
			}
		}
		return valid;
	}
}
