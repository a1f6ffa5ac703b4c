package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.columns.StatisticableColumn;

import org.jdom.Element;

/**
 * A summary level (T, H, D, W, M) of a statistics table, built from a copy of the statistics
 * table's element under the summary name. A column whose last-level is finer than this level is
 * left out.
 */
public class SummaryTable extends StatisticsTable {
	// Set by validate, which runs inside the Table constructor: no initializer.
	private String m_tableType;
	private final String m_baseTableName;
	private StatisticsTable m_parentTable = null;

	/**
	 * @param inputTable the copied table-definition element, named for the summary level
	 * @param baseTableName the name of the statistics table it summarizes
	 */
	public SummaryTable(Element inputTable, String baseTableName) {
		super(inputTable);
		m_baseTableName = baseTableName;
	}

	@Override
	protected void validate(Element table) {
		m_tableType = table.getAttributeValue(typeS);
		super.validate(table);
	}

	@Override
	protected boolean handleChild(Element inputChild, Element table) {
		if (inputChild.getName().equals(columnS)) {
			String lastLevel = inputChild.getAttributeValue(StatisticableColumn.lastLevelS);
			if (lastLevel != null && levelIndex(getLevelLiteral(m_name)) > levelIndex(lastLevel)) {
				return true;
			}
		}
		return super.handleChild(inputChild, table);
	}

	private static int levelIndex(String levelLiteral) {
		for (int i = 0; i < summaryLevelLiterals.length; i++) {
			if (summaryLevelLiterals[i].equalsIgnoreCase(levelLiteral))
				return i;
		}
		return -1;
	}

	@Override
	public String getTableType() {
		return (m_tableType != null) ? m_tableType : super.getTableType();
	}

	public void setTableType(String tableType) {
		m_tableType = tableType;
	}

	public void setParentTable(StatisticsTable parentTable) {
		m_parentTable = parentTable;
	}
}
