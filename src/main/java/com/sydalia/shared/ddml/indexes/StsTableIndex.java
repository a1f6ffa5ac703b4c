package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * An index of an STS table (StsTable, StsEnvironmentTable). Unlike the other statistics indexes,
 * its primary key constraint is created on the table itself, not on a partition.
 */
public class StsTableIndex extends StatisticsTableIndex
{
	public StsTableIndex(Element inputIndex, Table inputMotherTable)
	{
		super(inputIndex, inputMotherTable);
	}
}
