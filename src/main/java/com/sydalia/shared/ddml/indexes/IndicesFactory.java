package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * Builds the index object of an index-definition element according to its table.
 */
public class IndicesFactory
{
	/**
	 * @param index an index-definition element
	 * @param motherTable the table it belongs to, null for a standalone index (table-name attribute)
	 */
	public static Index createIndex(Element index, Table motherTable)
	{
		if (motherTable == null)
			return new StandaloneIndex(index);
		if (motherTable instanceof StsTable || motherTable instanceof StsEnvironmentTable)
			return new StsTableIndex(index, motherTable);
		if (motherTable instanceof StatisticsTable)
			return new StatisticsTableIndex(index, motherTable);
		return new TableIndex(index, motherTable);
	}
}
