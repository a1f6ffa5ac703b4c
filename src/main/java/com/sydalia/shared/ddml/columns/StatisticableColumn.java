package com.sydalia.shared.ddml.columns;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;

import org.jdom.Element;

/**
 * A column of a statistics, summary or baseline table. Besides its data type it has a statistic
 * type (IDENTIFIER, DATE, SUM, AVG, MIN, MAX, ..., OTHER) that tells how it is summarized, and
 * may name the last summary level that holds it.
 */
public class StatisticableColumn extends StandardColumn {
	public static final String typeS = "type";
	public static final String lastLevelS = "last-level";

	// Both are set by validate, which runs inside the Column constructor: no initializers.
	private String m_type;
	private String m_lastLevelLiteral;

	public StatisticableColumn(Element inputColumn, Table inputMotherTable) {
		super(inputColumn, inputMotherTable);
	}

	@Override
	protected void validate(Element column) {
		super.validate(column);
		m_type = column.getAttributeValue(typeS);
		setLastLevel(column.getAttributeValue(lastLevelS));
	}

	private void setLastLevel(String lastLevel) {
		if (lastLevel == null)
			return;
		// The level must be one a summary table can have (T and coarser).
		for (int i = 2; i < StatisticsTable.summaryLevelLiterals.length; i++) {
			if (StatisticsTable.summaryLevelLiterals[i].equals(lastLevel)) {
				m_lastLevelLiteral = lastLevel;
				return;
			}
		}
		DdmlLogger.println("Error: Column " + name + " has an invalid " + lastLevelS + " value: " + lastLevel + ".");
		valid = false;
	}

	/**
	 * @return the statistic type, null when the DDML gives none
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * @return the literal of the last summary level holding the column, null when all levels do
	 */
	public String getLastLevelLiteral() {
		return m_lastLevelLiteral;
	}
}
