package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * An index of a table that is not a statistics table.
 */
public class TableIndex extends Index
{
	/**
	 * The indexes a baseline table generates are named after their column and position, e.g.
	 * IS_ABCD_INSTANCE12_B, so they may be longer than the indexes written in the DDML.
	 */
	public static final String baselineIndexNameRegExpS = "^IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,22})$";

	public TableIndex(Element inputIndex, Table inputMotherTable)
	{
		super(inputIndex, inputMotherTable);
	}

	@Override
	protected void setName(String inputName)
	{
		if (motherTable instanceof BaselineTable)
			indexNameRegExpS = baselineIndexNameRegExpS;
		super.setName(inputName);
	}
}
