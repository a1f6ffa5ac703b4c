package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * An index of a statistics or summary table. On Oracle it is local to the table's partitions
 * when partitioning is on. Besides the IS_ indexes of the DDML, the table adds its own IW_
 * indexes (the MSSQL clustered index).
 */
public class StatisticsTableIndex extends Index
{
	public static final String statisticsIndexNameRegExpS = "^I[S|W]_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})$";

	public StatisticsTableIndex(Element inputIndex, Table inputMotherTable)
	{
		super(inputIndex, inputMotherTable);
	}

	@Override
	protected void setName(String inputName)
	{
		indexNameRegExpS = statisticsIndexNameRegExpS;
		super.setName(inputName);
	}
}
